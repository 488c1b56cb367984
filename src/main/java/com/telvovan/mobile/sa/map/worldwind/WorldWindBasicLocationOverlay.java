/*
 * Marks the latest location fix with a green circle on the WorldWind overlay canvas; setLocation
 * stores the coordinates and render projects them through the base class's lonToX and latToY.
 */
package com.telvovan.mobile.sa.map.worldwind;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.telvovan.worldwind.overlay.WorldWindOverlay;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.Sector;

public class WorldWindBasicLocationOverlay extends WorldWindOverlay {
	protected Paint linePaint = null;
	/**
	 * True until the marker has been drawn once, and again after invalidate; setLocation does not
	 * set it.
	 */
	protected boolean dirty = true;
	/**
	 * -1 stands for no fix yet, and render draws nothing while either coordinate equals -1.
	 */
	protected double currentLat = -1, currentLon = -1;
	
	public WorldWindBasicLocationOverlay() {
		super();
		
		linePaint = new Paint();
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(5);
		linePaint.setColor(Color.RED);
		linePaint.setAntiAlias(true);
	}
	
	public void invalidate() {
		dirty = true;
	}
	
	@Override
	public boolean isDirty() {
		return dirty;
	}

	public void setLocation(double lat, double lon) {
		this.currentLat = lat;
		this.currentLon = lon;
	}

	@Override
	protected void render(Sector s, Canvas c) {
		if (currentLat != -1 && currentLon != -1) {
			linePaint.setColor(Color.RED);
			// The later green color is the one in effect when the circle is drawn.
			linePaint.setColor(Color.GREEN);
			final double lat = Angle.fromDegreesLatitude(currentLat).radians;
	        final double lon = Angle.fromDegreesLongitude(currentLon).radians;
	    	float x = lonToX(s, c.getWidth(), lon);
	        float y = latToY(s, c.getHeight(), lat);
	        // Radius of 10 pixels, stroked 5 pixels wide as set in the constructor.
	        c.drawCircle(x, y, 10, linePaint);
	        dirty = false;
		}
	}

}
