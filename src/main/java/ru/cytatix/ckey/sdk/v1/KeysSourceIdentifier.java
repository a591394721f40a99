/*
 * Names the three kinds of keys source an action can use.
 */
package ru.cytatix.ckey.sdk.v1;

public enum KeysSourceIdentifier {
    localGeneric,
    password,
    rutokenNFC
}
