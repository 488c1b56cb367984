/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * a globe and the layers drawn on it.
 */
package gov.nasa.worldwind;

import gov.nasa.worldwind.globes.Globe;
import gov.nasa.worldwind.layers.LayerList;

public interface Model {
    Globe getGlobe();

    LayerList getLayers();
}
