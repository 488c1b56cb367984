/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * the layers of a model, drawn in list order; safe to iterate on the GL thread while the UI
 * thread adds.
 */
package gov.nasa.worldwind.layers;

import java.util.concurrent.CopyOnWriteArrayList;

public class LayerList extends CopyOnWriteArrayList<Layer> {
}
