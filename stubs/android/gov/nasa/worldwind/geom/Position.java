/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * a location with an elevation in metres. Only the members the project calls.
 */
package gov.nasa.worldwind.geom;

public class Position extends LatLon {
    public final double elevation;

    public Position(Angle latitude, Angle longitude, double elevation) {
        super(latitude, longitude);
        this.elevation = elevation;
    }

    public static Position fromDegrees(double latitude, double longitude, double elevation) {
        return new Position(Angle.fromDegrees(latitude), Angle.fromDegrees(longitude), elevation);
    }
}
