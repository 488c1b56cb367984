/*
 * Stand-in for the Dropbox client2 library (com.dropbox.client2): the session has no linked
 * account. A repackaged client2 is served by a registry, but it lacks android.AndroidAuthSession
 * and works only against the service's own servers, which can't be reached here.
 */
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {
    public DropboxUnlinkedException(String message) {
        super(message);
    }
}
