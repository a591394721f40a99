/*
 * Creates the SDK singleton once. init checks the context and any earlier instance, sets up the
 * native library in the app's files directory, then publishes the instance that getInstance
 * returns; other parts reach the shared core through it. Every outcome of init reaches the
 * callback through a post to the main thread.
 */
package ru.cytatix.ckey.sdk.v1;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.cytatix.ckey.sdk.v1.core.NativeLibraryWrapper;
import ru.cytatix.ckey.sdk.v1.utils.Error;
import ru.cytatix.ckey.sdk.v1.utils.InitCallback;

/**
 * The SDK singleton, started once by init with the app's context.
 */
public class CKey {
    private static final String LOG_TAG = "CKey";

    /**
     * Set only by init and null until then; callers such as listCertificates check it to report an
     * uninitialized SDK.
     */
    static CKey instance;

    final CKeyCore core;
    private final Context context;

    private CKey(Context context) {
        this.context = context;
        this.core = new CKeyCore(context);
    }

    /**
     * Starts the SDK and reports the instance, or the error, to the callback on the main thread.
     */
    public static synchronized void init(@Nullable Context context, @NonNull InitCallback callback) {
        if (context == null) {
            CallbackDispatcher.finishWithError(callback, new Error(null, Error.ERROR_NO_CONTEXT_PASSED));
            return;
        }
        if (instance != null) {
            CallbackDispatcher.finishWithError(callback, new Error(context, Error.ERROR_CKEY_ALREADY_INITIALIZED));
            return;
        }
        // The application context is kept so the singleton does not hold an activity; a context
        // that returns none is used as given.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        NativeLibraryWrapper.init(app.getFilesDir().getPath());
        CKey sdk = new CKey(app);
        instance = sdk;
        SdkLogger.info(LOG_TAG, "Initialized");
        CallbackDispatcher.post(() -> callback.success(sdk));
    }

    @Nullable
    public static CKey getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }
}
