/*
 * Implementers may override onWindowFocusChanged, and the default implementation ignores the
 * change.
 */
package ru.cytatix.ckey.sdk.v1.utils;

public interface FragmentOnFocusListenable {
    default void onWindowFocusChanged(boolean hasFocus) {
        // empty method
    }
}
