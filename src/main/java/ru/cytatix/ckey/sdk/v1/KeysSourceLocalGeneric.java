package ru.cytatix.ckey.sdk.v1;

/**
 * Keys on the device, opened with the PIN stored on the device.
 */
public class KeysSourceLocalGeneric implements KeysSource {
    @Override
    public KeysSourceIdentifier getIdentifier() {
        return KeysSourceIdentifier.localGeneric;
    }
}
