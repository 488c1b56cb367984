/*
 * Stand-in for the Dropbox client2 library (com.dropbox.client2): told how many bytes of a transfer
 * are done. A repackaged client2 is served by a registry, but it lacks android.AndroidAuthSession
 * and works only against the service's own servers, which can't be reached here.
 */
package com.dropbox.client2;

public abstract class ProgressListener {
    public abstract void onProgress(long bytes, long total);
}
