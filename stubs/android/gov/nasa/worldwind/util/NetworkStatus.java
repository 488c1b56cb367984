/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * whether the library may use the network.
 */
package gov.nasa.worldwind.util;

public class NetworkStatus {
    protected volatile boolean offlineMode;

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }
}
