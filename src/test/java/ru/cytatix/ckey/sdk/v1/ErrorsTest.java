/*
 * Checks how Error and NetworkError build their messages. While CKey.instance is set, the texts
 * come from the app's string resources; after it is cleared they fall back to fixed texts.
 * NetworkError also reads a JSON body of the form {"error": code, "errorDescription": text} to
 * choose its type and message, and keeps the HTTP code and payload.
 */
package ru.cytatix.ckey.sdk.v1;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.File;

import ru.cytatix.ckey.sdk.v1.utils.Error;
import ru.cytatix.ckey.sdk.v1.utils.NetworkError;

/**
 * The error types take their texts from the SDK's resources once it is initialised.
 */
public class ErrorsTest extends SdkTestBase {

    @Test
    public void errorTextsComeFromResources() {
        // Error(5) takes a plain resource string. Error(37, code) formats the native-failure
        // template with a description resource for a known code, and with the number itself
        // otherwise; getNativeErrorCode keeps that number.
        assertEquals(app.getString(R.string.ckey_dialog_internal_error_password_incorrect), new Error(5).getMessage());
        assertEquals(app.getString(R.string.ckey_internal_error_native_function_failed_with_error_description, app.getString(R.string.ckey_native_error_wrong_pin)),
                new Error(37, 0x8010006B).getMessage());
        Error unknown = new Error(37, 4242);
        assertEquals(app.getString(R.string.ckey_internal_error_native_function_failed_with_error_code, 4242), unknown.getMessage());
        assertEquals(4242, unknown.getNativeErrorCode());
        // The File constructor puts the file's path into the file-access text.
        assertEquals(app.getString(R.string.ckey_internal_error_file_access, "/data/x.pdf"), new Error(new File("/data/x.pdf")).getMessage());
        // Type 26 has no text of its own, so a fixed English text is returned even while resources
        // are available.
        assertEquals("Unspecified error type", new Error(26).getMessage());
        assertEquals(app.getString(R.string.ckey_net_error_no_internet), new NetworkError(NetworkError.IS_ERROR_NO_CONNECTION).getMessage());

        // With no SDK instance there is no context: Error returns a fixed text and NetworkError an
        // empty string.
        CKey.instance = null;
        assertEquals("No context available", new Error(5).getMessage());
        assertEquals("", new NetworkError(1).getMessage());
    }

    @Test
    public void serverErrorBodiesAreParsed() {
        // A 400 with error invalid_phone maps to ERROR_INVALID_PHONE with its own resource text,
        // and the HTTP code is kept.
        NetworkError phone = new NetworkError(NetworkError.IS_ERROR_GENERAL, 400, "Bad Request", "{\"error\":\"invalid_phone\"}");
        assertEquals(NetworkError.ERROR_INVALID_PHONE, phone.getType());
        assertEquals(app.getString(R.string.ckey_net_error_bad_request_invalid_phone), phone.getMessage());
        assertEquals(400, phone.getHTTPCode());

        // An errorDescription in the body replaces the message. Without it, the message equals
        // that of a NetworkError built from the type alone.
        NetworkError described = new NetworkError(3, 500, "Server Error", "{\"error\":\"internal_error\",\"errorDescription\":\"disk full\"}");
        assertEquals(NetworkError.ERROR_INTERNAL_SERVER_ERROR, described.getType());
        assertEquals("disk full", described.getMessage());
        NetworkError bare = new NetworkError(3, 500, "Server Error", "{\"error\":\"internal_error\"}");
        assertEquals(new NetworkError(NetworkError.ERROR_INTERNAL_SERVER_ERROR).getMessage(), bare.getMessage());

        // An error code with no mapping gives ERROR_UNREGISTERED_TYPE and uses the raw payload as
        // its message.
        String payload = "{\"error\":\"no_such_code\"}";
        NetworkError unknown = new NetworkError(3, 400, "Bad Request", payload);
        assertEquals(NetworkError.ERROR_UNREGISTERED_TYPE, unknown.getType());
        assertEquals(payload, unknown.getMessage());
        assertEquals(payload, unknown.getHTTPPayload());

        // A 401 whose reason phrase is user_blocked gives ERROR_USER_BLOCKED, although the body
        // names invalid_phone.
        assertEquals(NetworkError.ERROR_USER_BLOCKED, new NetworkError(3, 401, "user_blocked", "{\"error\":\"invalid_phone\"}").getType());

        // A body that is not JSON, or no body at all, keeps the type passed in, here
        // IS_ERROR_SERVER_NOT_AVAILABLE, with its resource text.
        NetworkError notJson = new NetworkError(NetworkError.IS_ERROR_SERVER_NOT_AVAILABLE, 502, "Bad Gateway", "<html>");
        assertEquals(NetworkError.IS_ERROR_SERVER_NOT_AVAILABLE, notJson.getType());
        assertEquals(app.getString(R.string.ckey_net_error_server_unavailable), notJson.getMessage());
        assertEquals(NetworkError.IS_ERROR_SERVER_NOT_AVAILABLE, new NetworkError(NetworkError.IS_ERROR_SERVER_NOT_AVAILABLE, 500, "Server Error", null).getType());
    }
}
