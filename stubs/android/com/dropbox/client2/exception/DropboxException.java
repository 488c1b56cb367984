/*
 * Stand-in for the Dropbox client2 library (com.dropbox.client2): an API call failed. A repackaged
 * client2 is served by a registry, but it lacks android.AndroidAuthSession and works only against
 * the service's own servers, which can't be reached here.
 */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
    public DropboxException(String message) {
        super(message);
    }

    public DropboxException(String message, Throwable cause) {
        super(message, cause);
    }
}
