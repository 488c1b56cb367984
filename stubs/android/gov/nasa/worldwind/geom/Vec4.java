/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * a mutable Cartesian point. Only the members the project and the stand-in call.
 */
package gov.nasa.worldwind.geom;

public class Vec4 {
    public double x, y, z;

    public Vec4() {
    }

    public Vec4 set(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }
}
