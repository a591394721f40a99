package ru.cytatix.ckey.sdk.v1;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's store on the device: key infos per key store, the local PIN of each key store, the
 * NFC cards bound to keys and the device settings.
 */
class StorageManager {
    private static final String LOG_TAG = "StorageManager";
    static final String PREFERENCES = "ckey_storage";
    static final String FINGERPRINT_ENABLED = "fingerprint_enabled";

    private final SharedPreferences preferences;

    StorageManager(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * A card bound to a key: its serial number and the public key that unlocks the card's PIN
     * with the fingerprint.
     */
    static class KeyBinding {
        final String keyId;
        String serialNumber;
        final String publicKey;

        KeyBinding(String keyId, String publicKey) {
            this.keyId = keyId;
            this.publicKey = publicKey;
        }

        void setSerialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
        }
    }

    synchronized List<KeyInfo> getKeyInfos(String ownerId) {
        List<KeyInfo> result = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(preferences.getString("keys_" + ownerId, "[]"));
            for (int i = 0; i < array.length(); i++) {
                result.add(KeyInfo.fromJson(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            SdkLogger.error(LOG_TAG, "Stored keys are corrupted", e);
        }
        return result;
    }

    /**
     * The keys of the user, whose key store is named by the user id.
     */
    List<KeyInfo> listKeys(String userId) {
        return getKeyInfos(userId);
    }

    synchronized boolean add(KeyInfo info) {
        List<KeyInfo> infos = getKeyInfos(info.ownerId);
        if (infos.contains(info)) {
            return false;
        }
        infos.add(info);
        return save(info.ownerId, infos);
    }

    /**
     * Replaces the stored info of the same container; false when there is none.
     */
    synchronized boolean update(KeyInfo info) {
        List<KeyInfo> infos = getKeyInfos(info.ownerId);
        int index = infos.indexOf(info);
        if (index < 0) {
            return false;
        }
        infos.set(index, info);
        return save(info.ownerId, infos);
    }

    private boolean save(String ownerId, List<KeyInfo> infos) {
        try {
            JSONArray array = new JSONArray();
            for (KeyInfo info : infos) {
                array.put(info.toJson());
            }
            return preferences.edit().putString("keys_" + ownerId, array.toString()).commit();
        } catch (JSONException e) {
            SdkLogger.error(LOG_TAG, "Cannot save keys", e);
            return false;
        }
    }

    @Nullable
    String getPin(String keyStoreId) {
        return preferences.getString("pin_" + keyStoreId, null);
    }

    boolean savePin(String keyStoreId, String pin) {
        return preferences.edit().putString("pin_" + keyStoreId, pin).commit();
    }

    boolean isFingerprintEnabled() {
        return preferences.getBoolean(FINGERPRINT_ENABLED, false);
    }

    /**
     * True after the card's PIN was refused, until it is accepted again.
     */
    boolean isPasswordIncorrect(String serialNumber) {
        return serialNumber != null && preferences.getBoolean("pin_incorrect_" + serialNumber, false);
    }

    void setPasswordIncorrect(String serialNumber, boolean incorrect) {
        if (serialNumber != null) {
            preferences.edit().putBoolean("pin_incorrect_" + serialNumber, incorrect).apply();
        }
    }

    void saveKeyBinding(KeyBinding binding) {
        preferences.edit()
                .putString("card_" + binding.keyId, binding.serialNumber)
                .putString("card_key_" + binding.serialNumber, binding.publicKey)
                .apply();
    }

    @Nullable
    String findSerialNumber(String keyId) {
        return preferences.getString("card_" + keyId, null);
    }

    @Nullable
    String findPublicKey(String serialNumber) {
        return serialNumber == null ? null : preferences.getString("card_key_" + serialNumber, null);
    }
}
