package ru.cytatix.ckey.sdk.v1;

import android.app.Application;
import android.content.Intent;

import androidx.annotation.NonNull;

import ru.cytatix.ckey.sdk.v1.utils.Error;

/**
 * A view model working for the user that the coordinator started the screen for.
 */
public abstract class ViewModelWithUser extends StatefulViewModel {
    enum CredentialsType {
        REQUIRED_PIN_FOR_KEYS
    }

    User user;

    protected ViewModelWithUser(@NonNull Application application) {
        super(application);
    }

    @Override
    protected Error initialize(Intent intent) {
        CKey cKey = CKey.getInstance();
        if (cKey == null) {
            return new Error(Error.ERROR_NOT_INITIALIZATED);
        }
        user = cKey.core.coordinator.user;
        return user == null ? new Error(Error.ERROR_USER_NOT_FOUND) : new Error(Error.ERROR_OK);
    }

    /**
     * The user's keys must be ready; otherwise the screen closes with error 13.
     */
    protected boolean checkKey() {
        if (user.isReadyToSign()) {
            return true;
        }
        closeWithError(new Error(Error.ERROR_USER_NOT_READY_TO_SIGN));
        return false;
    }

    /**
     * A QR code read on the screen; a flow that reads none ignores it.
     */
    protected void checkRecognizedQR(@NonNull QRCode qrcode) {
        SdkLogger.info("ViewModelWithUser", "QR code ignored by this flow");
    }

    /**
     * Whether the PIN that decrypts the key may be asked for now.
     */
    protected boolean canAccessKeyForPasswordDecryption() {
        return checkKey();
    }
}
