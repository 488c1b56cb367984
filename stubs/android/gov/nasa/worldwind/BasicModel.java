/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * the model config/worldwind.xml names; its globe is the configured GlobeClassName, its layer list
 * starts empty.
 */
package gov.nasa.worldwind;

import gov.nasa.worldwind.globes.Globe;
import gov.nasa.worldwind.layers.LayerList;

public class BasicModel implements Model {
    protected final Globe globe = (Globe) WorldWind.createConfigurationComponent("gov.nasa.worldwind.avkey.GlobeClassName");
    protected final LayerList layers = new LayerList();

    public Globe getGlobe() {
        return globe;
    }

    public LayerList getLayers() {
        return layers;
    }
}
