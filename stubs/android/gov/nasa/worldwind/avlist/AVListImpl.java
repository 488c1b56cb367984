/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * an attribute list kept in a map.
 */
package gov.nasa.worldwind.avlist;

import java.util.HashMap;
import java.util.Map;

public class AVListImpl implements AVList {
    protected final Map<String, Object> values = new HashMap<String, Object>();

    public Object setValue(String key, Object value) {
        return values.put(key, value);
    }

    public Object getValue(String key) {
        return values.get(key);
    }
}
