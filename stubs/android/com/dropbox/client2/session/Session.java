/*
 * Stand-in for the Dropbox client2 library (com.dropbox.client2), which no registry serves: a
 * session of the app with (maybe) a linked account.
 */
package com.dropbox.client2.session;

public interface Session {
    enum AccessType { DROPBOX, APP_FOLDER }

    /** Null while unlinked. */
    AccessTokenPair getAccessTokenPair();

    boolean isLinked();
}
