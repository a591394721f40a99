/*
 * Callback type whose error() is handed one non-null Error.
 */
package ru.cytatix.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

public interface ErrorHandler extends AnyCallback {
    void error(@NonNull Error error);
}
