package ru.cytatix.ckey.sdk.v1;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.cytatix.ckey.sdk.v1.utils.Error;
import ru.cytatix.ckey.sdk.v1.utils.KeysSourceIdentifierCallback;

/**
 * The keys of the user on this device.
 */
public class KeysManagerNonQual extends CallbackDispatcher {
    private static final String LOG_TAG = "KeysManagerNonQual";

    /**
     * Tells where the keys of the given certificate are kept: the keys source identifier of its
     * stored key info, or Error(35) when none serves it.
     *
     * @param user     user to whom the certificate belongs
     * @param certId   id of the certificate
     * @param callback callback to be called on the main thread
     */
    public static void getKeysSourceIdentifier(@NonNull User user, @NonNull String certId, @Nullable KeysSourceIdentifierCallback callback) {
        SdkLogger.trace(LOG_TAG, "getKeysSourceIdentifier() for " + user + "; certificate id = " + certId);

        if (CKey.getInstance() == null) {
            SdkLogger.error(LOG_TAG, "Sdk not initialized");
            finishWithError(callback, new Error(Error.ERROR_NOT_INITIALIZATED));
            return;
        }

        for (KeyInfo info : CKey.getInstance().core.keyInfoStore.getKeyInfos(user.keyStoreId)) {
            if (certId.equals(info.certificateId)) {
                KeysSourceIdentifier identifier = info.keysSourceIdentifier;
                post(() -> {
                    if (callback != null) {
                        callback.success(identifier);
                    }
                });
                return;
            }
        }
        finishWithError(callback, new Error(Error.ERROR_KEY_PAIR_DOES_NOT_EXIST));
    }
}
