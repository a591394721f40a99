package ru.cytatix.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

import ru.cytatix.ckey.sdk.v1.Certificate;

/**
 * On success receives one certificate or request; failures arrive as NetworkError.
 */
public interface CertificateNetworkCallback extends NetworkErrorHandler {
    void success(@NonNull Certificate certificate);
}
