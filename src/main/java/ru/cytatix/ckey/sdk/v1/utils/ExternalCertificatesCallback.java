/*
 * Returns a non-null Certificate array on success, or passes an Error through ErrorHandler.
 */
package ru.cytatix.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

import ru.cytatix.ckey.sdk.v1.Certificate;

public interface ExternalCertificatesCallback extends ErrorHandler {
    void success(@NonNull Certificate[] certs);
}
