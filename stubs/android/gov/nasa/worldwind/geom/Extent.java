/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * a volume enclosing some geometry.
 */
package gov.nasa.worldwind.geom;

public interface Extent {
    Vec4 getCenter();

    double getRadius();
}
