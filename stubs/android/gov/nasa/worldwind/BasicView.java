/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * an eye at a position with a heading and tilt. Only the members the project and the stand-in call.
 */
package gov.nasa.worldwind;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.globes.Globe;

public class BasicView implements View {
    protected volatile Position eyePosition;
    protected volatile Angle heading = Angle.fromDegrees(0), tilt = Angle.fromDegrees(0);

    public void setEyePosition(Position eyePosition, Angle heading, Angle tilt, Globe globe) {
        this.eyePosition = eyePosition;
        this.heading = heading;
        this.tilt = tilt;
    }

    public void setEyeTilt(Angle tilt, Globe globe) {
        this.tilt = tilt;
    }

    public Position getEyePosition() {
        return eyePosition;
    }

    public Angle getHeading() {
        return heading;
    }

    public Angle getTilt() {
        return tilt;
    }
}
