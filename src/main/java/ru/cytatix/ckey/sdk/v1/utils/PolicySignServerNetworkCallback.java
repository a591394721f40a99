/*
 * Extends NetworkErrorHandler with a single success method that receives a non-null
 * SignServerParams instance.
 */
package ru.cytatix.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

import ru.cytatix.ckey.sdk.v1.SignServerParams;

public interface PolicySignServerNetworkCallback extends NetworkErrorHandler
{
    void success(@NonNull SignServerParams signServerParams);
}
