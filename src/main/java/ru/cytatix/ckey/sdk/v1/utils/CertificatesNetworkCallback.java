package ru.cytatix.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

import ru.cytatix.ckey.sdk.v1.Certificate;

/**
 * On success receives the user's certificates and requests as a non-null array.
 */
public interface CertificatesNetworkCallback extends NetworkErrorHandler {
    void success(@NonNull Certificate[] certificates);
}
