/*
 * Reads or writes a whole file in one call, catching IOException, logging it and returning a
 * sentinel so callers check the result instead of catching.
 */
package ru.cytatix.ckey.sdk.v1;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Whole-file reads and writes; failures are logged, not thrown.
 */
final class FileUtils {
    private FileUtils() {
    }

    static byte[] readBytes(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            SdkLogger.error("FileUtils", "Cannot read " + file, e);
            // An empty file gives the same empty array, so callers cannot tell a failed read from
            // an empty file.
            return new byte[0];
        }
    }

    static boolean writeBytes(File file, byte[] data) {
        try {
            Files.write(file.toPath(), data);
            return true;
        } catch (IOException e) {
            SdkLogger.error("FileUtils", "Cannot write " + file, e);
            return false;
        }
    }
}
