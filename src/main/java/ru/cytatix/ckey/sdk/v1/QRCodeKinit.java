package ru.cytatix.ckey.sdk.v1;

/**
 * Named in callback signatures; no job of this SDK produces it yet.
 */
public class QRCodeKinit {
}
