/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * a layer that draws through doRender.
 */
package gov.nasa.worldwind.layers;

import gov.nasa.worldwind.render.DrawContext;

public abstract class AbstractLayer implements Layer {
    public void render(DrawContext dc) {
        doRender(dc);
    }

    protected abstract void doRender(DrawContext dc);
}
