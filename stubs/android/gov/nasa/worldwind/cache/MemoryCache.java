/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * a size-bounded cache of GPU resources. Only the members the project and the stand-in call.
 */
package gov.nasa.worldwind.cache;

public interface MemoryCache {
    void setName(String name);

    Object getObject(Object key);

    void put(Object key, Object value, long size);

    /** Removes every entry, disposing those that are Disposable. */
    void clear();

    interface Disposable {
        void dispose();
    }
}
