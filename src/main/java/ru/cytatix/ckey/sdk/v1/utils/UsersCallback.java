/*
 * Callback that receives a non-null List of User on success, extending ErrorHandler.
 */
package ru.cytatix.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

import java.util.List;

import ru.cytatix.ckey.sdk.v1.User;

public interface UsersCallback extends ErrorHandler {
    public void success(@NonNull List<User> users);
}
