package ru.cytatix.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

import java.util.List;

import ru.cytatix.ckey.sdk.v1.KeyInfo;

/**
 * Interface to handle the completion of key info's list state.
 */
public interface KeyInfosCallback extends ErrorHandler {
    /**
     * Handles the completion of key info's list state.
     * @param secrets List of key infos
     */
    void success(@NonNull List<KeyInfo> secrets);
}
