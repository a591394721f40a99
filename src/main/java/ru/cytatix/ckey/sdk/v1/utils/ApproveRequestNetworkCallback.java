package ru.cytatix.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

import ru.cytatix.ckey.sdk.v1.OperationsManager;

/**
 * Both outcomes carry the request; on failure its error or networkError is set.
 */
public interface ApproveRequestNetworkCallback extends AnyCallback {
    void success(@NonNull OperationsManager.ApproveRequest request);

    void error(@NonNull OperationsManager.ApproveRequest request);
}
