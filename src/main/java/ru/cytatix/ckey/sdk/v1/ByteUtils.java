/*
 * Encodes text as UTF-8, whatever the platform's default charset.
 */
package ru.cytatix.ckey.sdk.v1;

import java.nio.charset.StandardCharsets;

final class ByteUtils {
    private ByteUtils() {
    }

    static byte[] toBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
