/*
 * Converts Google map points from microdegree integers to float degrees, and maps a canvas's
 * corner pixels to geographic points.
 */
package com.telvovan.mobile.sa.map.wms;

import android.graphics.Canvas;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Projection;

public class MapUtils {
    /**
     * Dividing by one million turns 45500000 into 45.5 degrees.
     */
    static float longitude(GeoPoint point) {
        return (float) (point.getLongitudeE6() / 1E6);
    }

    static float latitude(GeoPoint point) {
        return (float) (point.getLatitudeE6() / 1E6);
    }

    /**
     * Determines the bounding coordinates of the canvas.
     */
    static GeoPoint[] getCornerCoordinates(Projection projection, Canvas canvas) {
        // Element 0 is the top-left pixel and element 1 the bottom-right pixel.
        GeoPoint[] geoPoint = new GeoPoint[] {
                projection.fromPixels(0, 0),
                projection.fromPixels(canvas.getWidth() - 1,
                        canvas.getHeight() - 1) };
        return geoPoint;
    }
}
