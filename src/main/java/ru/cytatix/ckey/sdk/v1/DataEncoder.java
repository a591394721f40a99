package ru.cytatix.ckey.sdk.v1;

import android.util.Base64;

/**
 * Base64 for the binary values that travel as text.
 */
final class DataEncoder {
    private DataEncoder() {
    }

    static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    static byte[] decode(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
