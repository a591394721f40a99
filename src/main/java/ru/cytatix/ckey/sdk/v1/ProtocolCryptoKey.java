package ru.cytatix.ckey.sdk.v1;

import ru.cytatix.ckey.sdk.v1.core.NativeLibraryWrapper;

/**
 * Key parameters of a user with distributed keys; the key is used through a native context.
 */
public class ProtocolCryptoKey {
    /**
     * Returns the new context, or 0 with the native code in result[0].
     */
    long acquireContext(int flags, int[] result) {
        return NativeLibraryWrapper.CryptoKeyAcquireContext(flags, result);
    }
}
