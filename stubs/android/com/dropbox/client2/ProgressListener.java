/*
 * Stand-in for the Dropbox client2 library (com.dropbox.client2), which no registry serves: told
 * how many bytes of a transfer are done.
 */
package com.dropbox.client2;

public abstract class ProgressListener {
    public abstract void onProgress(long bytes, long total);
}
