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

    /** Corner points (SW, SE, NE, NW) on the globe's surface into result[0..3]. */
    public void computeCornerPoints(Globe globe, double verticalExaggeration, Vec4[] result) {
        LatLon[] c = getCorners();
        for (int i = 0; i < 4; i++) {
            // The vertical exaggeration is multiplied by 0, so every point lies on the bare
            // ellipsoid, unlike WorldWind, where the points are raised by the globe's elevations
            // times the exaggeration.
            globe.computePointFromPosition(c[i].latitude, c[i].longitude, 0 * verticalExaggeration, result[i]);
        }
    }

    public void computeCentroidPoint(Globe globe, double verticalExaggeration, Vec4 result) {
        globe.computePointFromPosition(Angle.fromRadians((minLatitude.radians + maxLatitude.radians) / 2),
            Angle.fromRadians((minLongitude.radians + maxLongitude.radians) / 2), 0 * verticalExaggeration, result);
    }

    /** Box around the sector's corners, centroid and edge midpoints on a globe without terrain. */
    public static Extent computeBoundingBox(Globe globe, double verticalExaggeration, Sector sector) {
        Vec4[] p = new Vec4[9];
        for (int i = 0; i < p.length; i++) {
            p[i] = new Vec4();
        }
        sector.computeCornerPoints(globe, verticalExaggeration, p);
        sector.computeCentroidPoint(globe, verticalExaggeration, p[4]);
        Angle midLat = Angle.fromRadians((sector.minLatitude.radians + sector.maxLatitude.radians) / 2);
        Angle midLon = Angle.fromRadians((sector.minLongitude.radians + sector.maxLongitude.radians) / 2);
        globe.computePointFromPosition(sector.minLatitude, midLon, 0, p[5]);
        globe.computePointFromPosition(sector.maxLatitude, midLon, 0, p[6]);
        globe.computePointFromPosition(midLat, sector.minLongitude, 0, p[7]);
        globe.computePointFromPosition(midLat, sector.maxLongitude, 0, p[8]);
        return new Box(p);
    }

    /**
     * The strict comparisons mean sectors that only share an edge do not intersect here. For
     * example, latitudes 0..10 and 10..20 fail because 10 < 10 is false. In WorldWind, touching
     * sectors count as intersecting.
     */
    public boolean intersects(Sector s) {
        return s.minLatitude.degrees < maxLatitude.degrees && s.maxLatitude.degrees > minLatitude.degrees
            && s.minLongitude.degrees < maxLongitude.degrees && s.maxLongitude.degrees > minLongitude.degrees;
    }
}
