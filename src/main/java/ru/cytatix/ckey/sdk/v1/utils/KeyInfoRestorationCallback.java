/*
 * Returns one non-null KeyInfo on success, or passes an Error through ErrorHandler.
 */
package ru.cytatix.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

import ru.cytatix.ckey.sdk.v1.KeyInfo;

public interface KeyInfoRestorationCallback extends ErrorHandler {
    void success(@NonNull KeyInfo info);
}
