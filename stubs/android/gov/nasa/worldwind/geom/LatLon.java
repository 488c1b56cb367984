/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * a geographic location. Only the members the project calls.
 */
package gov.nasa.worldwind.geom;

public class LatLon {
    public final Angle latitude;
    public final Angle longitude;

    public LatLon(Angle latitude, Angle longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public static LatLon fromDegrees(double latitude, double longitude) {
        return new LatLon(Angle.fromDegrees(latitude), Angle.fromDegrees(longitude));
    }

    public static LatLon fromRadians(double latitude, double longitude) {
        return new LatLon(Angle.fromRadians(latitude), Angle.fromRadians(longitude));
    }

    public Angle getLatitude() {
        return latitude;
    }

    public Angle getLongitude() {
        return longitude;
    }

    /** Central angle between two locations on a sphere (haversine formula). */
    public static Angle greatCircleDistance(LatLon p1, LatLon p2) {
        double lat1 = p1.latitude.radians, lat2 = p2.latitude.radians;
        double dLat = lat2 - lat1, dLon = p2.longitude.radians - p1.longitude.radians;
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
            + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return Angle.fromRadians(2 * Math.asin(Math.min(1, Math.sqrt(a))));
    }
}
