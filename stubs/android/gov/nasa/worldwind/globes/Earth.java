/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * the WGS84 ellipsoid, named by config/worldwind.xml as the globe class.
 */
package gov.nasa.worldwind.globes;

public class Earth implements Globe {
    public static final double WGS84_EQUATORIAL_RADIUS = 6378137.0;

    public double getEquatorialRadius() {
        return WGS84_EQUATORIAL_RADIUS;
    }
}
