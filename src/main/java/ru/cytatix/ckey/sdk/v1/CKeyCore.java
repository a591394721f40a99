package ru.cytatix.ckey.sdk.v1;

import android.content.Context;

/**
 * What the SDK's parts share: the server client, the device's key store and the coordinator of
 * the SDK's screen, which also receives the screen's results.
 */
class CKeyCore {
    final KeyRequestSender keyRequestSender;
    final StorageManager storage;
    final StorageManager keyInfoStore;
    final BaseCoordinator coordinator;
    final BaseCoordinator results;

    CKeyCore(Context context) {
        storage = new StorageManager(context);
        keyInfoStore = storage;
        keyRequestSender = KeyRequestSender.getInstance();
        coordinator = new BaseCoordinator(context);
        results = coordinator;
    }

    /**
     * The current time in milliseconds.
     */
    long getTime() {
        return System.currentTimeMillis();
    }
}
