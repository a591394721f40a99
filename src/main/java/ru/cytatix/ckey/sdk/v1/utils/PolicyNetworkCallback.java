/*
 * Extends NetworkErrorHandler with a success method that takes a non-null Params object.
 */
package ru.cytatix.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

import ru.cytatix.ckey.sdk.v1.Params;

public interface PolicyNetworkCallback extends NetworkErrorHandler {

    void success(@NonNull Params params);
}
