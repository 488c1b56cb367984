/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * one layer of a model.
 */
package gov.nasa.worldwind.layers;

import gov.nasa.worldwind.render.DrawContext;

public interface Layer {
    void render(DrawContext dc);
}
