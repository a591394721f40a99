package ru.cytatix.ckey.sdk.v1;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.cytatix.ckey.sdk.v1.utils.CertificatesNetworkCallback;
import ru.cytatix.ckey.sdk.v1.utils.NetworkError;

/**
 * The user's certificates and requests on the server, and their keys on this device.
 */
public class CertificatesManager extends BaseCertificatesManagerNonQual {
    private static final String LOG_TAG = "CertificatesManager";

    /**
     * Lists the certificates and certificate requests of the user.
     *
     * @param user     user whose certificates are listed
     * @param callback callback to be called when the operation has finished
     */
    public static void listCertificates(@NonNull User user, @Nullable CertificatesNetworkCallback callback) {
        SdkLogger.trace(LOG_TAG, "listCertificates() for " + user);

        if (CKey.getInstance() == null) {
            SdkLogger.error(LOG_TAG, "Sdk not initialized");
            finishWithError(callback, new NetworkError(NetworkError.ERROR_NOT_INITIALIZATED));
            return;
        }

        CKey.getInstance().core.keyRequestSender.listCertificates(user, callback);
    }
}
