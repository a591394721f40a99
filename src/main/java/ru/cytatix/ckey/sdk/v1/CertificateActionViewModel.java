/*
 * Runs in the SDK's screen for the two certificate actions recorded in the coordinator. initialize
 * finds the device key info whose requestId matches the certificate's, and creates one for a new
 * request. resolveNextState then either runs at once with a local generic source or asks for a
 * PIN. provideKeysPin builds a password source or, for a card, waits for the tag. run calls the
 * matching BaseCertificatesManagerNonQual method, and finish hands the result to the coordinator,
 * which closes the screen.
 */
package ru.cytatix.ckey.sdk.v1;

import android.app.Application;
import android.content.Intent;

import androidx.annotation.NonNull;

import ru.cytatix.ckey.sdk.v1.utils.Error;
import ru.cytatix.ckey.sdk.v1.utils.NetworkError;
import ru.cytatix.ckey.sdk.v1.utils.SignCertificateRequestCallback;
import ru.cytatix.ckey.sdk.v1.utils.UserCallback;

/**
 * Serves the coordinator's certificate actions: signing a request and installing a certificate
 * with keys that need a PIN (password) or a PIN and the card (rutokenNFC).
 */
public class CertificateActionViewModel extends KeyAwareViewModel {
    private BaseCoordinator coordinator;
    private KeyInfo keyInfo;

    public CertificateActionViewModel(@NonNull Application application) {
        super(application);
    }

    @Override
    protected Error initialize(Intent intent) {
        // Any base error is returned as is and stops the rest of initialization.
        Error error = super.initialize(intent);
        if (error.getType() != Error.ERROR_OK) {
            return error;
        }
        coordinator = CKey.getInstance().core.coordinator;
        Certificate certificate = coordinator.certificate;
        // Every info with a matching requestId overwrites keyInfo, so with duplicates the last one
        // wins; a null requestId never matches.
        for (KeyInfo info : CKey.getInstance().core.keyInfoStore.getKeyInfos(user.keyStoreId)) {
            if (info.requestId != null && info.requestId.equals(certificate.requestId)) {
                keyInfo = info;
            }
        }
        // Installing needs the keys made when the request was signed. A missing info is therefore
        // an error, and its saved key source is used instead of the coordinator's.
        if (coordinator.action == BaseCoordinator.Action.InstallCertificate) {
            if (keyInfo == null) {
                return new Error(Error.ERROR_KEY_PAIR_DOES_NOT_EXIST);
            }
            keysSourceIdentifier = keyInfo.keysSourceIdentifier;
        } else {
            // For signing, the coordinator's key source applies, and an existing info for the
            // request is reused rather than duplicated.
            keysSourceIdentifier = coordinator.keysSourceIdentifier;
            if (keyInfo == null) {
                // A new request gets a new container on the device.
                keyInfo = new KeyInfo(user.keyStoreId);
                keyInfo.keysSourceIdentifier = keysSourceIdentifier;
                if (!CKey.getInstance().core.keyInfoStore.add(keyInfo)) {
                    return new Error(Error.ERROR_STORAGE_OPERATION_FAILED);
                }
            }
        }
        return new Error(Error.ERROR_OK);
    }

    @Override
    protected void resolveNextState() {
        // Only state 0 moves on; in any other state this returns without action.
        if (getStateValue() != 0) {
            return;
        }
        // Cryptokey users and the localGeneric source need no PIN, so the action runs at once with
        // KeysSourceLocalGeneric.
        if (keysSourceIdentifier == KeysSourceIdentifier.localGeneric || user.getAuthKeyType() == AuthKeyType.cryptokey) {
            keysSource = new KeysSourceLocalGeneric();
            run();
        } else {
            requestPinForKeys(CredentialsType.REQUIRED_PIN_FOR_KEYS);
        }
    }

    @Override
    protected boolean canAccessKeyForPasswordDecryption() {
        // Also requires resolvePinProtection to accept the key info found in initialize.
        return super.canAccessKeyForPasswordDecryption() && resolvePinProtection(keyInfo);
    }

    @Override
    protected void provideKeysPin(String pin) {
        // For the card, state -26 waits for the tag; actionAfterDetectedTag then runs the action
        // with the card source built here.
        if (keysSourceIdentifier == KeysSourceIdentifier.rutokenNFC) {
            keysSource = new KeysSourceRutokenNFC(pin);
            setState(-26);
        } else {
            keysSource = new KeysSourcePassword(pin);
            run();
        }
    }

    @Override
    protected void actionAfterDetectedTag() {
        run();
    }

    private void run() {
        // Set before the call, and finish sets -1 once a result comes back.
        setState(-2);
        Certificate certificate = coordinator.certificate;
        if (coordinator.action == BaseCoordinator.Action.InstallCertificate) {
            BaseCertificatesManagerNonQual.installCertificate(user, certificate, keyInfo, keysSource, new UserCallback() {
                @Override
                public void success(@NonNull User user) {
                    // Every result, success or error, goes through finish, so the screen closes on
                    // each outcome and the saved app callback receives the same values.
                    finish(c -> ((UserCallback) c).success(user));
                }

                @Override
                public void error(@NonNull Error e) {
                    finish(c -> ((UserCallback) c).error(e));
                }

                @Override
                public void error(@NonNull NetworkError e) {
                    finish(c -> ((UserCallback) c).error(e));
                }
            });
        } else {
            BaseCertificatesManagerNonQual.signCertificateRequest(user, certificate, keyInfo, keysSource, new SignCertificateRequestCallback() {
                @Override
                public void success(@NonNull User user, @NonNull Certificate cert, @NonNull KeysSource source) {
                    finish(c -> ((SignCertificateRequestCallback) c).success(user, cert, source));
                }

                @Override
                public void error(@NonNull Error e, KeysSource source) {
                    finish(c -> ((SignCertificateRequestCallback) c).error(e, source));
                }

                @Override
                public void error(@NonNull NetworkError e, KeysSource source) {
                    finish(c -> ((SignCertificateRequestCallback) c).error(e, source));
                }

                @Override
                public void onTaskCreated(AsyncTask task) {
                    trackTask(task);
                }
            });
        }
    }

    private void finish(java.util.function.Consumer<ru.cytatix.ckey.sdk.v1.utils.AnyCallback> delivery) {
        // The state changes before the coordinator closes the screen and posts the result.
        setState(-1);
        coordinator.finish(delivery);
    }

    @Override
    protected void onWorkInterrupted() {
        SdkLogger.info("CertificateActionViewModel", "Certificate action interrupted");
    }

    @Override
    protected boolean isResultDeliveredAsApproveRequest() {
        // These actions report through UserCallback or SignCertificateRequestCallback, never as an
        // ApproveRequest.
        return false;
    }
}
