/*
 * Stand-in for the Dropbox client2 library (com.dropbox.client2): the token and secret of a linked
 * account. A repackaged client2 is served by a registry, but it lacks android.AndroidAuthSession
 * and works only against the service's own servers, which can't be reached here.
 */
package com.dropbox.client2.session;

public class AccessTokenPair {
    public final String key, secret;

    public AccessTokenPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
