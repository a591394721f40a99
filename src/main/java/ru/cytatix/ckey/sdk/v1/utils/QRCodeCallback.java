/*
 * Extends ErrorHandler, not NetworkErrorHandler, with a success method that takes a non-null
 * QRCodeKinit.
 */
package ru.cytatix.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

import ru.cytatix.ckey.sdk.v1.QRCodeKinit;

public interface QRCodeCallback extends ErrorHandler {
    void success(@NonNull QRCodeKinit qrCodeKinit);
}
