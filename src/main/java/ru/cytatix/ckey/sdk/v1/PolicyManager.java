package ru.cytatix.ckey.sdk.v1;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.cytatix.ckey.sdk.v1.utils.NetworkError;
import ru.cytatix.ckey.sdk.v1.utils.PolicyNetworkCallback;

/**
 * The policy the server sets for the user.
 */
public class PolicyManager extends CallbackDispatcher {
    private static final String LOG_TAG = "PolicyManager";

    /**
     * Fetches the user's policy.
     *
     * @param user     user whose policy is fetched
     * @param callback callback to be called when the operation has finished
     */
    public static void getParams(@NonNull User user, @Nullable PolicyNetworkCallback callback) {
        SdkLogger.trace(LOG_TAG, "getParams() for " + user);

        if (CKey.getInstance() == null) {
            SdkLogger.error(LOG_TAG, "Sdk not initialized");
            finishWithError(callback, new NetworkError(NetworkError.ERROR_NOT_INITIALIZATED));
            return;
        }

        CKey.getInstance().core.keyRequestSender.getPolicy(user, callback);
    }
}
