/*
 * Stand-in for the Dropbox client2 library (com.dropbox.client2): an Android session. Unlinked
 * unless made with a token pair; startAuthentication stands for the user granting access, so it
 * links the session with a new token pair (no web page or Dropbox app is opened), and
 * authenticationSuccessful() is true until finishAuthentication(). A repackaged client2 is served
 * by a registry, but it lacks android.AndroidAuthSession and works only against the service's own
 * servers, which can't be reached here.
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.UUID;

public class AndroidAuthSession implements Session {
    protected volatile AccessTokenPair accessTokenPair;
    protected volatile boolean authenticated;

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType) {
        this(appKeyPair, accessType, null);
    }

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType, AccessTokenPair accessTokenPair) {
        this.accessTokenPair = accessTokenPair;
    }

    /** Null while unlinked. */
    public AccessTokenPair getAccessTokenPair() {
        return accessTokenPair;
    }

    public boolean isLinked() {
        return accessTokenPair != null;
    }

    public void startAuthentication(Context context) {
        accessTokenPair = new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString());
        authenticated = true;
    }

    public boolean authenticationSuccessful() {
        return authenticated;
    }

    /** Ends the authentication startAuthentication began; throws IllegalStateException without one. */
    public String finishAuthentication() {
        if (!authenticated) {
            throw new IllegalStateException("No authentication was started");
        }
        authenticated = false;
        return accessTokenPair.key;
    }
}
