/*
 * Stand-in for the Dropbox client2 library (com.dropbox.client2): a session of the app with (maybe)
 * a linked account. A repackaged client2 is served by a registry, but it lacks
 * android.AndroidAuthSession and works only against the service's own servers, which can't be
 * reached here.
 */
package com.dropbox.client2.session;

public interface Session {
    enum AccessType { APP_FOLDER }

    boolean isLinked();
}
