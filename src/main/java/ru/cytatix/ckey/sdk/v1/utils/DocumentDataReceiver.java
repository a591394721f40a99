package ru.cytatix.ckey.sdk.v1.utils;

/**
 * What the receivers of a document's content share: failures arrive as NetworkError.
 */
public interface DocumentDataReceiver extends NetworkErrorHandler {
}
