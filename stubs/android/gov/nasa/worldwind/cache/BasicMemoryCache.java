/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * a least-recently-added cache that evicts down to the low water mark once the capacity is passed
 * (the newest entry always stays).
 */
package gov.nasa.worldwind.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class BasicMemoryCache implements MemoryCache {
    protected final long lowWater, capacity;
    protected final LinkedHashMap<Object, Object[]> entries = new LinkedHashMap<Object, Object[]>();
    protected long used;

    public BasicMemoryCache(long lowWater, long capacity) {
        this.lowWater = lowWater;
        this.capacity = capacity;
    }

    public void setName(String name) {
    }

    public synchronized Object getObject(Object key) {
        Object[] e = entries.get(key);
        return e == null ? null : e[0];
    }

    public synchronized void put(Object key, Object value, long size) {
        remove(entries.remove(key));
        entries.put(key, new Object[] { value, size });
        used += size;
        if (used > capacity) {
            Iterator<Map.Entry<Object, Object[]>> it = entries.entrySet().iterator();
            while (used > lowWater && entries.size() > 1) {
                Object[] e = it.next().getValue();
                it.remove();
                remove(e);
            }
        }
    }

    public synchronized void clear() {
        for (Object[] e : entries.values()) {
            remove(e);
        }
        entries.clear();
    }

    protected void remove(Object[] e) {
        if (e != null) {
            used -= (Long) e[1];
            if (e[0] instanceof Disposable) {
                ((Disposable) e[0]).dispose();
            }
        }
    }
}
