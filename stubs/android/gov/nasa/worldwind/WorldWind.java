/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * makes the components the configuration names, and holds the network status.
 */
package gov.nasa.worldwind;

import gov.nasa.worldwind.util.NetworkStatus;

public class WorldWind {
    protected static final NetworkStatus networkStatus = new NetworkStatus();

    /** A new instance of the class named by the configuration value of the key. */
    public static Object createConfigurationComponent(String classNameKey) {
        String className = Configuration.getStringValue(classNameKey);
        if (className == null) {
            throw new IllegalStateException("No class configured for " + classNameKey);
        }
        try {
            return Class.forName(className.trim()).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create " + className + " for " + classNameKey + ": " + e, e);
        }
    }

    public static NetworkStatus getNetworkStatus() {
        return networkStatus;
    }
}
