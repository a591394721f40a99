/*
 * Holds an SDK error as an immutable set of three values: an error type, a native error code and a
 * readable message. The message is worked out once, at construction, from Android string
 * resources. Each constructor picks the message its own way: from the ERROR_* type constant, from
 * a numeric native error code, from a string the caller supplies, or from a file path. Resource
 * lookups need a Context, which comes from the caller or from the CKey singleton. When no Context
 * is available, a fixed text or an empty string is stored instead, and the getters and toString
 * only read what was stored.
 */
package ru.cytatix.ckey.sdk.v1.utils;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;

import ru.cytatix.ckey.sdk.v1.CKey;
import ru.cytatix.ckey.sdk.v1.R;

/**
 * All three fields are final and every constructor sets each of them, so an Error cannot change
 * after it is built.
 */
public class Error {
    /**
     * Every constructor path assigns this exactly once, and the final modifier makes the compiler
     * check that for every switch branch, default included.
     */
    private final String message;
    /**
     * Holds an ERROR_* constant by convention, but no constructor checks the value, so an unlisted
     * number such as 26 is stored unchanged.
     */
    private final int errorType;
    /**
     * Only the (errorType, nativeErrorCode) constructor sets a real value here; every other
     * constructor leaves it at 0.
     */
    private final int nativeErrorCode;

    /* error types */
    public static final int
            ERROR_OK = 0,
            ERROR_GENERAL = 1,
            ERROR_ACTIVATION_CODE_EMPTY = 2,
            ERROR_NAME_EMPTY = 3,
            ERROR_PASS_EMPTY = 4,
            ERROR_PASS_INCORRECT = 5,
            ERROR_STORAGE_OPERATION_FAILED = 6,
            ERROR_NAME_EXISTS = 7,
            ERROR_MAX_RECORDS_COUNT_EXCEEDED = 8,
            ERROR_USER_NOT_FOUND = 9,
            ERROR_ACTIVATION_CODE_INCORRECT = 10,
            ERROR_HARDWARE_DECRYPTION = 11,
            ERROR_PASS_POLICY_MISMATCH = 12,
            ERROR_USER_NOT_READY_TO_SIGN = 13,
            ERROR_KEYFLAGS_CORRUPTED = 14,
            ERROR_ALREADY_ACTIVATED = 15,
            ERROR_ACTIVITY_WAS_CLOSED = 16,
            ERROR_PASSWORD_ALREADY_SUBMITTED = 17,
            ERROR_QR_TYPE_INVALID = 18,
            ERROR_KEY_STATUS_INVALID = 19,
            ERROR_QR_DOES_NOT_MATCH_USER = 20,
            ERROR_USER_CANCELED = 21,
            ERROR_NO_ROOT_CERT_FOUND = 22,
            ERROR_MISSING_DEVICE_TOKEN = 23,
            ERROR_NO_CONTEXT_PASSED = 24,
            ERROR_CRYPTOGRAPHY_UTILS_UNINITIALIZED = 25,
            ERROR_APP_IS_BLOCKED = 27,
            ERROR_CKEY_ALREADY_INITIALIZED = 28,
            ERROR_DEVICE_STATUS_INCORRECT = 29,
            ERROR_DEVICE_NOT_FOUND = 30,
            ERROR_FORGOT_PASSWORD = 31,
            ERROR_VERIFICATION_DECLINED = 32,
            ERROR_ALIEN_QR_CODE_SCANNED = 33,
            ERROR_BAD_ARGUMENTS = 34,
            ERROR_KEY_PAIR_DOES_NOT_EXIST = 35,
            ERROR_UI_INITIALIZATION_FAILED = 36,
            ERROR_NATIVE_FUNCTION_FAILED = 37,
            ERROR_HARDWARE_ENCRYPTION = 38,
            ERROR_NATIVE_LIBRARIES_NOT_LOADED = 39,
            ERROR_REGISTRATION_INTERRUPTED = 40,
            ERROR_UI_CUSTOM_LAYOUT_INCORRECT = 41,
            ERROR_UI_CUSTOM_VIEW_NOT_FOUND = 42,
            ERROR_CRYPTOGRAPHY_OPERATION_FAILED = 43,
            ERROR_BACKUP_CORRUPTED = 44,
            ERROR_BACKUP_INCOMPLETE = 45,
            ERROR_FILE_ACCESS = 46,
            ERROR_KEYS_NOT_EXPORTABLE = 47,
            ERROR_PERMISSION_NOT_GRANTED = 48,
            ERROR_LIST_CERTIFICATES_WITH_DEVICE = 49,
            ERROR_CANNOT_OPEN_NFC_SETTINGS = 50,
            ERROR_PUK_NOT_SET = 51,
            ERROR_NOT_SUPPORTED = 52,
            ERROR_NOT_INITIALIZATED = 53,
            ERROR_CERTIFICATE_NOT_INSTALLED = 54,
            ERROR_CERTIFICATE_NOT_ACCESSIBLE_ON_THIS_DEVICE = 55,
            ERROR_UNSUPPORTED_KEY_TYPE = 56;

    /**
     * Builds the message from the type alone, with no Context supplied by the caller.
     */
    public Error(final int errorType) {
        // Passing a null Context makes the two-argument constructor fall back to the Context of
        // the CKey singleton.
        this(null, errorType);
    }

    /**
     * Maps errorType to a localized resource string; the lint suppression turns off Android's
     * check that format arguments match a resource's placeholders, since two branches below pass
     * arguments.
     */
    @SuppressLint("StringFormatMatches")
    public Error(final Context maybeContext, final int errorType) {
        this.errorType = errorType;
        nativeErrorCode = 0;

        // The caller's Context wins when given; otherwise the CKey singleton is asked.
        // getInstance() is null-checked before getContext(), because calling getContext() on a
        // missing singleton would throw a NullPointerException, and ctx stays null in that case.
        final Context ctx;
        if (maybeContext == null) {
            ctx = CKey.getInstance() == null ? null : CKey.getInstance().getContext();
        }
        else {
            ctx = maybeContext;
        }

        // No resource can be read without a Context, so the else branch stores a fixed text
        // instead of a lookup.
        if (ctx != null) {
            // Each case reads exactly one string resource and ends in break, so the order of the
            // cases has no effect on the result.
            switch (errorType) {
                case ERROR_NO_CONTEXT_PASSED:
                    message = ctx.getString(R.string.ckey_internal_error_no_context_passed);
                    break;
                case ERROR_CKEY_ALREADY_INITIALIZED:
                    message = ctx.getString(R.string.ckey_internal_error_ckey_already_initialized);
                    break;
                case ERROR_FORGOT_PASSWORD:
                    message = ctx.getString(R.string.ckey_internal_error_forgot_password);
                    break;
                case ERROR_DEVICE_STATUS_INCORRECT:
                    message = ctx.getString(R.string.ckey_internal_error_device_status_invalid);
                    break;
                case ERROR_APP_IS_BLOCKED:
                    message = ctx.getString(R.string.ckey_internal_error_ckey_is_blocked);
                    break;
                case ERROR_CRYPTOGRAPHY_UTILS_UNINITIALIZED:
                    message = ctx.getString(R.string.ckey_internal_error_initializing_csp);
                    break;
                case ERROR_NO_ROOT_CERT_FOUND:
                    message = ctx.getString(R.string.ckey_internal_error_no_root_certificate_found);
                    break;
                case ERROR_OK:
                    message = ctx.getString(R.string.ckey_internal_error_ok);
                    break;
                case ERROR_GENERAL:
                    message = ctx.getString(R.string.ckey_internal_error_general);
                    break;
                case ERROR_ACTIVATION_CODE_EMPTY:
                    message = ctx.getString(R.string.ckey_internal_error_activation_code_empty);
                    break;
                case ERROR_ACTIVATION_CODE_INCORRECT:
                    message = ctx.getString(R.string.ckey_internal_error_wrong_activation_code);
                    break;
                case ERROR_MISSING_DEVICE_TOKEN:
                    message = ctx.getString(R.string.ckey_internal_error_missing_device_token);
                    break;
                case ERROR_NAME_EMPTY:
                    message = ctx.getString(R.string.ckey_internal_error_key_name_empty);
                    break;
                case ERROR_NAME_EXISTS:
                    message = ctx.getString(R.string.ckey_internal_error_key_name_exists);
                    break;
                case ERROR_PASS_EMPTY:
                    message = ctx.getString(R.string.ckey_internal_error_password_empty);
                    break;
                case ERROR_PASS_INCORRECT:
                    message = ctx.getString(R.string.ckey_dialog_internal_error_password_incorrect);
                    break;
                case ERROR_PASS_POLICY_MISMATCH:
                    message = ctx.getString(R.string.ckey_internal_error_password_policy_mismatch);
                    break;
                case ERROR_USER_NOT_READY_TO_SIGN:
                    message = ctx.getString(R.string.ckey_internal_error_password_required);
                    break;
                case ERROR_MAX_RECORDS_COUNT_EXCEEDED:
                    message = ctx.getString(R.string.ckey_internal_error_max_records_count_exceeded);
                    break;
                case ERROR_USER_NOT_FOUND:
                    message = ctx.getString(R.string.ckey_internal_error_user_not_found);
                    break;
                case ERROR_HARDWARE_DECRYPTION:
                    message = ctx.getString(R.string.ckey_internal_error_hardware_decryption);
                    break;
                case ERROR_STORAGE_OPERATION_FAILED:
                    message = ctx.getString(R.string.ckey_internal_error_storage_operation_failed);
                    break;
                case ERROR_KEYFLAGS_CORRUPTED:
                    message = ctx.getString(R.string.ckey_internal_error_key_flags_corrupted);
                    break;
                case ERROR_ALREADY_ACTIVATED:
                    message = ctx.getString(R.string.ckey_internal_error_key_already_activated);
                    break;
                case ERROR_ACTIVITY_WAS_CLOSED:
                    message = ctx.getString(R.string.ckey_internal_error_ui_closed);
                    break;
                case ERROR_PASSWORD_ALREADY_SUBMITTED:
                    message = ctx.getString(R.string.ckey_internal_error_password_already_submitted);
                    break;
                case ERROR_QR_TYPE_INVALID:
                    message = ctx.getString(R.string.ckey_internal_error_wrong_qr);
                    break;
                case ERROR_KEY_STATUS_INVALID:
                    message = ctx.getString(R.string.ckey_internal_error_key_status_invalid);
                    break;
                case ERROR_QR_DOES_NOT_MATCH_USER:
                    message = ctx.getString(R.string.ckey_internal_error_qr_mismatch);
                    break;
                case ERROR_USER_CANCELED:
                    message = ctx.getString(R.string.ckey_internal_error_cancelled);
                    break;
                case ERROR_BAD_ARGUMENTS:
                    message = ctx.getString(R.string.ckey_internal_error_method_misused);
                    break;
                case ERROR_DEVICE_NOT_FOUND:
                    message = ctx.getString(R.string.ckey_internal_error_device_not_found);
                    break;
                case ERROR_VERIFICATION_DECLINED:
                    message = ctx.getString(R.string.ckey_internal_error_verification_declined);
                    break;
                case ERROR_KEY_PAIR_DOES_NOT_EXIST:
                    message = ctx.getString(R.string.ckey_internal_error_key_pair_not_found);
                    break;
                case ERROR_UI_INITIALIZATION_FAILED:
                    message = ctx.getString(R.string.ckey_internal_error_ui_not_initialized);
                    break;
                case ERROR_NATIVE_FUNCTION_FAILED:
                    // No native code is known on this path, so the with_error_code template is
                    // formatted with 0; the (errorType, nativeErrorCode) constructor inserts the
                    // real code instead.
                    message = ctx.getString(R.string.ckey_internal_error_native_function_failed_with_error_code, 0);
                    break;
                case ERROR_HARDWARE_ENCRYPTION:
                    message = ctx.getString(R.string.ckey_internal_error_hardware_encryption);
                    break;
                case ERROR_ALIEN_QR_CODE_SCANNED:
                    message = ctx.getString(R.string.ckey_internal_error_alien_qr_code_scanned);
                    break;
                case ERROR_NATIVE_LIBRARIES_NOT_LOADED:
                    message = ctx.getString(R.string.ckey_internal_error_native_libraries_not_loaded);
                    break;
                case ERROR_REGISTRATION_INTERRUPTED:
                    message = ctx.getString(R.string.ckey_internal_error_registration_interrupted);
                    break;
                case ERROR_UI_CUSTOM_LAYOUT_INCORRECT:
                    message = ctx.getString(R.string.ckey_internal_error_custom_ui_incorrect);
                    break;
                case ERROR_UI_CUSTOM_VIEW_NOT_FOUND:
                    message = ctx.getString(R.string.ckey_internal_error_custom_ui_view_not_found);
                    break;
                case ERROR_BACKUP_CORRUPTED:
                    message = ctx.getString(R.string.ckey_internal_error_backup_corrupted);
                    break;
                case ERROR_CRYPTOGRAPHY_OPERATION_FAILED:
                    message = ctx.getString(R.string.ckey_internal_error_cryptography_operation_failed);
                    break;
                case ERROR_KEYS_NOT_EXPORTABLE:
                    message = ctx.getString(R.string.ckey_internal_error_keys_not_exportable);
                    break;
                case ERROR_BACKUP_INCOMPLETE:
                    message = ctx.getString(R.string.ckey_internal_error_backup_incomplete);
                    break;
                case ERROR_FILE_ACCESS:
                    // This constructor receives no File, so the path argument is the literal "?";
                    // Error(File) passes file.getPath() to the same template.
                    message = ctx.getString(R.string.ckey_internal_error_file_access, "?");
                    break;
                case ERROR_PERMISSION_NOT_GRANTED:
                    message = ctx.getString(R.string.ckey_internal_error_permission_not_granted);
                    break;
                case ERROR_LIST_CERTIFICATES_WITH_DEVICE:
                    message = ctx.getString(R.string.ckey_internal_error_list_certs_with_device);
                    break;
                case ERROR_CANNOT_OPEN_NFC_SETTINGS:
                    message = ctx.getString(R.string.ckey_internal_error_nfc_settings_unavailable);
                    break;
                case ERROR_PUK_NOT_SET:
                    message = ctx.getString(R.string.ckey_internal_error_puk_not_set);
                    break;
                case ERROR_NOT_SUPPORTED:
                    message = ctx.getString(R.string.ckey_internal_error_not_supported);
                    break;
                case ERROR_NOT_INITIALIZATED:
                    message = ctx.getString(R.string.ckey_internal_error_not_initialized);
                    break;
                case ERROR_CERTIFICATE_NOT_INSTALLED:
                    message = ctx.getString(R.string.ckey_internal_error_certificate_not_installed);
                    break;
                case ERROR_CERTIFICATE_NOT_ACCESSIBLE_ON_THIS_DEVICE:
                    message = ctx.getString(R.string.ckey_internal_error_certificate_not_accessible_on_this_device);
                    break;
                case ERROR_UNSUPPORTED_KEY_TYPE:
                    message = ctx.getString(R.string.ckey_internal_error_unsupported_key_type);
                    break;
                // Catches any value without a case, including 26, which no constant uses, and any
                // negative number.
                default:
                    message = "Unspecified error type";
                    break;
            }
        } else {
            // This text is a literal, not a localized resource; the native-code and File
            // constructors store an empty string in the same situation.
            message = "No context available";
        }
    }

    /**
     * The message depends only on nativeErrorCode; errorType is stored but has no effect on the
     * text.
     */
    @SuppressLint("StringFormatMatches")
    public Error(final int errorType, int nativeErrorCode) {
        this.errorType = errorType;
        this.nativeErrorCode = nativeErrorCode;

        // There is no Context parameter here, so only the CKey singleton can supply one.
        final Context ctx = CKey.getInstance() == null ? null : CKey.getInstance().getContext();
        if (ctx != null) {
            // Known codes get a named description: most wrap it in the with_error_description
            // template, three use a string of their own with no template, and any other code falls
            // to the numeric default.
            switch (nativeErrorCode) {
                case 0x57:
                    // The inner getString resolves the description first, and that text becomes
                    // the only format argument of the outer template.
                    message = ctx.getString(R.string.ckey_internal_error_native_function_failed_with_error_description, ctx.getString(R.string.ckey_native_error_invalid_parameter));
                    break;
                case 0xF0:
                    message = ctx.getString(R.string.ckey_internal_error_native_function_failed_with_error_description, ctx.getString(R.string.ckey_native_error_jni));
                    break;
                // Hex literals from 0x80000000 upward do not fit a positive int, so in Java they
                // are negative values; these cases match when the caller passes the same 32-bit
                // pattern, whether it is written in hex or as a negative decimal.
                case 0x80090005:
                    message = ctx.getString(R.string.ckey_internal_error_native_function_failed_with_error_description, ctx.getString(R.string.ckey_native_error_bad_data));
                    break;
                case 0x8009001D:
                    message = ctx.getString(R.string.ckey_internal_error_native_function_failed_with_error_description, ctx.getString(R.string.ckey_native_error_dll_failed));
                    break;
                case 0x8010002C:
                    message = ctx.getString(R.string.ckey_internal_error_native_function_failed_with_error_description, ctx.getString(R.string.ckey_native_error_no_certificate));
                    break;
                case 0x8010006B:
                    message = ctx.getString(R.string.ckey_internal_error_native_function_failed_with_error_description, ctx.getString(R.string.ckey_native_error_wrong_pin));
                    break;
                // This case and the next two store their description string directly, with no
                // native-failure template around it.
                case 0x80100069:
                    message = ctx.getString(R.string.ckey_native_error_removed_card);
                    break;
                case 0x8009001A:
                    message = ctx.getString(R.string.ckey_native_error_not_opened_container);
                    break;
                case 0x8010006E:
                    message = ctx.getString(R.string.ckey_native_error_user_cancelled);
                    break;
                case 0x8009000F:
                    message = ctx.getString(R.string.ckey_internal_error_native_function_failed_with_error_description, ctx.getString(R.string.ckey_native_error_container_exists));
                    break;
                case 0x80090016:
                    message = ctx.getString(R.string.ckey_internal_error_native_function_failed_with_error_description, ctx.getString(R.string.ckey_native_error_key_not_exists));
                    break;
                default:
                    // Unlisted codes are inserted as numbers into the with_error_code template;
                    // for example, 0x1234 is passed as the int 4660.
                    message = ctx.getString(R.string.ckey_internal_error_native_function_failed_with_error_code, nativeErrorCode);
            }
        } else {
            // Here the no-Context case yields an empty string, not "No context available", so
            // getMessage() returns "".
            message = "";
        }
    }

    /**
     * Stores the given text as it is, with no resource lookup and no call to CKey, so it does not
     * depend on the singleton existing.
     */
    public Error(final int errorType, final String message) {
        this.errorType = errorType;
        nativeErrorCode = 0;
        this.message = message;
    }

    /**
     * The type is always ERROR_FILE_ACCESS, and the file's path fills the same resource template
     * that Error(Context, int) fills with "?".
     */
    public Error(final File file) {
        final Context ctx = CKey.getInstance() == null ? null : CKey.getInstance().getContext();
        errorType = ERROR_FILE_ACCESS;
        nativeErrorCode = 0;
        // file.getPath() runs only when a Context exists, so file must be non-null in that case;
        // without a Context the file is never read and the message is empty.
        if (ctx == null) {
            message = "";
        } else {
            message = ctx.getString(R.string.ckey_internal_error_file_access, file.getPath());
        }
    }

    /**
     * Returns the value given at construction; the File constructor always sets ERROR_FILE_ACCESS.
     */
    public int getType() {
        return errorType;
    }

    /**
     * Returns 0 unless the native-code constructor was used, so a real native code of 0 cannot be
     * told apart from that default.
     */
    public int getNativeErrorCode() {
        return nativeErrorCode;
    }

    /**
     * Returns the text chosen at construction, which is an empty string when the native-code or
     * File constructor found no Context.
     */
    @NonNull
    public String getMessage() {
        return message;
    }

    @NonNull
    @Override
    public String toString() {
        // The output has the type and message but not nativeErrorCode; getNativeErrorCode()
        // returns that separately.
        return "Error{" +
                "type=" + errorType +
                ", message='" + message + '\'' +
                '}';
    }
}
