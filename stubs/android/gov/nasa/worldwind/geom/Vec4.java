/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * a Cartesian point. The project only makes and stores them, so it holds nothing.
 */
package gov.nasa.worldwind.geom;

public class Vec4 {
}
