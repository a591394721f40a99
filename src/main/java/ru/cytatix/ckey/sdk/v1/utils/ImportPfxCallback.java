/*
 * Adds a success() with no result to ErrorsHandler's Error and NetworkError handlers.
 */
package ru.cytatix.ckey.sdk.v1.utils;

public interface ImportPfxCallback extends ErrorsHandler {
    void success();
}
