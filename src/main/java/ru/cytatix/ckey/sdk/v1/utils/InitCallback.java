/*
 * Gets the CKey instance on success; onCustomizationReady is optional and does nothing by default.
 */
package ru.cytatix.ckey.sdk.v1.utils;

import ru.cytatix.ckey.sdk.v1.CKey;

public interface InitCallback extends ErrorHandler {
    void success(CKey sdk);
    default void onCustomizationReady() {
        // empty method
    }
}
