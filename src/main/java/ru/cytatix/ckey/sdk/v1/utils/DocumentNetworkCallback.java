package ru.cytatix.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

import ru.cytatix.ckey.sdk.v1.Operation;

/**
 * On success receives the description of one document.
 */
public interface DocumentNetworkCallback extends NetworkErrorHandler {
    void success(@NonNull Operation.Document document);
}
