/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * a 4x4 transform, row-major. The stand-in's textures need no internal transform, so it stays the
 * identity.
 */
package gov.nasa.worldwind.geom;

public class Matrix {
    public final double[] m = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
}
