package ru.cytatix.ckey.sdk.v1;

/**
 * Keys on the device, opened with a PIN the user types.
 */
public class KeysSourcePassword extends KeysSourcePinAccessible {
    public KeysSourcePassword(String pin) {
        super(pin);
    }

    @Override
    public KeysSourceIdentifier getIdentifier() {
        return KeysSourceIdentifier.password;
    }
}
