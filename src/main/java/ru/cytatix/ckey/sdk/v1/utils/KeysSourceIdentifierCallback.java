package ru.cytatix.ckey.sdk.v1.utils;

import androidx.annotation.Nullable;

import ru.cytatix.ckey.sdk.v1.KeysSourceIdentifier;

/**
 * Interface to handle the completion of key source identifier state.
 */
public interface KeysSourceIdentifierCallback extends ErrorHandler {
    /**
     * Handles the completion of key source identifier state.
     *
     * @param identifier source of keys
     */
    void success(@Nullable KeysSourceIdentifier identifier);
}
