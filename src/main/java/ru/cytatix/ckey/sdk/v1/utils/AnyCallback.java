package ru.cytatix.ckey.sdk.v1.utils;

import ru.cytatix.ckey.sdk.v1.AsyncTask;

/**
 * Base of every callback. A network call hands its task here as soon as it starts, so that the
 * caller can cancel it; the default body ignores it.
 */
public interface AnyCallback {
    default void onTaskCreated(AsyncTask task) {
        // empty method
    }
}
