package ru.cytatix.ckey.sdk.v1;

/**
 * Key parameters of a legacy user: the secret shared with the server, which also protects the
 * user's exported PFX.
 */
public class LegacyProtocol {
    public final String secret;

    public LegacyProtocol(String secret) {
        this.secret = secret;
    }
}
