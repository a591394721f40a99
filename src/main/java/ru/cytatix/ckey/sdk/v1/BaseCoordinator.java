/*
 * Records what an action needs in package fields, then opens OperationActivity with the action's
 * name in the intent, so the screen's view model can read those fields back through the core. The
 * screen registers itself with attach. One of the finish methods later closes it and posts the
 * result to the app's callback saved earlier. The callback must be saved before the screen
 * finishes. finish clears it after reading it, so a second finish only logs a warning.
 */
package ru.cytatix.ckey.sdk.v1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.function.Consumer;

import ru.cytatix.ckey.sdk.v1.utils.AnyCallback;
import ru.cytatix.ckey.sdk.v1.utils.ApproveRequestNetworkCallback;
import ru.cytatix.ckey.sdk.v1.utils.Error;
import ru.cytatix.ckey.sdk.v1.utils.ErrorsHandler;
import ru.cytatix.ckey.sdk.v1.utils.NetworkError;
import ru.cytatix.ckey.sdk.v1.utils.SignCertificateRequestCallback;
import ru.cytatix.ckey.sdk.v1.utils.SignResultNetworkCallback;

/**
 * Starts the SDK's screen for an action and hands the screen's result to the app's callback
 * saved before, then closes the screen. The core knows it both as coordinator and as results.
 */
class BaseCoordinator {
    private static final String LOG_TAG = "Coordinator";
    /**
     * The value is Action.name(), so renaming an Action constant changes what the screen receives.
     */
    static final String EXTRA_ACTION = "ckey_extra_action";

    enum Action {
        SignCertificateRequest,
        InstallCertificate,
        ShowOperation
    }

    /**
     * Used to start the screen when no parent activity is given.
     */
    private final Context context;
    private AnyCallback callback;
    /**
     * Weak so a closed screen is not held. It starts empty, so finish before attach closes
     * nothing.
     */
    private WeakReference<Activity> screen = new WeakReference<>(null);
    /**
     * Read by the screen's view models. Each startAction overwrites them, so only one action's
     * state is held at a time.
     */
    User user;
    Action action;
    Certificate certificate;
    KeysSourceIdentifier keysSourceIdentifier;

    BaseCoordinator(Context context) {
        this.context = context;
    }

    void saveCallback(@Nullable AnyCallback callback) {
        this.callback = callback;
    }

    /**
     * Opens the screen for the action; the two flags let the user tick documents and make the
     * screen check the certificate of an operation.
     */
    void startAction(@Nullable Activity parent, User user, Action action, @Nullable Certificate certificate, @Nullable KeysSourceIdentifier keysSourceIdentifier, boolean selectionEnabled, boolean checkCertificate) {
        // The flags go into a fresh Intent that the other overload merges into the screen's
        // intent.
        startAction(parent, user, action, certificate, keysSourceIdentifier, new Intent()
                .putExtra("ckey_extra_is_selection_enabled", selectionEnabled)
                .putExtra("ckey_extra_check_certificate", checkCertificate));
    }

    void startAction(@Nullable Activity parent, User user, Action action, @Nullable Certificate certificate, @Nullable KeysSourceIdentifier keysSourceIdentifier, Intent extras) {
        SdkLogger.info(LOG_TAG, "Starting " + action + " for " + user);
        this.user = user;
        this.action = action;
        this.certificate = certificate;
        this.keysSourceIdentifier = keysSourceIdentifier;
        // With no parent the start comes from a non-activity context, which Android requires to
        // carry FLAG_ACTIVITY_NEW_TASK.
        Context from = parent != null ? parent : context;
        // putExtras runs first, so the action name replaces any key of the same name in extras.
        Intent intent = new Intent(from, OperationActivity.class).putExtras(extras).putExtra(EXTRA_ACTION, action.name());
        if (parent == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        from.startActivity(intent);
    }

    void attach(Activity activity) {
        screen = new WeakReference<>(activity);
    }

    void finishSigned(OperationsManager.SignResults[] results) {
        finish(c -> ((SignResultNetworkCallback) c).success(results));
    }

    void finishApproved(OperationsManager.ApproveRequest request) {
        finish(c -> ((ApproveRequestNetworkCallback) c).success(request));
    }

    /**
     * A callback that does not take an ApproveRequest gets the error inside it.
     */
    void finishRejected(OperationsManager.ApproveRequest request) {
        // An ApproveRequestNetworkCallback gets the whole request through error(request).
        // Otherwise request.error is used, and networkError only when error is null.
        if (callback instanceof ApproveRequestNetworkCallback) {
            finish(c -> ((ApproveRequestNetworkCallback) c).error(request));
        } else if (request.error != null) {
            finishWithError(request.error);
        } else {
            finishWithError(request.networkError);
        }
    }

    void finishWithError(Error e) {
        finish(c -> {
            // SignCertificateRequestCallback takes a KeysSource with its errors, and null is
            // passed here. Any other callback is cast to ErrorsHandler, so a callback saved for
            // these actions has to implement one of the two.
            if (c instanceof SignCertificateRequestCallback) {
                ((SignCertificateRequestCallback) c).error(e, null);
            } else {
                ((ErrorsHandler) c).error(e);
            }
        });
    }

    void finishWithError(NetworkError e) {
        finish(c -> {
            if (c instanceof SignCertificateRequestCallback) {
                ((SignCertificateRequestCallback) c).error(e, null);
            } else {
                ((ErrorsHandler) c).error(e);
            }
        });
    }

    /**
     * Closes the screen and hands the result to the saved callback, once.
     */
    void finish(Consumer<AnyCallback> delivery) {
        // Clearing before delivery makes a repeated finish find null and only warn, so a saved
        // callback gets one result.
        AnyCallback saved = callback;
        callback = null;
        Activity activity = screen.get();
        // The screen closes even when no callback is saved.
        if (activity != null) {
            activity.finish();
        }
        if (saved == null) {
            SdkLogger.warning(LOG_TAG, "No callback to deliver the result to");
            return;
        }
        // Posted to the main looper, so delivery runs after this method returns, even on the main
        // thread.
        CallbackDispatcher.post(() -> delivery.accept(saved));
    }
}
