/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * an image draped over a sector of the globe.
 */
package gov.nasa.worldwind.render;

import gov.nasa.worldwind.geom.Matrix;
import gov.nasa.worldwind.geom.Sector;

public interface SurfaceTile {
    Sector getSector();

    boolean bind(DrawContext dc);

    void applyInternalTransform(DrawContext dc, Matrix matrix);
}
