/*
 * Returns a non-null User and a non-null KeyInfo together on success, or passes an Error through
 * ErrorHandler.
 */
package ru.cytatix.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

import ru.cytatix.ckey.sdk.v1.KeyInfo;
import ru.cytatix.ckey.sdk.v1.User;

public interface KeyInfoCallback extends ErrorHandler {
    void success(@NonNull User user, @NonNull KeyInfo key);
}
