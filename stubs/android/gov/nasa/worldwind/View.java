/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * the viewer of a world window.
 */
package gov.nasa.worldwind;

public interface View {
}
