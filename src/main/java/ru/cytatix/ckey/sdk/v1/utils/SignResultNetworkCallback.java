/*
 * Extends ErrorsHandler with a success method that takes a non-null array of
 * OperationsManager.SignResults.
 */
package ru.cytatix.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

import ru.cytatix.ckey.sdk.v1.OperationsManager;

public interface SignResultNetworkCallback extends ErrorsHandler {

    void success(@NonNull OperationsManager.SignResults[] results);
}
