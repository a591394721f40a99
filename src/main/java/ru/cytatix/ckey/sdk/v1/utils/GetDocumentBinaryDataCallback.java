/*
 * Extends DocumentDataReceiver with a success() that delivers a non-null File.
 */
package ru.cytatix.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

import java.io.File;

public interface GetDocumentBinaryDataCallback extends DocumentDataReceiver {
    void success(@NonNull File file);
}
