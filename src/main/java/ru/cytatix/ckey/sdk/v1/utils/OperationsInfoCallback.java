/*
 * Extends NetworkErrorHandler with a success method that takes an OperationInfo array, which is
 * not annotated non-null.
 */
package ru.cytatix.ckey.sdk.v1.utils;

import ru.cytatix.ckey.sdk.v1.OperationInfo;

public interface OperationsInfoCallback extends NetworkErrorHandler {

    void success(OperationInfo[] operationInfos);
}
