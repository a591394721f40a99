/*
 * Callback with one success method and two error overloads, one taking an Error and one a
 * NetworkError, each also passing a nullable KeysSource; it extends AnyCallback directly rather
 * than NetworkErrorHandler.
 */
package ru.cytatix.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.cytatix.ckey.sdk.v1.Certificate;
import ru.cytatix.ckey.sdk.v1.KeysSource;
import ru.cytatix.ckey.sdk.v1.User;

public interface SignCertificateRequestCallback extends AnyCallback {
    /**
     * Success receives the User, the Certificate and the KeysSource, all annotated non-null.
     */
    void success(@NonNull User user, @NonNull Certificate cert, @NonNull KeysSource keysSource);

    void error(@NonNull Error error, @Nullable KeysSource keysSource);

    void error(@NonNull NetworkError networkError, @Nullable KeysSource keysSource);
}
