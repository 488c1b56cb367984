/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * an eye at a position, looking straight down (the stand-in's flat map has no heading or tilt).
 * Only the members the project and the stand-in call.
 */
package gov.nasa.worldwind;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.globes.Globe;

public class BasicView implements View {
    protected volatile Position eyePosition;

    public void setEyePosition(Position eyePosition, Angle heading, Angle tilt, Globe globe) {
        this.eyePosition = eyePosition;
    }

    public void setEyeTilt(Angle tilt, Globe globe) {
    }

    public Position getEyePosition() {
        return eyePosition;
    }
}
