/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * its logger. The stand-in has no message bundle, so a message is its key.
 */
package gov.nasa.worldwind.util;

import android.util.Log;

public class Logging {
    public static String getMessage(String key) {
        return key;
    }

    public static void error(String message) {
        Log.e("gov.nasa.worldwind", message);
    }
}
