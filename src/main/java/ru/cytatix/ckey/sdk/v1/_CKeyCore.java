package ru.cytatix.ckey.sdk.v1;

import android.content.Context;

/**
 * What the SDK's parts share: the server client, the device's key store and the coordinator of
 * the SDK's screen, which also receives the screen's results.
 */
class _CKeyCore {
    final KeyRequestSender keyRequestSender;
    final _StorageManager storage;
    final _StorageManager keyInfoStore;
    final __ui_BaseCoordinator coordinator;
    final __ui_BaseCoordinator results;

    _CKeyCore(Context context) {
        storage = new _StorageManager(context);
        keyInfoStore = storage;
        keyRequestSender = KeyRequestSender.getInstance();
        coordinator = new __ui_BaseCoordinator(context);
        results = coordinator;
    }

    /**
     * The current time in milliseconds.
     */
    long getTime() {
        return System.currentTimeMillis();
    }
}
