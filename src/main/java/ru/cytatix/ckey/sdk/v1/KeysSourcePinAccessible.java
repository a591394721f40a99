package ru.cytatix.ckey.sdk.v1;

/**
 * A keys source whose PIN the user has given.
 */
public abstract class KeysSourcePinAccessible implements KeysSource {
    private final String pin;

    protected KeysSourcePinAccessible(String pin) {
        this.pin = pin;
    }

    public String getPin() {
        return pin;
    }
}
