package ru.cytatix.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

/**
 * For operations that can fail both locally and over the network. Implementers must handle both
 * overloads.
 */
public interface ErrorsHandler extends AnyCallback {
    /**
     * An error has happened.
     * @param e Error.
     */
    void error(@NonNull Error e);

    /**
     * Handles network errors.
     * @param e Network error.
     */
    void error(@NonNull NetworkError e);
}
