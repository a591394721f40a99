package ru.cytatix.ckey.sdk.v1;

import androidx.annotation.NonNull;

/**
 * A user of the SDK: its id on the server, the key store that holds its keys on this device (named
 * by the user id), its key parameters and the address of the server it belongs to.
 */
public class User {
    public final String userId;
    public final String keyStoreId;
    public final Object keyParams;
    public final String serverUrl;

    public User(@NonNull String userId, @NonNull String serverUrl, Object keyParams) {
        this.userId = userId;
        this.keyStoreId = userId;
        this.serverUrl = serverUrl;
        this.keyParams = keyParams;
    }

    /**
     * Signing needs key parameters.
     */
    public boolean isReadyToSign() {
        return keyParams != null;
    }

    public AuthKeyType getAuthKeyType() {
        return keyParams instanceof ProtocolCryptoKey ? AuthKeyType.cryptokey : AuthKeyType.legacy;
    }

    @NonNull
    @Override
    public String toString() {
        return "User{" + userId + "}";
    }
}
