/*
 * Each server call is described by a path under /users/{userId}, an optional JSON body and a
 * parser, and is handed to request, which runs execute inside an AsyncTask. execute does the
 * blocking HTTP exchange and hands a 2xx body to the parser. It turns every other status and each
 * failure into a NetworkError carried by NetworkErrorException. deliver then posts either the
 * parsed value or that error through CallbackDispatcher, and drops it if the task was cancelled or
 * the callback is null. Binary answers such as document content and PDFs are written to new files
 * by saveFile, while binary request values are encoded by DataEncoder.
 */
package ru.cytatix.ckey.sdk.v1;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Consumer;

import javax.net.ssl.SSLException;

import ru.cytatix.ckey.sdk.v1.utils.AnyCallback;
import ru.cytatix.ckey.sdk.v1.utils.ApproveRequestNetworkCallback;
import ru.cytatix.ckey.sdk.v1.utils.CertificateNetworkCallback;
import ru.cytatix.ckey.sdk.v1.utils.CertificatesNetworkCallback;
import ru.cytatix.ckey.sdk.v1.utils.DeletePfxCallback;
import ru.cytatix.ckey.sdk.v1.utils.DocumentNetworkCallback;
import ru.cytatix.ckey.sdk.v1.utils.ExportPfxCallback;
import ru.cytatix.ckey.sdk.v1.utils.GetDocumentBinaryDataCallback;
import ru.cytatix.ckey.sdk.v1.utils.NetworkError;
import ru.cytatix.ckey.sdk.v1.utils.OperationsNetworkCallback;
import ru.cytatix.ckey.sdk.v1.utils.PDFNetworkCallback;
import ru.cytatix.ckey.sdk.v1.utils.PfxNetworkCallback;
import ru.cytatix.ckey.sdk.v1.utils.PolicyNetworkCallback;
import ru.cytatix.ckey.sdk.v1.utils.SignResultNetworkCallback;

/**
 * The SDK's client of its server: JSON over HTTP to {@code user.serverUrl}, binary values as
 * Base64. Each request runs as an {@link AsyncTask} handed to the callback's onTaskCreated first;
 * results and errors reach the callback on the main thread, and nothing does once the task is
 * cancelled.
 */
class KeyRequestSender {
    private static final String LOG_TAG = "KeyRequestSender";
    /**
     * Used for both connecting and reading, so each phase gives up after 30 s and is reported as
     * ERROR_REACHED_TIMEOUT.
     */
    private static final int TIMEOUT_MS = 30_000;
    /**
     * Response header with the page count of a PDF answer (for raw pages: the document's total).
     */
    static final String PAGE_COUNT_HEADER = "X-Page-Count";
    /**
     * saveFile creates this folder under the app cache when it is missing; this class only ever
     * adds files to it.
     */
    static final String DOCUMENTS_DIR = "ckey_documents";

    private static KeyRequestSender instance;

    private KeyRequestSender() {
    }

    /**
     * synchronized makes the lazy creation run once even when several threads ask first at the
     * same moment.
     */
    static synchronized KeyRequestSender getInstance() {
        if (instance == null) {
            instance = new KeyRequestSender();
        }
        return instance;
    }

    /**
     * The device setting that allows unlocking a card's PIN with the fingerprint.
     */
    boolean isFingerprintEnabled() {
        CKey cKey = CKey.getInstance();
        // Also false while the SDK has no CKey instance.
        return cKey != null && cKey.core.storage.isFingerprintEnabled();
    }

    //region certificates

    void listCertificates(@NonNull User user, @Nullable CertificatesNetworkCallback callback) {
        // The callback is nullable, yet these lambdas call it directly: deliver runs them only
        // after checking it is not null, so a null callback still sends the request and its result
        // is only logged.
        request(callback, user, "GET", userPath(user) + "/certificates", null, (c, data) -> {
            // Expects {"certificates": [...]}; a missing key makes getJSONArray throw
            // JSONException, which execute reports as ERROR_CANNOT_PARSE_RESPONSE.
            JSONArray array = json(data).getJSONArray("certificates");
            Certificate[] certificates = new Certificate[array.length()];
            for (int i = 0; i < array.length(); i++) {
                certificates[i] = Certificate.fromJson(array.getJSONObject(i));
            }
            return certificates;
        }, r -> callback.success(r), e -> callback.error(e));
    }

    void createCertificate(@NonNull User user, int caId, @NonNull String templateId, @NonNull Map<String, String> dn, boolean isClient, @Nullable CertificateNetworkCallback callback) {
        // The body supplier runs later, on the request thread inside execute, so a JSONException
        // while building it reaches callback.error instead of the caller.
        request(callback, user, "POST", userPath(user) + "/certificates", () -> new JSONObject()
                        .put("caId", caId)
                        .put("templateId", templateId)
                        .put("dn", new JSONObject(dn))
                        .put("isClient", isClient),
                (c, data) -> Certificate.fromJson(json(data)), r -> callback.success(r), e -> callback.error(e));
    }

    void sendSignedRequest(@NonNull User user, int caId, @NonNull String requestId, @Nullable String profileId, @NonNull byte[] signed, @Nullable CertificateNetworkCallback callback) {
        // requestId is percent-encoded by segment so an id with a slash or space stays one path
        // segment; a null profileId drops that key from the body, since JSONObject.put with null
        // removes it.
        request(callback, user, "POST", userPath(user) + "/requests/" + segment(requestId) + "/signed", () -> new JSONObject()
                        .put("caId", caId)
                        .put("profileId", profileId)
                        .put("signed", DataEncoder.encode(signed)),
                (c, data) -> Certificate.fromJson(json(data)), r -> callback.success(r), e -> callback.error(e));
    }

    /**
     * Sends the device's part of a distributed key; the callback receives the server's share.
     */
    void requestKeygen(@NonNull User user, @NonNull String requestId, @NonNull byte[] commq, @NonNull KeyInfo keyInfo, @Nullable CryptoKeySignCallback callback) {
        // The answer's share field is Base64-decoded before it reaches the callback; bad Base64
        // throws IllegalArgumentException, caught as RuntimeException and reported as a parse
        // error.
        request(callback, user, "POST", userPath(user) + "/requests/" + segment(requestId) + "/keygen", () -> new JSONObject()
                        .put("commq", DataEncoder.encode(commq))
                        .put("keyId", keyInfo.keyId),
                (c, data) -> DataEncoder.decode(json(data).getString("share")), r -> callback.success(r), e -> callback.error(e));
    }

    void exportPfx(@NonNull User user, @NonNull String certId, @NonNull byte[] pfx, @NonNull byte[] nonce, @Nullable String pfxPin, @Nullable ExportPfxCallback callback) {
        // The answer body is ignored: any 2xx counts as success, and Boolean.TRUE only fills the
        // parser's type. A null pfxPin is left out of the body.
        request(callback, user, "POST", pfxPath(user, certId), () -> new JSONObject()
                        .put("pfx", DataEncoder.encode(pfx))
                        .put("nonce", DataEncoder.encode(nonce))
                        .put("pfxPin", pfxPin),
                (c, data) -> Boolean.TRUE, r -> callback.success(), e -> callback.error(e));
    }

    /**
     * Asks for the exported PFX rewrapped to the given nonce; the callback receives it.
     */
    void importPfx(@NonNull User user, @NonNull String certId, @NonNull byte[] nonce, @Nullable String pfxPin, @Nullable PfxNetworkCallback callback) {
        // The returned pfx field is decoded from Base64 to raw bytes.
        request(callback, user, "POST", pfxPath(user, certId) + "/import", () -> new JSONObject()
                        .put("nonce", DataEncoder.encode(nonce))
                        .put("pfxPin", pfxPin),
                (c, data) -> DataEncoder.decode(json(data).getString("pfx")), r -> callback.success(r), e -> callback.error(e));
    }

    void deletePfx(@NonNull User user, @NonNull String certId, @Nullable DeletePfxCallback callback) {
        // No body, so execute neither opens the output stream nor sets Content-Type.
        request(callback, user, "DELETE", pfxPath(user, certId), null,
                (c, data) -> Boolean.TRUE, r -> callback.success(), e -> callback.error(e));
    }

    //endregion

    //region operations and documents

    void getOperations(@NonNull User user, @Nullable String type, @Nullable String operationId, @Nullable OperationsNetworkCallback callback) {
        // Each present filter gets a leading '&', and the first one is cut below. Example:
        // operationId "7" and type "sign" give "&id=7&type=sign", which becomes "?id=7&type=sign";
        // with neither, no '?' is added.
        String query = (operationId != null ? "&id=" + segment(operationId) : "") + (type != null ? "&type=" + segment(type) : "");
        String path = userPath(user) + "/operations" + (query.isEmpty() ? "" : "?" + query.substring(1));
        request(callback, user, "GET", path, null, (c, data) -> {
            JSONArray array = json(data).getJSONArray("operations");
            Operation[] operations = new Operation[array.length()];
            for (int i = 0; i < array.length(); i++) {
                operations[i] = Operation.fromJson(array.getJSONObject(i));
            }
            return operations;
        }, r -> callback.success(r), e -> callback.error(e));
    }

    /**
     * Sends the decision on an operation: approved documents with their signatures, declined ones
     * by id.
     */
    void approveOperation(@NonNull User user, @NonNull String operationId, @NonNull Map<String, byte[]> signatures, @NonNull String[] declinedIds, @NonNull OperationsManager.SignMode signMode, @Nullable ApproveRequestNetworkCallback callback) {
        // Filled before sending, so build() on success and withNetworkError on failure both start
        // from this operation, the approved ids (the keys of signatures) and the declined ids.
        OperationsManager.ApproveRequest.Builder builder = OperationsManager.ApproveRequest.builder()
                .withOperation(operationId, signatures.keySet().toArray(new String[0]), declinedIds);
        // signMode is sent by its enum name, so renaming a SignMode constant changes the value the
        // server receives.
        request(callback, user, "POST", userPath(user) + "/operations/" + segment(operationId) + "/approve", () -> new JSONObject()
                        .put("signMode", signMode.name())
                        .put("approved", signedDocuments(signatures))
                        .put("declined", new JSONArray(Arrays.asList(declinedIds))),
                (c, data) -> builder.build(), r -> callback.success(r), e -> callback.error(builder.withNetworkError(e)));
    }

    void getDocument(@NonNull User user, @NonNull String documentId, @Nullable DocumentNetworkCallback callback) {
        request(callback, user, "GET", documentPath(user, documentId), null,
                (c, data) -> Operation.Document.fromJson(json(data)), r -> callback.success(r), e -> callback.error(e));
    }

    void getDocumentContent(@NonNull User user, @NonNull String documentId, @Nullable GetDocumentBinaryDataCallback callback) {
        // The raw body is kept as a new doc*.bin file and the callback gets that File; a failed
        // save is reported as ERROR_FAILED_TO_SAVE_FILE.
        request(callback, user, "GET", documentPath(user, documentId) + "/content", null,
                (c, data) -> saveFile("doc", ".bin", data), r -> callback.success(r), e -> callback.error(e));
    }

    void getDocumentPreview(@NonNull User user, @NonNull String documentId, @Nullable PDFNetworkCallback callback) {
        pdfRequest(user, documentPath(user, documentId) + "/preview", callback);
    }

    void getDocumentRawPDF(@NonNull User user, @NonNull String documentId, int offset, int count, @Nullable PDFNetworkCallback callback) {
        // offset and count are ints, so they go into the query unescaped.
        pdfRequest(user, documentPath(user, documentId) + "/raw?offset=" + offset + "&count=" + count, callback);
    }

    /**
     * Hands the server the signatures of documents made with the given certificate; the callback
     * receives the server's result per document.
     */
    void signDocuments(@NonNull User user, @NonNull String certId, @NonNull Map<String, byte[]> signatures, @Nullable SignResultNetworkCallback callback) {
        // Signatures go as an array of {id, signature} built by signedDocuments.
        request(callback, user, "POST", userPath(user) + "/documents/sign", () -> new JSONObject()
                .put("certificateId", certId)
                .put("documents", signedDocuments(signatures)), (c, data) -> {
            JSONArray array = json(data).getJSONArray("results");
            OperationsManager.SignResults[] results = new OperationsManager.SignResults[array.length()];
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // Each result needs both documentId and signature strings; one missing field fails
                // the whole answer as a parse error, and the signature is passed on as text, not
                // decoded.
                results[i] = new OperationsManager.SignResults(item.getString("documentId"), item.getString("signature"));
            }
            return results;
        }, r -> callback.success(r), e -> callback.error(e));
    }

    /**
     * Has the server queue the documents as a new operation of the user, to be approved later.
     */
    void signDocumentsOffline(@NonNull User user, @NonNull String certId, @NonNull String[] documentIds, @Nullable ApproveRequestNetworkCallback callback) {
        // Starts empty because the operation id is known only from the answer; on failure
        // withNetworkError is applied to a builder with no operation set.
        OperationsManager.ApproveRequest.Builder builder = OperationsManager.ApproveRequest.builder();
        request(callback, user, "POST", userPath(user) + "/documents/sign-offline", () -> new JSONObject()
                        .put("certificateId", certId)
                        .put("documents", new JSONArray(Arrays.asList(documentIds))),
                (c, data) -> builder.withOperation(json(data).getString("operationId"), documentIds, new String[0]).build(),
                r -> callback.success(r), e -> callback.error(builder.withNetworkError(e)));
    }

    void getPolicy(@NonNull User user, @Nullable PolicyNetworkCallback callback) {
        // optBoolean yields false when localView is absent, so a missing flag does not fail the
        // request.
        request(callback, user, "GET", userPath(user) + "/policy", null,
                (c, data) -> new Params(json(data).optBoolean("localView")), r -> callback.success(r), e -> callback.error(e));
    }

    //endregion

    //region helpers

    private void pdfRequest(User user, String path, @Nullable PDFNetworkCallback callback) {
        request(callback, user, "GET", path, null, (c, data) -> {
            // The header is read before the body is saved; if it is missing, parseInt(null) throws
            // NumberFormatException, reported as a parse error, and no file is written.
            int pages = Integer.parseInt(c.getHeaderField(PAGE_COUNT_HEADER));
            return new PdfResult(saveFile("pdf", ".pdf", data), pages);
        }, r -> callback.success(r.file, r.pages), e -> callback.error(e));
    }

    /**
     * Carries the file and page count together through the single-value Parser and Consumer pair.
     */
    private static final class PdfResult {
        final File file;
        final int pages;

        PdfResult(File file, int pages) {
            this.file = file;
            this.pages = pages;
        }
    }

    /**
     * Builds the JSON body of a request; runs on the request's thread.
     */
    private interface Body {
        JSONObject build() throws JSONException;
    }

    /**
     * Reads the answer of a successful request.
     */
    private interface Parser<T> {
        /**
         * Receives the connection as well, so a parser can read headers such as X-Page-Count.
         */
        T parse(HttpURLConnection connection, byte[] body) throws JSONException, IOException;
    }

    /**
     * Thrown by a parser that cannot keep the answer on the device.
     */
    private static final class SaveFileException extends IOException {
        /**
         * Extends IOException so a parser may throw it through Parser.parse; execute catches it
         * first and maps it to ERROR_FAILED_TO_SAVE_FILE rather than the read-failure code.
         */
        SaveFileException(String message) {
            super(message);
        }
    }

    /**
     * Runs one request as an AsyncTask. success and error run on the main thread and only while
     * the callback is set and the task is not cancelled.
     */
    private <T> void request(@Nullable AnyCallback callback, User user, String method, String path, @Nullable Body body,
                             Parser<T> parser, Consumer<T> success, Consumer<NetworkError> error) {
        SdkLogger.debug(LOG_TAG, method + " " + path);
        // The lambda needs the task it runs in, which does not exist yet when the lambda is
        // written; the slot is filled before start is called.
        final AsyncTask[] self = new AsyncTask[1];
        AsyncTask task = new AsyncTask(() -> {
            AsyncTask current = self[0];
            try {
                // execute turns every JSON, runtime and IO failure into NetworkErrorException, so
                // this single catch covers all outcomes the task reports.
                T result = execute(user.serverUrl + path, method, body, parser);
                deliver(current, callback, () -> success.accept(result));
            } catch (NetworkErrorException e) {
                deliver(current, callback, () -> error.accept(e.error));
            }
        });
        self[0] = task;
        // The callback receives the task before it starts, so it can cancel it; this class checks
        // cancellation in deliver, just before the result would be handed over.
        CallbackDispatcher.notifyTaskCreated(callback, task);
        task.start();
    }

    private static void deliver(AsyncTask task, @Nullable AnyCallback callback, Runnable action) {
        CallbackDispatcher.post(() -> {
            // Checked inside the posted runnable, so a cancel made after the answer arrived but
            // before this runs still drops the result.
            if (task.isCancelled()) {
                SdkLogger.debug(LOG_TAG, "Task cancelled, result dropped");
            } else if (callback == null) {
                SdkLogger.warning(LOG_TAG, "Invalid callback is null");
            } else {
                action.run();
            }
        });
    }

    /**
     * Carries a NetworkError out of execute to the task body, which unwraps it for the error
     * consumer.
     */
    private static final class NetworkErrorException extends Exception {
        final NetworkError error;

        NetworkErrorException(NetworkError error) {
            this.error = error;
        }
    }

    private <T> T execute(String url, String method, @Nullable Body body, Parser<T> parser) throws NetworkErrorException {
        HttpURLConnection connection = null;
        try {
            // The body is built before connecting, so a JSONException here leaves connection null
            // and finally has nothing to disconnect.
            byte[] payload = body == null ? null : body.build().toString().getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (payload != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Closing the stream completes the request body; getResponseCode then waits for
                // the reply.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(payload);
                }
            }
            int code = connection.getResponseCode();
            // Anything outside 200–299, for example 404 or 500, takes the error path.
            boolean ok = code >= 200 && code < 300;
            // getErrorStream may be null when there is no error body; readAll then returns an
            // empty array and the error text is empty.
            byte[] data = readAll(ok ? connection.getInputStream() : connection.getErrorStream());
            if (!ok) {
                String answer = new String(data, StandardCharsets.UTF_8);
                SdkLogger.warning(LOG_TAG, method + " " + url + " answered " + code + ": " + answer);
                // Keeps the status code, reason phrase and server text, so the caller sees what
                // the server said.
                throw new NetworkErrorException(new NetworkError(NetworkError.IS_ERROR_GENERAL, code, connection.getResponseMessage(), answer));
            }
            // The parser runs inside the try, so its JSON, runtime and IO failures go through the
            // same catch clauses below.
            return parser.parse(connection, data);
        } catch (SaveFileException e) {
            SdkLogger.error(LOG_TAG, "Cannot save the answer", e);
            throw new NetworkErrorException(new NetworkError(NetworkError.ERROR_FAILED_TO_SAVE_FILE));
        } catch (JSONException | RuntimeException e) {
            // RuntimeException covers, for example, NumberFormatException from a missing page
            // header and IllegalArgumentException from bad Base64.
            SdkLogger.error(LOG_TAG, "Cannot build the request or parse the answer", e);
            throw new NetworkErrorException(new NetworkError(NetworkError.ERROR_CANNOT_PARSE_RESPONSE));
        } catch (ConnectException | UnknownHostException e) {
            // These, SocketTimeoutException and SSLException are all IOExceptions, so they must
            // stay above the general IOException clause, which Java would otherwise reject them
            // after as unreachable.
            SdkLogger.error(LOG_TAG, "No connection", e);
            throw new NetworkErrorException(new NetworkError(NetworkError.IS_ERROR_NO_CONNECTION));
        } catch (SocketTimeoutException e) {
            SdkLogger.error(LOG_TAG, "Timed out", e);
            throw new NetworkErrorException(new NetworkError(NetworkError.ERROR_REACHED_TIMEOUT));
        } catch (SSLException e) {
            SdkLogger.error(LOG_TAG, "SSL failed", e);
            throw new NetworkErrorException(new NetworkError(NetworkError.ERROR_SSL_HANDSHAKE_FAILED));
        } catch (IOException e) {
            SdkLogger.error(LOG_TAG, "Cannot read the answer", e);
            // Any other IOException lands here, including MalformedURLException from an unusable
            // serverUrl.
            throw new NetworkErrorException(new NetworkError(NetworkError.ERROR_FAILED_TO_READ_INPUT_STREAM));
        } finally {
            if (connection != null) {
                // Runs on every path, success or failure, once a connection was opened.
                connection.disconnect();
            }
        }
    }

    /**
     * A null stream gives an empty array instead of an error; a non-null one is closed after
     * reading.
     */
    private static byte[] readAll(@Nullable InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                byte[] buffer = new byte[8192];
                // Reads to end of stream in 8 KB chunks, copying only the n bytes each read
                // filled.
                for (int n; (n = stream.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
        }
        return out.toByteArray();
    }

    /**
     * Keeps a binary answer as a new file in the app's cache, folder {@link #DOCUMENTS_DIR}.
     */
    private static File saveFile(String prefix, String suffix, byte[] data) throws SaveFileException {
        // The app context comes from the SDK instance; without it the answer cannot be stored and
        // the request fails with ERROR_FAILED_TO_SAVE_FILE.
        CKey cKey = CKey.getInstance();
        if (cKey == null) {
            throw new SaveFileException("Sdk not initialized");
        }
        File dir = new File(cKey.getContext().getCacheDir(), DOCUMENTS_DIR);
        // mkdirs is tried only when the folder is missing; if it returns false, for example
        // because a plain file has that name, the save fails.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new SaveFileException("Cannot create " + dir);
        }
        File file;
        try {
            // createTempFile adds a random part between prefix and suffix, such as
            // pdf<digits>.pdf, so concurrent downloads get separate files.
            file = File.createTempFile(prefix, suffix, dir);
        } catch (IOException e) {
            throw new SaveFileException("Cannot create a file in " + dir);
        }
        // writeBytes logs and returns false instead of throwing, so its result is turned back into
        // an exception here for execute to map.
        if (!FileUtils.writeBytes(file, data)) {
            throw new SaveFileException("Cannot write " + file);
        }
        return file;
    }

    /**
     * Each entry becomes {id, signature} with the signature as NO_WRAP Base64, in the map's
     * iteration order.
     */
    private static JSONArray signedDocuments(Map<String, byte[]> signatures) throws JSONException {
        JSONArray documents = new JSONArray();
        for (Map.Entry<String, byte[]> entry : signatures.entrySet()) {
            documents.put(new JSONObject().put("id", entry.getKey()).put("signature", DataEncoder.encode(entry.getValue())));
        }
        return documents;
    }

    private static JSONObject json(byte[] body) throws JSONException {
        // The body is decoded as UTF-8; an empty body, such as a 204 answer, is not a JSON object,
        // so this throws and is reported as a parse error.
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    private static String userPath(User user) {
        // userId also passes through segment, so each part of every path is encoded.
        return "/users/" + segment(user.userId);
    }

    private static String pfxPath(User user, String certId) {
        return userPath(user) + "/certificates/" + segment(certId) + "/pfx";
    }

    private static String documentPath(User user, String documentId) {
        return userPath(user) + "/documents/" + segment(documentId);
    }

    /**
     * Percent-encodes a path segment or query value.
     */
    private static String segment(String value) {
        try {
            // URLEncoder uses form encoding and writes a space as '+', which a path would keep as
            // a literal plus; a real '+' is already %2B, so only spaces change. Example: "a b/c"
            // becomes "a+b%2Fc", then "a%20b%2Fc".
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    //endregion
}
