package ru.cytatix.ckey.sdk.v1;

/**
 * How a user's keys are held: legacy keys in containers on the device, or cryptokey keys
 * distributed between the device and the server.
 */
public enum AuthKeyType {
    legacy,
    cryptokey
}
