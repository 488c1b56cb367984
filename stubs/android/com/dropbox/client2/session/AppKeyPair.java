/*
 * Stand-in for the Dropbox client2 library (com.dropbox.client2): the app's key and secret, which
 * the stand-in neither checks nor keeps. A repackaged client2 is served by a registry, but it lacks
 * android.AndroidAuthSession and works only against the service's own servers, which can't be
 * reached here.
 */
package com.dropbox.client2.session;

public class AppKeyPair {
    public AppKeyPair(String key, String secret) {
    }
}
