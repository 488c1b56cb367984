/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * the shape of the planet. Only the members the stand-in calls.
 */
package gov.nasa.worldwind.globes;

public interface Globe {
    double getEquatorialRadius();
}
