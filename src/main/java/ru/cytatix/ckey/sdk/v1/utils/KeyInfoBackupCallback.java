package ru.cytatix.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

/**
 * Interface to handle the completion of key backup state
 */
public interface KeyInfoBackupCallback extends ErrorHandler {
    /**
     * Handles the completion of key backup state.
     * @param json Key backup data
     */
    void success(@NonNull String json);
}
