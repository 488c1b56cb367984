/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * something that draws itself. The stand-in calls nothing of it.
 */
package gov.nasa.worldwind.render;

public interface Renderable {
}
