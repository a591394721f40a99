/*
 * Holds one certificate or request parsed from the server's JSON by fromJson. Only content is
 * behind a getter; every other field is public and set directly.
 */
package ru.cytatix.ckey.sdk.v1;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A certificate (Crt) or a request for one (Req) as the server reports it. id and certificateId
 * hold the same value. Times are in seconds.
 */
public class Certificate {
    public enum State {
        sign_wait,
        active,
        out_of_order
    }

    public enum Type {
        Req,
        Crt
    }

    public String id;
    public String certificateId;
    public String requestId;
    public int caId;
    public String profileId;
    public String requestData;
    String content;
    public boolean keysOnDevice;
    public boolean exported;
    public long startTime;
    public long endTime;
    public State state;
    public Type type;

    /**
     * The certificate itself, Base64 encoded; null for a request.
     */
    public String getContent() {
        return content;
    }

    static Certificate fromJson(JSONObject json) throws JSONException {
        Certificate c = new Certificate();
        // Missing optional keys become null, 0 or false. The null fallback keeps a missing string
        // as null.
        c.id = json.optString("id", null);
        // Copied from id once, so a later change to either field does not touch the other.
        c.certificateId = c.id;
        c.requestId = json.optString("requestId", null);
        c.caId = json.optInt("caId");
        c.profileId = json.optString("profileId", null);
        c.requestData = json.optString("requestData", null);
        c.content = json.optString("content", null);
        c.keysOnDevice = json.optBoolean("keysOnDevice");
        c.exported = json.optBoolean("exported");
        c.startTime = json.optLong("startTime");
        c.endTime = json.optLong("endTime");
        // state and type are required. A missing key throws JSONException, and a value that is not
        // an enum constant, such as "revoked", throws IllegalArgumentException from valueOf.
        c.state = State.valueOf(json.getString("state"));
        c.type = Type.valueOf(json.getString("type"));
        return c;
    }

    @NonNull
    @Override
    public String toString() {
        return "Certificate{" + type + " " + id + ", request " + requestId + ", " + state + "}";
    }
}
