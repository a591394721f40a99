/*
 * Callback that receives one non-null User on success, extending ErrorsHandler.
 */
package ru.cytatix.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

import ru.cytatix.ckey.sdk.v1.User;

public interface UserCallback extends ErrorsHandler {
    public void success(@NonNull User user);
}
