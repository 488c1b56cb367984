/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * something that draws itself.
 */
package gov.nasa.worldwind.render;

public interface Renderable {
    void render(DrawContext dc);
}
