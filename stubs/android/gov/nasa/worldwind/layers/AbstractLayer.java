/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * a layer that draws through doRender while enabled.
 */
package gov.nasa.worldwind.layers;

import gov.nasa.worldwind.render.DrawContext;

public abstract class AbstractLayer implements Layer {
    protected volatile boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void render(DrawContext dc) {
        if (enabled) {
            doRender(dc);
        }
    }

    protected abstract void doRender(DrawContext dc);
}
