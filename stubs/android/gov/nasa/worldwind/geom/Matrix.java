/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * a 4x4 transform. The stand-in's textures need no internal transform, so it holds nothing.
 */
package gov.nasa.worldwind.geom;

public class Matrix {
}
