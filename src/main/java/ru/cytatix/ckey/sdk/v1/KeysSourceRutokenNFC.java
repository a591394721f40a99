package ru.cytatix.ckey.sdk.v1;

/**
 * Keys on an NFC card, opened with the card's PIN.
 */
public class KeysSourceRutokenNFC extends KeysSourcePinAccessible {
    /**
     * The serial number of the card that was held to the device, once its tag is read.
     */
    String cardSerial;

    public KeysSourceRutokenNFC(String pin) {
        super(pin);
    }

    @Override
    public KeysSourceIdentifier getIdentifier() {
        return KeysSourceIdentifier.rutokenNFC;
    }
}
