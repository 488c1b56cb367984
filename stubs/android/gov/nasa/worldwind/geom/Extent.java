/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * a volume enclosing some geometry. The project only stores one.
 */
package gov.nasa.worldwind.geom;

public interface Extent {
}
