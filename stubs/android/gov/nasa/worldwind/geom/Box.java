/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * the box Sector.computeBoundingBox returns. The project only stores it, so it holds nothing.
 */
package gov.nasa.worldwind.geom;

public class Box implements Extent {
}
