/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * a string-keyed attribute list.
 */
package gov.nasa.worldwind.avlist;

public interface AVList {
    Object setValue(String key, Object value);

    Object getValue(String key);
}
