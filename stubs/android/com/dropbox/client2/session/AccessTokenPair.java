/*
 * Stand-in for the Dropbox client2 library (com.dropbox.client2), which no registry serves: the
 * token and secret of a linked account.
 */
package com.dropbox.client2.session;

public class AccessTokenPair {
    public final String key, secret;

    public AccessTokenPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
