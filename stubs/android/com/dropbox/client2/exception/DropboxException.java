/*
 * Stand-in for the Dropbox client2 library (com.dropbox.client2), which no registry serves: an
 * API call failed.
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
