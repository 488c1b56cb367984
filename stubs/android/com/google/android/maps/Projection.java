// Stand-in for Google Maps v1 (com.google.android.maps.Projection), which no registry serves: spherical Mercator
// between microdegrees and view pixels, the world being 256 * 2^(zoom-1) pixels wide with the map centre at the
// view's centre.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Unlike Maps v1, where Projection is an interface that MapView.getProjection returns, this class
 * freezes one centre, zoom and view size in final fields, so it does not follow later pans or
 * zooms.
 */
public class Projection {
    private final double centerX;
    private final double centerY;
    private final double worldWidth;
    private final int viewWidth;
    private final int viewHeight;

    Projection(GeoPoint center, int zoomLevel, int viewWidth, int viewHeight) {
        this.worldWidth = 256.0 * Math.pow(2, zoomLevel - 1);
        this.centerX = worldX(center.getLongitudeE6() / 1e6);
        this.centerY = worldY(center.getLatitudeE6() / 1e6);
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    private double worldX(double lon) {
        return (lon + 180) / 360 * worldWidth;
    }

    private double worldY(double lat) {
        double s = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(lat))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * worldWidth;
    }

    public Point toPixels(GeoPoint in, Point out) {
        if (out == null)
            out = new Point();
        out.x = (int) Math.round(worldX(in.getLongitudeE6() / 1e6) - centerX + viewWidth / 2.0);
        out.y = (int) Math.round(worldY(in.getLatitudeE6() / 1e6) - centerY + viewHeight / 2.0);
        return out;
    }

    public GeoPoint fromPixels(int x, int y) {
        double wx = x - viewWidth / 2.0 + centerX;
        double wy = y - viewHeight / 2.0 + centerY;
        double lon = wx / worldWidth * 360 - 180;
        double lat = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - wy / worldWidth) * 2 * Math.PI)) - Math.PI / 2);
        return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6));
    }
}
