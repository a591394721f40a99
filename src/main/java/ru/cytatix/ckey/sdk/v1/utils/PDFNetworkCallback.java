/*
 * Extends DocumentDataReceiver with a success method that takes a non-null File and an int page
 * number.
 */
package ru.cytatix.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

import java.io.File;

public interface PDFNetworkCallback extends DocumentDataReceiver {
    void success(@NonNull File pdfFile, int pageNumber);
}
