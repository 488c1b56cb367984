/*
 * Stand-in for the Dropbox client2 library (com.dropbox.client2), which no registry serves: the
 * session has no linked account.
 */
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {
    public DropboxUnlinkedException(String message) {
        super(message);
    }
}
