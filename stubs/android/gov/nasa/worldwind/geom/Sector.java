/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * a latitude/longitude rectangle. Only the members the project and the stand-in call.
 */
package gov.nasa.worldwind.geom;

import gov.nasa.worldwind.globes.Globe;

public class Sector {
    public static final Sector FULL_SPHERE = fromDegrees(-90, 90, -180, 180);

    public final Angle minLatitude, maxLatitude, minLongitude, maxLongitude;

    public Sector(Angle minLatitude, Angle maxLatitude, Angle minLongitude, Angle maxLongitude) {
        this.minLatitude = minLatitude;
        this.maxLatitude = maxLatitude;
        this.minLongitude = minLongitude;
        this.maxLongitude = maxLongitude;
    }

    public static Sector fromDegrees(double minLatitude, double maxLatitude, double minLongitude,
        double maxLongitude) {
        return new Sector(Angle.fromDegrees(minLatitude), Angle.fromDegrees(maxLatitude),
            Angle.fromDegrees(minLongitude), Angle.fromDegrees(maxLongitude));
    }

    public double getDeltaLatRadians() {
        return maxLatitude.radians - minLatitude.radians;
    }

    public double getDeltaLonRadians() {
        return maxLongitude.radians - minLongitude.radians;
    }

    public double getDeltaLatDegrees() {
        return maxLatitude.degrees - minLatitude.degrees;
    }

    public double getDeltaLonDegrees() {
        return maxLongitude.degrees - minLongitude.degrees;
    }

    /** Corners counter-clockwise from the south-west: SW, SE, NE, NW. */
    public LatLon[] getCorners() {
        return new LatLon[] { new LatLon(minLatitude, minLongitude), new LatLon(minLatitude, maxLongitude),
            new LatLon(maxLatitude, maxLongitude), new LatLon(maxLatitude, minLongitude) };
    }

    /** The project stores the corner points but reads none of them, so none are computed. */
    public void computeCornerPoints(Globe globe, double verticalExaggeration, Vec4[] result) {
    }

    /** The project stores the centroid point but does not read it, so it is not computed. */
    public void computeCentroidPoint(Globe globe, double verticalExaggeration, Vec4 result) {
    }

    /** The sector's bounding box; the project only stores it (see Box). */
    public static Extent computeBoundingBox(Globe globe, double verticalExaggeration, Sector sector) {
        return new Box();
    }

    public boolean intersects(Sector s) {
        return s.minLatitude.degrees < maxLatitude.degrees && s.maxLatitude.degrees > minLatitude.degrees
            && s.minLongitude.degrees < maxLongitude.degrees && s.maxLongitude.degrees > minLongitude.degrees;
    }
}
