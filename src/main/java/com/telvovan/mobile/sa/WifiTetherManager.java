/*
 * Switches a Wi-Fi access point on and off and reads its state through the WifiManager taken from
 * the Context, calling its methods by name with reflection. setEnabled builds a fixed
 * configuration and passes it to setWifiApEnabled, which first asks isWifiApEnabled. Every
 * reflective call catches all exceptions, prints them and returns a fallback value.
 */
package com.telvovan.mobile.sa;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

public class WifiTetherManager {
    public static final int WIFI_AP_STATE_DISABLED = 1;
    public static final int WIFI_AP_STATE_DISABLING = 0;
    public static final int WIFI_AP_STATE_ENABLED = 3;
    public static final int WIFI_AP_STATE_ENABLING = 2;
    public static final int WIFI_AP_STATE_FAILED = 4;
    private final WifiManager mWifiManager;

    public WifiTetherManager(Context context) {
        this.mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public boolean setEnabled(boolean enable) {
        // Only the SSID and one allowedAuthAlgorithms bit are set on this configuration.
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = "ERA-AP";
        wifiConfig.allowedAuthAlgorithms.set(0);
        return setWifiApEnabled(wifiConfig, enable);
    }

    // The access point methods are hidden WifiManager API, reached by reflection
    public boolean setWifiApEnabled(WifiConfiguration wifiConfig, boolean enabled) {
        boolean success = false;
        // Nothing is invoked if the AP is already in the requested state. The result is then
        // true, since the requested state already holds.
        if (isWifiApEnabled() == enabled) {
            success = true;
        } else {
            try {
                if (enabled) {
                    // Station Wi-Fi is switched off before the access point is enabled; disabling
                    // the access point leaves it as it is.
                    this.mWifiManager.setWifiEnabled(false);
                }
                Method method = this.mWifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, Boolean.TYPE);
                // If the method is missing or throws, success stays false.
                success = ((Boolean) method.invoke(this.mWifiManager, wifiConfig, Boolean.valueOf(enabled))).booleanValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    public boolean isWifiApEnabled() {
        boolean tethered = false;
        try {
            // Any reflection failure reports false, so setWifiApEnabled then treats the access
            // point as off.
            Method method = this.mWifiManager.getClass().getMethod("isWifiApEnabled", new Class[0]);
            tethered = ((Boolean) method.invoke(this.mWifiManager, new Object[0])).booleanValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tethered;
    }

    public int getWifiApState() {
        // Starts at 4, equal to WIFI_AP_STATE_FAILED, which is returned when the call fails.
        int state = 4;
        try {
            Method method = this.mWifiManager.getClass().getMethod("getWifiApState", new Class[0]);
            state = ((Integer) method.invoke(this.mWifiManager, new Object[0])).intValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return state;
    }
}
