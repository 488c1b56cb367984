/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * an angle held in degrees and radians. Only the members the project calls.
 */
package gov.nasa.worldwind.geom;

public class Angle {
    public final double degrees;
    public final double radians;

    private Angle(double degrees, double radians) {
        this.degrees = degrees;
        this.radians = radians;
    }

    public static Angle fromDegrees(double degrees) {
        return new Angle(degrees, Math.toRadians(degrees));
    }

    public static Angle fromRadians(double radians) {
        return new Angle(Math.toDegrees(radians), radians);
    }

    /** Clamped to -90..90. */
    public static Angle fromDegreesLatitude(double degrees) {
        return fromDegrees(Math.max(-90, Math.min(90, degrees)));
    }

    /** Wrapped into -180..180. */
    public static Angle fromDegreesLongitude(double degrees) {
        double d = degrees % 360;
        return fromDegrees(d > 180 ? d - 360 : (d < -180 ? d + 360 : d));
    }
}
