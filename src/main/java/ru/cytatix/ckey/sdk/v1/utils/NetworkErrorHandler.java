/*
 * Callback contract whose single error method receives a non-null NetworkError.
 */
package ru.cytatix.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

public interface NetworkErrorHandler extends AnyCallback {
    void error(@NonNull NetworkError networkError);
}
