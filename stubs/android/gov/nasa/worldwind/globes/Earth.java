/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * the WGS84 ellipsoid, named by config/worldwind.xml as the globe class.
 */
package gov.nasa.worldwind.globes;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.Vec4;

public class Earth implements Globe {
    public static final double WGS84_EQUATORIAL_RADIUS = 6378137.0;
    public static final double WGS84_ES = 0.00669437999013; // eccentricity squared

    public double getEquatorialRadius() {
        return WGS84_EQUATORIAL_RADIUS;
    }

    public void computePointFromPosition(Angle latitude, Angle longitude, double metersElevation, Vec4 result) {
        double cosLat = Math.cos(latitude.radians), sinLat = Math.sin(latitude.radians);
        double rpm = WGS84_EQUATORIAL_RADIUS / Math.sqrt(1.0 - WGS84_ES * sinLat * sinLat);
        result.set((rpm + metersElevation) * cosLat * Math.sin(longitude.radians),
            (rpm * (1.0 - WGS84_ES) + metersElevation) * sinLat,
            (rpm + metersElevation) * cosLat * Math.cos(longitude.radians));
    }
}
