/*
 * Stand-in for the Dropbox client2 library (com.dropbox.client2). The files of the account (or of
 * the app's folder in it) are kept in a local folder: the system property dropbox.standin.dir
 * (default <java.io.tmpdir>/dropbox-standin), then the path. A repackaged client2 is served by a
 * registry, but it lacks android.AndroidAuthSession and works only against the service's own
 * servers, which can't be reached here.
 */
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DropboxAPI<SESS_T extends Session> {
    protected final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    /** Where the account's file at path is kept. */
    public File getLocalFile(String path) throws DropboxException {
        File root = new File(System.getProperty("dropbox.standin.dir",
            new File(System.getProperty("java.io.tmpdir"), "dropbox-standin").getPath()));
        if (!path.startsWith("/") || path.contains("/../") || path.endsWith("/..")) {
            throw new DropboxException("Bad path: " + path);
        }
        return new File(root, path.substring(1));
    }

    /**
     * Stores length bytes of the stream at path, replacing what was there, telling the listener
     * (may be null) after each block. Fails when unlinked or when the stream holds another length.
     */
    public void putFileOverwrite(String path, InputStream is, long length, ProgressListener listener)
        throws DropboxException {
        if (!session.isLinked()) {
            throw new DropboxUnlinkedException("The session is not linked");
        }
        File file = getLocalFile(path);
        File part = new File(file.getPath() + ".part");
        try {
            file.getParentFile().mkdirs();
            long done = 0;
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buf = new byte[8192];
                for (int n; (n = is.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                    done += n;
                    if (listener != null) {
                        listener.onProgress(done, length);
                    }
                }
            } finally {
                out.close();
            }
            if (done != length) {
                throw new DropboxException("Sent " + done + " bytes of " + length + " for " + path);
            }
            if (file.exists() && !file.delete() || !part.renameTo(file)) {
                throw new DropboxException("Cannot store " + path);
            }
        } catch (IOException e) {
            throw new DropboxException("Upload of " + path + " failed: " + e, e);
        } finally {
            part.delete();
        }
    }
}
