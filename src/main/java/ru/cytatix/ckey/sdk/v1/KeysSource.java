package ru.cytatix.ckey.sdk.v1;

/**
 * Where the keys of an action come from.
 */
public interface KeysSource {
    KeysSourceIdentifier getIdentifier();
}
