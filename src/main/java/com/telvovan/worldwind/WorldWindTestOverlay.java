/*
 * Draws one circle at a fixed latitude and longitude onto the overlay bitmap, converting the point
 * to pixels through the base class's mapping for the visible sector.
 */
package com.telvovan.worldwind;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.telvovan.worldwind.overlay.WorldWindOverlay;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.Sector;

public class WorldWindTestOverlay extends WorldWindOverlay {

	protected Paint linePaint = null;
	/**
	 * Starts true so the first isDirty call reports a change; invalidate sets it again and each
	 * render clears it.
	 */
	protected boolean dirty = true;
	
	public WorldWindTestOverlay() {
		this.linePaint = new Paint();
		this.linePaint.setStyle(Paint.Style.STROKE);
		this.linePaint.setStrokeWidth(5);
		this.linePaint.setColor(Color.RED);
		this.linePaint.setAntiAlias(true);
	}
	
	public void invalidate() {
		this.dirty = true;
	}
	
	@Override
	public boolean isDirty() {
		return this.dirty;
	}
	
	@Override
	protected void render(Sector visibleSector, Canvas c) {
		this.linePaint.setColor(Color.RED);
		this.linePaint.setColor(Color.GREEN);
		// Both values are converted to radians because lonToX and latToY subtract them from the
		// sector's radian bounds.
		double lat = Angle.fromDegreesLatitude(41.894483).radians;
		double lon = Angle.fromDegreesLongitude(-87.606096).radians;
		float x = lonToX(visibleSector, c.getWidth(), lon);
		float y = latToY(visibleSector, c.getHeight(), lat);
		System.out.println("Circle ("+x+", "+y+")");
		c.drawCircle(x, y, 10, this.linePaint);
        this.dirty = false;
	}

}
