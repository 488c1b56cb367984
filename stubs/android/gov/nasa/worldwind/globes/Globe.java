/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * the shape of the planet. Only the members the stand-in calls.
 */
package gov.nasa.worldwind.globes;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.Vec4;

public interface Globe {
    double getEquatorialRadius();

    /** Cartesian point (y toward the north pole, z toward lat 0 lon 0) of a position into result. */
    void computePointFromPosition(Angle latitude, Angle longitude, double metersElevation, Vec4 result);
}
