package ru.cytatix.ckey.sdk.v1.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.cytatix.ckey.sdk.v1.CKey;
import ru.cytatix.ckey.sdk.v1.R;

/**
 * Содержит данные ошибки при обращении к удаленному серверу.
 */
public class NetworkError implements Serializable {
    /**
     * Операция успешно завершена, ошибок нет.
     */
    public static final int IS_ERROR_OK = 0;

    /**
     * Ошибка при подключении к Интернету.
     */
    public static final int IS_ERROR_NO_CONNECTION = 1;

    /**
     * Адрес сервера в настоящий момент не отвечает.
     */
    public static final int IS_ERROR_SERVER_NOT_AVAILABLE = 2;

    /**
     * Общая ошибка обработки запроса к cryptcloud.
     */
    public static final int IS_ERROR_GENERAL = 3;

    /**
     * В протоколе TLS указанный URL не найден.
     */
    public static final int IS_ERROR_URL_NOT_FOUND = 4;

    /**
     * Пользователь не подключен к службе Clouds или заблокирован.
     * Неизвестный криптоаккаунт.
     * Неверный пароль.
     * Пароль ещё не установлен.
     */
    public static final int IS_ERROR_USER_NOT_READY_TO_SIGN = 5;

    /**
     * Существующий отпечаток устройства
     */
    public static final int IS_ERROR_FINGERPRINT_ALREADY_SET = 6;

    /**
     * Запрашиваемая операция не поддерживается. HTTP код: 501
     */
    public static final int ERROR_OPERATION_NOT_SUPPORTED = 7;

    /**
     * Ожидается подтверждение от пользователя. Сервер отправил на зарегистрированное устройство пользователя Crypt push уведомление. Ошибка HTTP 200.
     */
    public static final int ERROR_AWAITING_USER_CONFIRMATION = 8;

    /**
     * Пользователь отклонил исходящее уведомление. Ошибка HTTP 200.
     */
    public static final int ERROR_ACTION_REJECTED_BY_USER = 9;

    /**
     * Отпечаток устройства присутствует в списке обнаруженных устройств. Самостоятельная регистрация на сервере запрещена. HTTP код: 405
     */
    public static final int ERROR_SELFREGISTRATION_FORBIDDEN = 10;

    /**
     * Устройство находится в неизвестном или неподходящем статусе. HTTP код: 403
     */
    public static final int ERROR_UNSUSPECTED_STATUS = 11;

    /**
     * Не удалось распарсить ответ сервера. Ошибка HTTP 200.
     */
    public static final int ERROR_CANNOT_PARSE_RESPONSE = 12;

    /**
     * Ошибочный документ. HTTP код: 400
     */
    public static final int ERROR_INVALID_DOCUMENT = 13;

    /**
     * Идентификатор ключа не найден в БД. HTTP код: 401
     */
    public static final int ERROR_USER_NOT_FOUND = 14;

    /**
     * Учетная запись заблокирована. HTTP код: 401
     */
    public static final int ERROR_USER_BLOCKED = 15;

    /**
     * Доступ к API разрешен через MobileQR. HTTP код: 401
     */
    public static final int ERROR_INVALID_AUTHENTICATION_SCHEME = 16;

    /**
     * Ключ просрочен или срок действия ещё не начался.
     */
    public static final int ERROR_KEY_EXPIRED_OR_NOT_YET_VALID = 17;

    /**
     * Устройство заблокировано. HTTP код: 401
     */
    public static final int ERROR_DEVICE_BLOCKED = 18;

    /**
     * Неверная ЭП в заголовке Authorization.
     */
    public static final int ERROR_INVALID_HMAC = 19;

    /**
     * Попытка повторного использования nonce. HTTP код: 401
     */
    public static final int ERROR_ASSERTION_REPLAY = 20;

    /**
     * Для этого лицензирования отключено кинитирование. HTTP код: 401
     */
    public static final int ERROR_INVALID_LICENSE = 21;

    /**
     * Передан неверный grant_type. HTTP код: 401
     */
    public static final int ERROR_INVALID_GRANT = 22;

    /**
     * Неизвестный алгоритм для инициализации. Ошибка HTTP 401.
     */
    public static final int ERROR_INVALID_KINIT = 23;

    /**
     * Ключ уже подтвержден. HTTP код: 400
     */
    public static final int ERROR_KEY_ALREADY_CONFIRMED = 24;

    /**
     * Невалидные/неизвестные входные параметры. HTTP код: 400
     */
    public static final int ERROR_INVALID_INPUT = 25;

    /**
     * Неизвестный тип идентификатора. HTTP код: 400
     */
    public static final int ERROR_INVALID_IDENTIFIER = 26;

    /**
     * Вызов открепления для ключа, который подтвержден. HTTP код: 400
     */
    public static final int ERROR_WRONG_OPERATION = 27;

    /**
     * Передан невалидный логин. HTTP код: 400
     */
    public static final int ERROR_INVALID_LOGIN = 28;

    /**
     * Переданный логин не уникален (пользователь с таким логином уже существует). HTTP код: 400
     */
    public static final int ERROR_NOT_UNIQUE_LOGIN = 29;

    /**
     * Передан невалидный номер телефона. HTTP код: 400
     */
    public static final int ERROR_INVALID_PHONE = 30;

    /**
     * Переданный номер телефона не уникален (пользователь с таким телефоном уже существует). HTTP код: 400
     */
    public static final int ERROR_NOT_UNIQUE_PHONE = 31;

    /**
     * Передан невалидный email. HTTP код: 400
     */
    public static final int ERROR_INVALID_EMAIL = 32;

    /**
     * Переданный email не уникален (пользователь с таким email уже существует). HTTP код: 400
     */
    public static final int ERROR_NOT_UNIQUE_EMAIL = 33;

    /**
     * Передан невалидный отпечаток устройства. HTTP код: 400
     */
    public static final int ERROR_INVALID_DEVICE_FINGERPRINT = 34;

    /**
     * Переданный отпечаток устройства не уникален (для такого отпечатка уже существует ключ). HTTP код: 400
     */
    public static final int ERROR_NOT_UNIQUE_DEVICE_FINGERPRINT = 35;

    /**
     * Невалидные параметры устройства. При попытке привязки ключа удаленной подписи к уже существующему криптоаккаунту,
     * в случае, если политика внутренних ключей присвоена и устройство не соответствует требуемой версии или не поддерживается,
     * либо, если для пользователя установлено ограничение выпуска только аппаратных ключей и устройство не поддерживает генерацию аппаратных ключей.
     * HTTP код: 400
     */
    public static final int ERROR_INVALID_DEVICE_PARAMS = 36;

    /**
     * Неверный внутренний идентификатор USER или DEVICEID. HTTP код: 400
     */
    public static final int ERROR_INVALID_KEY_ID = 37;

    /**
     * Ключ не найден. HTTP код: 404
     */
    public static final int ERROR_KEY_NOT_FOUND = 38;

    /**
     * Передан уже существующий отпечаток устройства (для указанного пользователя). HTTP код: 400
     */
    public static final int ERROR_EXISTING_DEVICE_FINGERPRINT = 39;

    /**
     * В запросе был предоставлен только сгенерированный Алисой идентификатор. При этом один из запрашиваемых в запросе ключей Алисы не найден на сервере
     */
    public static final int ERROR_GENERATED_ALIAS_ONLY = 40;

    /**
     * Операция просрочена. HTTP код: 400
     */
    public static final int ERROR_OPERATION_EXPIRED = 41;

    /**
     * Internal server error. Внутренняя ошибка сервера. HTTP код: 500
     */
    public static final int ERROR_INTERNAL_SERVER_ERROR = 42;

    /**
     * Invalid PIN. Неверный PIN-код устройства.
     */
    public static final int ERROR_INVALID_PIN = 43;

    /**
     * Device temporarily locked. Устройство временно заблокировано.
     */
    public static final int ERROR_DEVICE_TEMPORARILY_LOCKED = 44;

    /**
     * SSK failed.
     */
    public static final int ERROR_SSK_FAILED = 45;

    /**
     * Невозможно создать соединение
     */
    public static final int ERROR_BUILDING_CONNECTION = 101;

    /**
     * Исчерпана отведённое время для завершения операции запроса
     */
    public static final int ERROR_REACHED_TIMEOUT = 102;

    /**
     * Не удалось выполнить рукопожатие с сервером (TLS StandardConstraints invalid: Extended key usage does not permit use for TLS server authentication)
     */
    public static final int ERROR_SSL_HANDSHAKE_FAILED = 103;

    /**
     * Проблема с SSL или TLS
     */
    public static final int ERROR_SSL_CONNECTION_PROBLEM = 104;

    /**
     * Не удалось прочитать данные, полученные от сервера
     */
    public static final int ERROR_FAILED_TO_READ_INPUT_STREAM = 105;

    /**
     * Такого тип JSON-объекта не существует в реестре
     */
    public static final int ERROR_UNREGISTERED_TYPE = 106;

    /**
     * Не удаётся вычислить хэш-код
     */
    public static final int ERROR_FAILED_TO_GET_HMAC = 107;

    /**
     * Не удаётся сохранить файл
     */
    public static final int ERROR_FAILED_TO_SAVE_FILE = 108;

    /**
     * Выполнение задачи прервано
     */
    public static final int ERROR_TASK_INTERRUPTED = 109;

    /**
     * Не удалось быстро подписать один или более документов
     */
    public static final int ERROR_FAILED_TO_SIGN_ONE_OR_MORE_DOCUMENTS = 110;

    /**
     * Странная операция в отправленном на устройство сообщении
     */
    public static final int ERROR_WEIRD_OPERATION = 111;

    /**
     * По указанному при регистрации ключа и сертификата идентификатору USER не удалось найти пользователя в Cryptсloud.
     */
    public static final int ERROR_REQUESTED_USER_NOT_FOUND = 112;

    /**
     * Объект CKey не был инициализирован.
     */
    public static final int ERROR_NOT_INITIALIZATED = 113;

    /**
     * Код ошибки: {@link #IS_ERROR_OK} и прочие
     */
    private final int type;

    /**
     * HTTP код
     */
    private final int httpCode;

    /**
     * Текстовое описание ошибки
     */
    @NonNull
    private final String message;

    /**
     * Ответ удаленного сервера в виде строки
     */
    @Nullable
    private final String httpPayload;

    /**
     * Resolves the localized text once, at construction, so a serialized instance keeps the text
     * in the language active when it was built. httpCode is 0 and httpPayload is null on this
     * path.
     */
    public NetworkError(int type) {
        this.type = type;
        this.httpCode = 0;
        this.httpPayload = null;
        // Without an initialized CKey or its context no string resources can be read, so the
        // message is left empty instead of failing.
        Context context = CKey.getInstance() == null ? null : CKey.getInstance().getContext();
        if (context != null) {
            switch (type) {
                case NetworkError.IS_ERROR_OK:
                    message = context.getString(R.string.ckey_net_error_ok);
                    break;
                case NetworkError.IS_ERROR_NO_CONNECTION:
                    message = context.getString(R.string.ckey_net_error_no_internet);
                    break;
                case NetworkError.IS_ERROR_SERVER_NOT_AVAILABLE:
                    message = context.getString(R.string.ckey_net_error_server_unavailable);
                    break;
                case NetworkError.IS_ERROR_GENERAL:
                    message = context.getString(R.string.ckey_net_error_general);
                    break;
                case NetworkError.IS_ERROR_URL_NOT_FOUND:
                    message = context.getString(R.string.ckey_net_error_url_not_found);
                    break;
                case NetworkError.IS_ERROR_USER_NOT_READY_TO_SIGN:
                    message = context.getString(R.string.ckey_net_error_password_required);
                    break;
                // Shares its text with ERROR_EXISTING_DEVICE_FINGERPRINT, so both types look the
                // same to the user.
                case NetworkError.IS_ERROR_FINGERPRINT_ALREADY_SET:
                    message = context.getString(R.string.ckey_net_error_bad_request_existing_device_fingerprint);
                    break;

                case NetworkError.ERROR_OPERATION_NOT_SUPPORTED:
                    message = context.getString(R.string.ckey_net_error_operation_not_supported);
                    break;
                case NetworkError.ERROR_AWAITING_USER_CONFIRMATION:
                    message = context.getString(R.string.ckey_net_error_awaiting_confirmation);
                    break;
                case NetworkError.ERROR_ACTION_REJECTED_BY_USER:
                    message = context.getString(R.string.ckey_net_error_action_rejected);
                    break;
                case NetworkError.ERROR_SELFREGISTRATION_FORBIDDEN:
                    message = context.getString(R.string.ckey_net_error_self_registration_forbidden);
                    break;
                case NetworkError.ERROR_UNSUSPECTED_STATUS:
                    message = context.getString(R.string.ckey_net_error_wrong_device_status);
                    break;
                case NetworkError.ERROR_CANNOT_PARSE_RESPONSE:
                    message = context.getString(R.string.ckey_net_error_cannot_parse_response);
                    break;
                case NetworkError.ERROR_INVALID_DOCUMENT:
                    message = context.getString(R.string.ckey_net_error_invalid_document);
                    break;
                case NetworkError.ERROR_USER_NOT_FOUND:
                    message = context.getString(R.string.ckey_net_error_auth_kid_not_found);
                    break;
                case NetworkError.ERROR_USER_BLOCKED:
                    message = context.getString(R.string.ckey_net_error_auth_user_blocked);
                    break;
                case NetworkError.ERROR_INVALID_AUTHENTICATION_SCHEME:
                    message = context.getString(R.string.ckey_net_error_auth_via_mobile_app_not_assigned);
                    break;
                case NetworkError.ERROR_KEY_EXPIRED_OR_NOT_YET_VALID:
                    message = context.getString(R.string.ckey_net_error_auth_key_expired_or_not_yet_valid);
                    break;
                case NetworkError.ERROR_DEVICE_BLOCKED:
                    message = context.getString(R.string.ckey_net_error_auth_device_blocked);
                    break;
                case NetworkError.ERROR_INVALID_HMAC:
                    message = context.getString(R.string.ckey_net_error_auth_invalid_hmac);
                    break;
                case NetworkError.ERROR_ASSERTION_REPLAY:
                    message = context.getString(R.string.ckey_net_error_auth_repeated_nonce);
                    break;
                case NetworkError.ERROR_INVALID_LICENSE:
                    message = context.getString(R.string.ckey_net_error_auth_invalid_license);
                    break;
                case NetworkError.ERROR_INVALID_GRANT:
                    message = context.getString(R.string.ckey_net_error_auth_invalid_grant);
                    break;
                case NetworkError.ERROR_INVALID_KINIT:
                    message = context.getString(R.string.ckey_net_error_auth_invalid_kinit);
                    break;
                case NetworkError.ERROR_KEY_ALREADY_CONFIRMED:
                    message = context.getString(R.string.ckey_net_error_bad_request_already_confirmed);
                    break;
                case NetworkError.ERROR_INVALID_INPUT:
                    message = context.getString(R.string.ckey_net_error_bad_request_invalid_input);
                    break;
                case NetworkError.ERROR_INVALID_IDENTIFIER:
                    message = context.getString(R.string.ckey_net_error_bad_request_invalid_identifier);
                    break;
                case NetworkError.ERROR_WRONG_OPERATION:
                    message = context.getString(R.string.ckey_net_error_bad_request_wrong_operation);
                    break;

                case NetworkError.ERROR_INVALID_LOGIN:
                    message = context.getString(R.string.ckey_net_error_bad_request_invalid_login);
                    break;
                case NetworkError.ERROR_NOT_UNIQUE_LOGIN:
                    message = context.getString(R.string.ckey_net_error_bad_request_not_unique_login);
                    break;
                case NetworkError.ERROR_INVALID_PHONE:
                    message = context.getString(R.string.ckey_net_error_bad_request_invalid_phone);
                    break;
                case NetworkError.ERROR_NOT_UNIQUE_PHONE:
                    message = context.getString(R.string.ckey_net_error_bad_request_not_qnique_phone);
                    break;
                case NetworkError.ERROR_INVALID_EMAIL:
                    message = context.getString(R.string.ckey_net_error_bad_request_invalid_email);
                    break;
                case NetworkError.ERROR_NOT_UNIQUE_EMAIL:
                    message = context.getString(R.string.ckey_net_error_bad_request_not_unique_email);
                    break;

                case NetworkError.ERROR_INVALID_DEVICE_FINGERPRINT:
                    message = context.getString(R.string.ckey_net_error_bad_request_invalid_device_fingerprint);
                    break;
                case NetworkError.ERROR_NOT_UNIQUE_DEVICE_FINGERPRINT:
                    message = context.getString(R.string.ckey_net_error_bad_request_not_unique_device_fingerprint);
                    break;
                case NetworkError.ERROR_INVALID_DEVICE_PARAMS:
                    message = context.getString(R.string.ckey_net_error_bad_request_invalid_device_params);
                    break;

                case NetworkError.ERROR_INVALID_KEY_ID:
                    message = context.getString(R.string.ckey_net_error_bad_request_invalid_key_id);
                    break;
                case NetworkError.ERROR_KEY_NOT_FOUND:
                    message = context.getString(R.string.ckey_net_error_bad_request_key_not_found);
                    break;
                // Same string as IS_ERROR_FINGERPRINT_ALREADY_SET.
                case NetworkError.ERROR_EXISTING_DEVICE_FINGERPRINT:
                    message = context.getString(R.string.ckey_net_error_bad_request_existing_device_fingerprint);
                    break;
                case NetworkError.ERROR_GENERATED_ALIAS_ONLY:
                    message = context.getString(R.string.ckey_net_error_bad_request_generated_alias_only);
                    break;
                case NetworkError.ERROR_OPERATION_EXPIRED:
                    message = context.getString(R.string.ckey_net_error_bad_request_operation_expired);
                    break;
                case NetworkError.ERROR_INTERNAL_SERVER_ERROR:
                    message = context.getString(R.string.ckey_net_error_internal_server_error);
                    break;
                case NetworkError.ERROR_INVALID_PIN:
                    message = context.getString(R.string.ckey_net_error_invalid_pin);
                    break;
                case NetworkError.ERROR_DEVICE_TEMPORARILY_LOCKED:
                    message = context.getString(R.string.ckey_net_error_device_temporarily_locked);
                    break;
                // A failure to build the connection is reported with the TLS-not-ready text.
                case NetworkError.ERROR_BUILDING_CONNECTION:
                    message = context.getString(R.string.ckey_net_error_tls_not_ready);
                    break;
                case NetworkError.ERROR_REACHED_TIMEOUT:
                    message = context.getString(R.string.ckey_net_error_timeout);
                    break;
                case NetworkError.ERROR_SSL_HANDSHAKE_FAILED:
                    message = context.getString(R.string.ckey_net_error_handshake_failed);
                    break;
                case NetworkError.ERROR_SSL_CONNECTION_PROBLEM:
                    message = context.getString(R.string.ckey_net_error_ssl_exception);
                    break;
                case NetworkError.ERROR_FAILED_TO_READ_INPUT_STREAM:
                    message = context.getString(R.string.ckey_net_error_failed_to_read_input_stream);
                    break;
                case NetworkError.ERROR_FAILED_TO_GET_HMAC:
                    message = context.getString(R.string.ckey_net_error_failed_to_calculate_hmac);
                    break;
                case NetworkError.ERROR_FAILED_TO_SAVE_FILE:
                    message = context.getString(R.string.ckey_net_error_failed_to_save_file);
                    break;
                case NetworkError.ERROR_TASK_INTERRUPTED:
                    message = context.getString(R.string.ckey_net_error_task_interrupted);
                    break;
                case NetworkError.ERROR_FAILED_TO_SIGN_ONE_OR_MORE_DOCUMENTS:
                    message = context.getString(R.string.ckey_net_error_failed_to_sign_one_or_more_documents);
                    break;
                case NetworkError.ERROR_WEIRD_OPERATION:
                    message = context.getString(R.string.ckey_net_error_weird_operation);
                    break;
                case NetworkError.ERROR_REQUESTED_USER_NOT_FOUND:
                    message = context.getString(R.string.ckey_net_error_requested_user_not_found);
                    break;
                case NetworkError.ERROR_NOT_INITIALIZATED:
                    message = context.getString(R.string.ckey_internal_error_not_initialized);
                    break;
                // Any code without a case here gets an empty message. This includes
                // ERROR_SSK_FAILED, ERROR_UNREGISTERED_TYPE and any value outside the declared
                // constants.
                default:
                    //unsupported case
                    message = "";
            }
        } else {
            message = "";
        }
    }

    /**
     * Конструктор ошибки
     */
    public NetworkError(int type, @NonNull String message) {
        this.type = type;
        this.httpCode = 0;
        this.httpPayload = null;
        this.message = message;
    }

    /**
     * Конструктор ошибки. Тип {@code defaultType} сохраняется, если ответ сервера не удалось разобрать.
     */
    public NetworkError(int defaultType, int httpCode, String httpReason, @Nullable String httpPayload) {
        this.httpCode = httpCode;
        this.httpPayload = httpPayload;
        String desc = null;
        // Stays defaultType when the payload is null, not valid JSON or has no "error" key. In that case
        // the JSONException is thrown before any case can assign a type.
        int errorType = defaultType;
        // Stays null for 401 responses. The cases that read errorDescription then yield an empty
        // description and fall back to the resource text.
        JSONObject root = null;
        try {
            // A 401 carries its error code in the HTTP reason phrase. Every other status reads the
            // "error" field of the JSON body. For example, status 400 with body
            // {"error":"invalid_phone"} gives ERROR_INVALID_PHONE, while status 401 with reason
            // "user_blocked" gives ERROR_USER_BLOCKED whatever the body holds.
            String errorCode = (httpCode == 401) ? httpReason : (root = new JSONObject(httpPayload == null ? "" : httpPayload)).getString("error");
            switch (errorCode) {
                case "requested_user_not_found":
                    errorType = ERROR_REQUESTED_USER_NOT_FOUND;
                    break;
                case "user_not_found":
                    errorType = ERROR_USER_NOT_FOUND;
                    break;
                case "user_blocked":
                    errorType = ERROR_USER_BLOCKED;
                    break;
                case "invalid_authentication_scheme":
                    errorType = ERROR_INVALID_AUTHENTICATION_SCHEME;
                    break;
                case "key_expired_or_not_yet_valid":
                    errorType = ERROR_KEY_EXPIRED_OR_NOT_YET_VALID;
                    break;
                case "device_blocked":
                    errorType = ERROR_DEVICE_BLOCKED;
                    break;
                case "invalid_hmac":
                    errorType = ERROR_INVALID_HMAC;
                    break;
                case "assertion_replay":
                    errorType = ERROR_ASSERTION_REPLAY;
                    break;
                case "invalid_license":
                    errorType = ERROR_INVALID_LICENSE;
                    break;
                case "invalid_grant":
                    errorType = ERROR_INVALID_GRANT;
                    break;
                case "invalid_kinit":
                    errorType = ERROR_INVALID_KINIT;
                    break;
                case "key_already_confirmed":
                    errorType = ERROR_KEY_ALREADY_CONFIRMED;
                    break;
                case "invalid_input":
                    errorType = ERROR_INVALID_INPUT;
                    break;
                case "invalid_identifier":
                    errorType = ERROR_INVALID_IDENTIFIER;
                    break;
                case "wrong_operation":
                    errorType = ERROR_WRONG_OPERATION;
                    break;
                case "invalid_login":
                    errorType = ERROR_INVALID_LOGIN;
                    break;
                case "not_unique_login":
                    errorType = ERROR_NOT_UNIQUE_LOGIN;
                    break;
                case "invalid_phone":
                    errorType = ERROR_INVALID_PHONE;
                    break;
                case "not_unique_phone":
                    errorType = ERROR_NOT_UNIQUE_PHONE;
                    break;
                case "invalid_email":
                    errorType = ERROR_INVALID_EMAIL;
                    break;
                case "not_unique_email":
                    errorType = ERROR_NOT_UNIQUE_EMAIL;
                    break;
                case "invalid_device_fingerprint":
                    errorType = ERROR_INVALID_DEVICE_FINGERPRINT;
                    break;
                case "not_unique_device_fingerprint":
                    errorType = ERROR_NOT_UNIQUE_DEVICE_FINGERPRINT;
                    break;
                case "invalid_device_params":
                    errorType = ERROR_INVALID_DEVICE_PARAMS;
                    break;
                case "key_not_found":
                    errorType = ERROR_KEY_NOT_FOUND;
                    break;
                case "existing_device_fingerprint":
                    errorType = ERROR_EXISTING_DEVICE_FINGERPRINT;
                    break;
                case "generated_alias_only":
                    errorType = ERROR_GENERATED_ALIAS_ONLY;
                    break;
                case "operation_expired":
                    errorType = ERROR_OPERATION_EXPIRED;
                    break;
                // Reported with the same type, and therefore the same text, as operation_expired.
                case "transaction_already_processed":
                    errorType = ERROR_OPERATION_EXPIRED;
                    break;
                case "invalid_pin":
                    errorType = ERROR_INVALID_PIN;
                    break;
                case "internal_error":
                    errorType = ERROR_INTERNAL_SERVER_ERROR;
                    // The description is optional for this code. A missing key, a JSON null or a
                    // 401 without a parsed body gives an empty string, and the localized text is
                    // used instead.
                    desc = root != null && root.has("errorDescription") && !root.isNull("errorDescription")
                            ? root.getString("errorDescription") : "";
                    break;
                case "invalid_cert_id":
                    errorType = IS_ERROR_GENERAL;
                    // getString throws when errorDescription is absent. errorType is assigned
                    // first, so the catch still keeps IS_ERROR_GENERAL and the message comes from
                    // resources.
                    desc = root == null ? "" : root.getString("errorDescription");
                    break;
                default:
                    // This also applies to 401, where the code came from the reason phrase but the
                    // body still becomes the message. An empty or null body falls back to the
                    // resource lookup, which has no text for this type, so the message ends up
                    // empty.
                    errorType = ERROR_UNREGISTERED_TYPE;
                    // unknown error code: the raw server response becomes the message
                    desc = httpPayload;
            }
        } catch (JSONException e) {
            // Parse failures are only logged. The object is still built with whatever type was set
            // before the exception, at the least defaultType.
            e.printStackTrace();
        }
        this.type = errorType;
        // A non-empty description from the server takes priority over the localized text for the
        // type.
        if (desc != null && !desc.isEmpty()) {
            message = desc;
        } else {
            // A temporary instance is built only to reuse the resource lookup. It needs an
            // initialized CKey with a context; otherwise the message is empty.
            message = new NetworkError(errorType).message;
        }
    }

    /**
     * {@link #type} <br/>
     * Значение {@link #IS_ERROR_OK} означает, что ошибок нет
     *
     * @return Тип ошибки
     */
    public int getType() {
        return type;
    }

    /**
     * {@link #httpCode } <br/>
     *
     * @return HTTP код
     */
    public int getHTTPCode() {
        // 0 for errors created without an HTTP response.
        return httpCode;
    }

    /**
     * {@link #message}
     *
     * @return Текстовое описание ошибки
     */
    @NonNull
    public String getMessage() {
        return message;
    }

    /**
     * {@link #httpPayload}<br/>
     * Ответ удаленного сервера в виде строки
     *
     * @return HTTP payload
     */
    @Nullable
    public String getHTTPPayload() {
        // Always null unless this object was built from a server response, and it may also be null
        // in that case.
        return httpPayload;
    }

    @NonNull
    @Override
    public String toString() {
        // Leaves out httpCode and the payload, so log output shows only the type and the text.
        return "NetworkError{" +
                "type=" + type +
                ", message='" + message + '\'' +
                '}';
    }
}
