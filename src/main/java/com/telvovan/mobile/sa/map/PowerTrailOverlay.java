/*
 * Collects power readings into a grid of roughly 1e-5 degree cells and draws each cell as a
 * translucent rectangle whose color runs from blue for weak power to red for strong power. Samples
 * are keyed by PowerLocationSample.GeoKey in a TreeMap, so position alone decides the cell, and a
 * repeated cell keeps its highest power. addLock serializes clear, addSample and draw, so samples
 * can arrive while the map draws.
 */
package com.telvovan.mobile.sa.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

public class PowerTrailOverlay extends Overlay
{

    protected boolean visible= true;
    protected float minPower= -90;
    /**
     * The map is sorted by GeoKey.compareTo, which is what puts two samples from the same cell on
     * one entry.
     */
    protected TreeMap<PowerLocationSample.GeoKey, Float> pointMap = null;

    protected Paint cellPaint = null;
    protected Paint cellOutlinePaint=null;

    /**
     * Guards pointMap across clear, addSample and draw.
     */
    protected ReentrantLock addLock = new ReentrantLock();



    /**
     * This does all the one-time creation of the cell drawing objects.
     *
     */
    public PowerTrailOverlay() {
        pointMap = new TreeMap<PowerLocationSample.GeoKey, Float>();

        cellPaint = new Paint();
        cellPaint.setStyle(Paint.Style.FILL);
        cellPaint.setColor(Color.YELLOW);
        cellPaint.setAlpha(100);
        cellPaint.setAntiAlias(true);

        cellOutlinePaint = new Paint();
        cellOutlinePaint.setStyle(Paint.Style.STROKE);
        cellOutlinePaint.setColor(Color.RED);
        cellOutlinePaint.setStrokeWidth(1);
        cellOutlinePaint.setAlpha(200);
        cellOutlinePaint.setAntiAlias(true);
    }

    public void clear(){

        addLock.lock();
        try {
            pointMap.clear();
            }
            finally {
            addLock.unlock();
            }
    }

    public void addSample(double lat, double lon, float power) {
        // The key is built before taking the lock, keeping the locked section to the map lookup
        // and put.
        PowerLocationSample.GeoKey key= new PowerLocationSample.GeoKey(lat, lon);
        addLock.lock();
        try {
        Float v= pointMap.get(key);

        if (v==null) {
                pointMap.put(key, power);
        }

        else
            pointMap.put(key, (Math.max(v,power))); // just replace the value of an existing key, keeping the stronger power
        }
        finally {
            addLock.unlock();
        }
    }

    public void draw(Canvas canvas, MapView mapView, boolean shadow)
    {
        Set<Map.Entry<PowerLocationSample.GeoKey, Float> > entries= pointMap.entrySet();

        addLock.lock();
        try {

            for (Map.Entry<PowerLocationSample.GeoKey, Float> me : entries)
            {
                // Scales the 1e-5 degree key back to the microdegree units that GeoPoint takes;
                // for example, 3712345 becomes 37123450.
                int lat= me.getKey().comparableLat*10;
                int lon= me.getKey().comparableLon*10;
                int next= 10;

                GeoPoint upperLeft = new GeoPoint(lat, lon);
                // The cell extends one key step (10 microdegrees) away from zero, because
                // truncation moved the key toward zero. For a latitude of -12.345678 the key is
                // -1234567, and the cell spans -12.34567 to -12.34568.
                GeoPoint lowerRight = new GeoPoint(lat + (lat < 0 ? -next : next), lon + (lon < 0 ? -next : next));

                Point upperLeftPoint = new Point();
                mapView.getProjection().toPixels(upperLeft, upperLeftPoint);

                Point lowerRightPoint = new Point();
                mapView.getProjection().toPixels(lowerRight, lowerRightPoint);

                RectF cellRect=new RectF(upperLeftPoint.x, upperLeftPoint.y, lowerRightPoint.x, lowerRightPoint.y);

                // Maps power linearly onto 0..1: -160 gives 0 (hue 240, blue), -105 gives 0.5 (hue
                // 120, green) and -50 gives 1 (hue 0, red). Only the top is clamped, so powers
                // below -160 give negative values.
                float mag=  (me.getValue()+160)/110;

                if (mag >1) mag=1;

                int magColor= Color.HSVToColor(200, new float[] {240*(1-mag), 1, 1});
                // Convert the magnitude 0..1 to something between blue and red using HSV2RGB conversion

                cellPaint.setColor(magColor);
                // The alpha is set after setColor because setColor replaces the alpha too; the
                // fill uses 50 and the outline 200.
                cellPaint.setAlpha(50);
                canvas.drawRect(cellRect, cellPaint);

                cellOutlinePaint.setColor(magColor);
                cellOutlinePaint.setAlpha(200);
                canvas.drawRect(cellRect, cellOutlinePaint);

            }
        }
        finally {
            addLock.unlock();
        }

        super.draw(canvas, mapView, shadow);

    }

	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
			long when) {
		return super.draw(canvas, mapView, shadow, when);
	}


}
