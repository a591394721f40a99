/*
 * Extends NetworkErrorHandler with a success method that takes a non-null byte array named pfx.
 */
package ru.cytatix.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

public interface PfxNetworkCallback extends NetworkErrorHandler {

    void success(@NonNull byte[] pfx);
}
