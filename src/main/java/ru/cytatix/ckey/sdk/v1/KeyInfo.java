package ru.cytatix.ckey.sdk.v1;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;
import java.util.UUID;

/**
 * A key container on the device and what it serves: its owner's key store, the request it signed
 * and the certificate installed into it. Two infos are equal when they name the same container of
 * the same owner.
 */
public class KeyInfo {
    public String ownerId;
    public String keyId;
    public String requestId;
    public String certificateId;
    public KeysSourceIdentifier keysSourceIdentifier;
    public int providerType;
    public int providerHandle;
    public String containerName;
    public boolean exportable;
    /**
     * Set for distributed keys: the device's public part of the key.
     */
    public String cryptoKey;

    /**
     * A new container for the given key store.
     */
    public KeyInfo(String ownerId) {
        this.ownerId = ownerId;
        this.keyId = UUID.randomUUID().toString();
        this.containerName = "ckey-" + keyId;
        this.exportable = true;
        this.keysSourceIdentifier = KeysSourceIdentifier.localGeneric;
    }

    /**
     * The PIN kept on the device for the local keys of the given key store, or null.
     */
    @Nullable
    public static String getStoredPin(String keyStoreId) {
        CKey cKey = CKey.getInstance();
        return cKey == null ? null : cKey.core.storage.getPin(keyStoreId);
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("ownerId", ownerId)
                .put("keyId", keyId)
                .put("requestId", requestId)
                .put("certificateId", certificateId)
                .put("keysSourceIdentifier", keysSourceIdentifier == null ? null : keysSourceIdentifier.name())
                .put("providerType", providerType)
                .put("providerHandle", providerHandle)
                .put("containerName", containerName)
                .put("exportable", exportable)
                .put("cryptoKey", cryptoKey);
    }

    static KeyInfo fromJson(JSONObject json) {
        KeyInfo info = new KeyInfo(json.optString("ownerId", null));
        info.keyId = json.optString("keyId", null);
        info.requestId = json.optString("requestId", null);
        info.certificateId = json.optString("certificateId", null);
        String source = json.optString("keysSourceIdentifier", null);
        info.keysSourceIdentifier = source == null ? null : KeysSourceIdentifier.valueOf(source);
        info.providerType = json.optInt("providerType");
        info.providerHandle = json.optInt("providerHandle");
        info.containerName = json.optString("containerName", null);
        info.exportable = json.optBoolean("exportable");
        info.cryptoKey = json.optString("cryptoKey", null);
        return info;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof KeyInfo)) {
            return false;
        }
        KeyInfo other = (KeyInfo) o;
        return Objects.equals(ownerId, other.ownerId) && Objects.equals(containerName, other.containerName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ownerId, containerName);
    }
}
