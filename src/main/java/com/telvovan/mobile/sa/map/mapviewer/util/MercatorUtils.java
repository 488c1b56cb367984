package com.telvovan.mobile.sa.map.mapviewer.util;

/**
 * Spherical Mercator for a world of the given radius in pixels, x and y measured from the
 * (0, 0) point; y grows to the north.
 */
public final class MercatorUtils {
    private MercatorUtils() {
    }

    /** Longitude in degrees, wrapped into -180..180. */
    public static double xToLong(int x, double radius) {
        double d = Math.toDegrees(x / radius);
        if (d > 180 || d < -180)
            d -= 360 * Math.floor((d + 180) / 360);
        return d;
    }

    /** Latitude in degrees. */
    public static double yToLat(int y, double radius) {
        return Math.toDegrees(Math.PI / 2 - 2 * Math.atan(Math.exp(-y / radius)));
    }
}
