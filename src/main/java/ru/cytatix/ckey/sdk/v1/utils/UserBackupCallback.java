package ru.cytatix.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

/**
 * Интерфейс обратного вызова, используемый при создании бекапа пользователя
 */
public interface UserBackupCallback extends ErrorHandler {

    /**
     * Receives the created user backup as a string.
     */
    void success(@NonNull String backup);
}
