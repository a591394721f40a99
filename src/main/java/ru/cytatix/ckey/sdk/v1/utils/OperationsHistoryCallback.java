/*
 * Adds to NetworkErrorHandler a success method that takes a non-null OperationsHistory.
 */
package ru.cytatix.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

import ru.cytatix.ckey.sdk.v1.OperationsHistory;

public interface OperationsHistoryCallback extends NetworkErrorHandler {
    void success(@NonNull OperationsHistory history);
}
