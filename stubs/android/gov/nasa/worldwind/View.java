/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * the viewer of a world window.
 */
package gov.nasa.worldwind;

import gov.nasa.worldwind.geom.Position;

public interface View {
    Position getEyePosition();
}
