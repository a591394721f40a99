/*
 * Extends NetworkErrorHandler with a success method that takes a non-null array of Operation
 * objects.
 */
package ru.cytatix.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

import ru.cytatix.ckey.sdk.v1.Operation;

public interface OperationsNetworkCallback extends NetworkErrorHandler {

    void success(@NonNull Operation[] operations);
}
