/*
 * Adds a success() with no result to what NetworkErrorHandler declares.
 */
package ru.cytatix.ckey.sdk.v1.utils;

public interface NetworkCallback extends NetworkErrorHandler {
    void success();
}
