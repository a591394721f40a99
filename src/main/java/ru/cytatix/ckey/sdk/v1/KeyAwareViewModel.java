package ru.cytatix.ckey.sdk.v1;

import android.app.Application;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.SecureRandom;

import ru.cytatix.ckey.sdk.v1.utils.Error;

/**
 * A view model that opens the user's keys: it asks for the PIN (state -25), for the fingerprint
 * that guards a card's PIN (state -30) and for the NFC card (state -26).
 */
public abstract class KeyAwareViewModel extends ViewModelWithUser {
    KeysSourceIdentifier keysSourceIdentifier;
    KeysSource keysSource;
    StorageManager.KeyBinding keyBinding;
    boolean fingerprintChanged;
    /**
     * The key whose PIN is asked for.
     */
    private KeyInfo pinKey;
    /**
     * The serial number of the card read in this flow.
     */
    private String cardSerial;

    protected KeyAwareViewModel(@NonNull Application application) {
        super(application);
    }

    void requestPinForKeys(CredentialsType type) {
        SdkLogger.info("KeyAwareViewModel", "Requesting " + type);
        setState(-25);
    }

    @Nullable
    KeyInfo findKeyInfo(String certificateId) {
        CKey cKey = CKey.getInstance();
        if (cKey == null || certificateId == null) {
            return null;
        }
        for (KeyInfo info : cKey.core.keyInfoStore.getKeyInfos(user.keyStoreId)) {
            if (certificateId.equals(info.certificateId)) {
                return info;
            }
        }
        return null;
    }

    /**
     * The serial number of the card holding the key: the card read now, else the one bound to it.
     */
    @Nullable
    String getSerialNumber(String keyId) {
        if (cardSerial != null) {
            return cardSerial;
        }
        CKey cKey = CKey.getInstance();
        return cKey == null ? null : cKey.core.storage.findSerialNumber(keyId);
    }

    /**
     * True when the user must type the key's PIN. A key whose PIN the device keeps is opened with
     * it at once.
     */
    protected boolean resolvePinProtection(@NonNull KeyInfo keyInfo) {
        pinKey = keyInfo;
        if (keyInfo.keysSourceIdentifier == KeysSourceIdentifier.localGeneric) {
            String pin = KeyInfo.getStoredPin(user.keyStoreId);
            if (pin != null) {
                keysSourceIdentifier = KeysSourceIdentifier.password;
                provideKeysPin(pin);
                return false;
            }
        }
        return true;
    }

    /**
     * The PIN typed on the screen. Where the flow checks PINs an empty one is refused.
     */
    void submitPin(String pin) {
        if (supportsPinCheck() && (pin == null || pin.isEmpty())) {
            setMessage(new MessageDialogBuilder().withText(new Error(Error.ERROR_PASS_EMPTY).getMessage())
                    .withPositiveButton(getString(R.string.ckey_action_ok), () -> setState(-25)));
            return;
        }
        provideKeysPin(pin);
    }

    /**
     * The fingerprint was given (state -30): the card's PIN is bound to a new fingerprint key and
     * the card is asked for. A stand-in for the sensor: the screen's button confirms, and the key is
     * random.
     */
    void confirmFingerprint() {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        keyBinding = new StorageManager.KeyBinding(pinKey == null ? null : pinKey.keyId, Base64.encodeToString(key, Base64.NO_WRAP));
        setState(-26);
    }

    /**
     * The NFC card with the given tag id was held to the device.
     */
    void onTagDetected(byte[] tagId) {
        StringBuilder serial = new StringBuilder();
        for (byte b : tagId) {
            serial.append(String.format("%02X", b));
        }
        cardSerial = serial.toString();
        if (keysSource instanceof KeysSourceRutokenNFC) {
            ((KeysSourceRutokenNFC) keysSource).cardSerial = cardSerial;
        }
        setState(-2);
        actionAfterDetectedTag();
    }

    protected abstract void provideKeysPin(String pin);

    protected abstract void actionAfterDetectedTag();

    boolean supportsPinCheck() {
        return false;
    }

    protected boolean isFingerprintForPin() {
        return false;
    }
}
