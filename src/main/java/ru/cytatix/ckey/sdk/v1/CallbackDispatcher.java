/*
 * Wraps each delivery to an app callback in a Runnable posted to the main looper, so callbacks run
 * on the main thread after the calling method returns. The overloads differ only in the callback
 * type and the method they call. deliver checks for null when the Runnable runs, not when it is
 * posted.
 */
package ru.cytatix.ckey.sdk.v1;

import android.os.Handler;
import android.os.Looper;

import ru.cytatix.ckey.sdk.v1.utils.AnyCallback;
import ru.cytatix.ckey.sdk.v1.utils.DeletePfxCallback;
import ru.cytatix.ckey.sdk.v1.utils.Error;
import ru.cytatix.ckey.sdk.v1.utils.ErrorHandler;
import ru.cytatix.ckey.sdk.v1.utils.ErrorsHandler;
import ru.cytatix.ckey.sdk.v1.utils.ExportPfxCallback;
import ru.cytatix.ckey.sdk.v1.utils.ImportPfxCallback;
import ru.cytatix.ckey.sdk.v1.utils.NetworkError;
import ru.cytatix.ckey.sdk.v1.utils.NetworkErrorHandler;
import ru.cytatix.ckey.sdk.v1.utils.SignCertificateRequestCallback;
import ru.cytatix.ckey.sdk.v1.utils.UserCallback;

/**
 * Hands results to the app's callbacks on the main thread. A null callback is only logged.
 */
public abstract class CallbackDispatcher {
    private static final String LOG_TAG = "CallbackDispatcher";

    static void post(Runnable action) {
        // A new Handler on each call, but all of them share the main looper, so posts run in the
        // order they are made.
        new Handler(Looper.getMainLooper()).post(action);
    }

    private static <T> void deliver(T callback, java.util.function.Consumer<T> action) {
        post(() -> {
            // A null callback is logged, not thrown, so SDK methods can be called without one.
            if (callback != null) {
                action.accept(callback);
            } else {
                SdkLogger.warning(LOG_TAG, "Invalid callback is null");
            }
        });
    }

    static void finishWithError(ErrorHandler callback, Error e) {
        SdkLogger.debug(LOG_TAG, "Finishing with error " + e);
        deliver(callback, c -> c.error(e));
    }

    /**
     * The ErrorsHandler overloads accept either kind of error, while ErrorHandler and
     * NetworkErrorHandler each take one kind.
     */
    static void finishWithError(ErrorsHandler callback, Error e) {
        SdkLogger.debug(LOG_TAG, "Finishing with error " + e);
        deliver(callback, c -> c.error(e));
    }

    static void finishWithError(ErrorsHandler callback, NetworkError e) {
        SdkLogger.debug(LOG_TAG, "Finishing with error " + e);
        deliver(callback, c -> c.error(e));
    }

    static void finishWithError(NetworkErrorHandler callback, NetworkError e) {
        SdkLogger.debug(LOG_TAG, "Finishing with error " + e);
        deliver(callback, c -> c.error(e));
    }

    static void finishWithSuccess(UserCallback callback, User user) {
        deliver(callback, c -> c.success(user));
    }

    static void finishWithSuccess(ImportPfxCallback callback) {
        deliver(callback, ImportPfxCallback::success);
    }

    static void finishWithSuccess(ExportPfxCallback callback) {
        deliver(callback, ExportPfxCallback::success);
    }

    static void finishWithSuccess(DeletePfxCallback callback) {
        deliver(callback, DeletePfxCallback::success);
    }

    static void finishWithSuccess(SignCertificateRequestCallback callback, User user, Certificate certificate, KeysSource keysSource) {
        deliver(callback, c -> c.success(user, certificate, keysSource));
    }

    /**
     * Hands the app the task so it can cancel the request. The task is posted like results, so it
     * arrives on the main thread after the call that made it.
     */
    static void notifyTaskCreated(AnyCallback callback, AsyncTask task) {
        deliver(callback, c -> c.onTaskCreated(task));
    }
}
