/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * an axis-aligned box around a set of points (what Sector.computeBoundingBox returns).
 */
package gov.nasa.worldwind.geom;

public class Box implements Extent {
    protected final Vec4 min = new Vec4(), max = new Vec4(), center = new Vec4();

    public Box(Vec4[] points) {
        min.set(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
        max.set(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
        for (Vec4 p : points) {
            min.set(Math.min(min.x, p.x), Math.min(min.y, p.y), Math.min(min.z, p.z));
            max.set(Math.max(max.x, p.x), Math.max(max.y, p.y), Math.max(max.z, p.z));
        }
        center.set((min.x + max.x) / 2, (min.y + max.y) / 2, (min.z + max.z) / 2);
    }
}
