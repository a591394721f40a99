/*
 * Receives the keygen's outcome for a distributed key. On success a new thread sets the server's
 * share in the native context, signs the request data and reads the device's public key. It then
 * stores that key with the request id and sends the signed request. The context ctx is released in
 * error, on cancel, or in the finally block of sign. Errors reach the app's callback on the main
 * thread, and a null callback receives nothing.
 */
package ru.cytatix.ckey.sdk.v1;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.cytatix.ckey.sdk.v1.core.NativeLibraryWrapper;
import ru.cytatix.ckey.sdk.v1.utils.CertificateNetworkCallback;
import ru.cytatix.ckey.sdk.v1.utils.Error;
import ru.cytatix.ckey.sdk.v1.utils.NetworkError;
import ru.cytatix.ckey.sdk.v1.utils.NetworkErrorHandler;
import ru.cytatix.ckey.sdk.v1.utils.SignCertificateRequestCallback;

/**
 * Finishes signing a certificate request with a distributed key once the server has answered the
 * keygen: sets the server's share into the native context, signs the request, stores the key info
 * and sends the signed request. The native context is released on every path.
 */
class CryptoKeySignCallback implements NetworkErrorHandler {
    private static final String LOG_TAG = "CryptoKeySignCallback";
    /**
     * The device's public part of the key.
     */
    private static final int PARAM_CLIENT_PUBLIC_KEY = 5;
    /**
     * The server's share of the key.
     */
    private static final int PARAM_SERVER_SHARE = 6;

    /**
     * The native calls write their status code to index 0, which is read after each call; non-zero
     * means failure.
     */
    private final int[] result;
    /**
     * Native context handle. It is not used after release, so no native call follows the finally
     * block in sign.
     */
    private final long ctx;
    @Nullable
    private final SignCertificateRequestCallback callback;
    private final KeysSource keysSource;
    private final KeyRequestSender sender;
    private final User user;
    private final Certificate request;
    private final KeyInfo keyInfo;
    private final CKeyCore core;

    CryptoKeySignCallback(int[] result, long ctx, @Nullable SignCertificateRequestCallback callback, KeysSource keysSource, KeyRequestSender sender, User user, Certificate request, KeyInfo keyInfo, CKeyCore core) {
        this.result = result;
        this.ctx = ctx;
        this.callback = callback;
        this.keysSource = keysSource;
        this.sender = sender;
        this.user = user;
        this.request = request;
        this.keyInfo = keyInfo;
        this.core = core;
    }

    /**
     * The server's share arrived; the native work runs off the main thread.
     */
    void success(@NonNull byte[] serverShare) {
        // Returns at once so the native calls do not block the caller's thread; every error from
        // sign is posted to the main thread.
        new Thread(() -> sign(serverShare), "ckey-cryptokey-sign").start();
    }

    @Override
    public void error(@NonNull NetworkError networkError) {
        // The keygen failed, so sign never runs and its finally block cannot free the context.
        NativeLibraryWrapper.CryptoKeyReleaseContext(ctx);
        notifyError(networkError);
    }

    /**
     * A cancelled keygen delivers nothing, so the context is released on cancel.
     */
    @Override
    public void onTaskCreated(AsyncTask task) {
        task.whenCancelled(() -> NativeLibraryWrapper.CryptoKeyReleaseContext(ctx));
        if (callback != null) {
            callback.onTaskCreated(task);
        }
    }

    private void sign(byte[] serverShare) {
        byte[] signed;
        byte[] publicKey;
        try {
            // The first non-zero code stops signing and is carried in an
            // ERROR_NATIVE_FUNCTION_FAILED error.
            result[0] = NativeLibraryWrapper.CryptoKeySetParam(ctx, PARAM_SERVER_SHARE, serverShare);
            if (result[0] != 0) {
                SdkLogger.error(LOG_TAG, "Failed to set the server share: " + result[0]);
                notifyError(new Error(Error.ERROR_NATIVE_FUNCTION_FAILED, result[0]));
                return;
            }
            // requestData is decoded first; the bytes and their length go to the native sign call.
            byte[] data = DataEncoder.decode(request.requestData);
            signed = NativeLibraryWrapper.CryptoKeySign(ctx, data, data.length, result);
            if (signed == null || result[0] != 0) {
                SdkLogger.error(LOG_TAG, "Failed to sign the request: " + result[0]);
                notifyError(new Error(Error.ERROR_NATIVE_FUNCTION_FAILED, result[0]));
                return;
            }
            publicKey = NativeLibraryWrapper.CryptoKeyGetParam(ctx, PARAM_CLIENT_PUBLIC_KEY, result);
            if (publicKey == null || result[0] != 0) {
                SdkLogger.error(LOG_TAG, "Failed to read the public key: " + result[0]);
                notifyError(new Error(Error.ERROR_NATIVE_FUNCTION_FAILED, result[0]));
                return;
            }
        } finally {
            // Runs after every native step, the early returns included, and before any storage or
            // network work.
            NativeLibraryWrapper.CryptoKeyReleaseContext(ctx);
        }

        // Saving the encoded public key with the request id lets a later install find this info by
        // requestId.
        keyInfo.cryptoKey = DataEncoder.encode(publicKey);
        keyInfo.requestId = request.requestId;
        // update is tried first and add only if update fails, so a known info is replaced and a
        // new one added. Only when both fail does signing stop with
        // ERROR_STORAGE_OPERATION_FAILED.
        if (!core.keyInfoStore.update(keyInfo) && !core.keyInfoStore.add(keyInfo)) {
            SdkLogger.error(LOG_TAG, "Failed to save key info");
            notifyError(new Error(Error.ERROR_STORAGE_OPERATION_FAILED));
            return;
        }

        // Sending starts only after the key info is saved, so a certificate returned by the server
        // already has its info stored.
        sender.sendSignedRequest(user, request.caId, request.requestId, request.profileId, signed, new CertificateNetworkCallback() {
            @Override
            public void success(@NonNull Certificate certificate) {
                // Posted through deliver, which only logs when callback is null.
                CallbackDispatcher.finishWithSuccess(callback, user, certificate, keysSource);
            }

            @Override
            public void error(@NonNull NetworkError e) {
                notifyError(e);
            }

            @Override
            public void onTaskCreated(AsyncTask task) {
                // The send's task goes to the app without a release hook, as the context is
                // already freed by then.
                if (callback != null) {
                    callback.onTaskCreated(task);
                }
            }
        });
    }

    /**
     * Both overloads post to the main thread and pass the keys source with the error; with a null
     * callback the error is dropped without a log of the drop.
     */
    private void notifyError(Error e) {
        SdkLogger.debug(LOG_TAG, "Finishing with error " + e);
        CallbackDispatcher.post(() -> {
            if (callback != null) {
                callback.error(e, keysSource);
            }
        });
    }

    private void notifyError(NetworkError e) {
        SdkLogger.debug(LOG_TAG, "Finishing with error " + e);
        CallbackDispatcher.post(() -> {
            if (callback != null) {
                callback.error(e, keysSource);
            }
        });
    }
}
