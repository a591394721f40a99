package ru.cytatix.ckey.sdk.v1.stub;

import androidx.annotation.Nullable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import ru.cytatix.ckey.sdk.v1.core.NativeLibraryWrapper;

/**
 * A stand-in of the SDK's server for tests and the example, kept in stubs/ and never shipped. It
 * listens on 127.0.0.1 at a free port and answers only the endpoints the SDK's client calls, from
 * state held in memory that its caller gives it (users, certificates, operations, documents,
 * policies); each answer is computed from that state. Signatures are checked with java.security
 * (SHA256withECDSA) against the public key written in the certificate. Unknown ids answer 404
 * {"error":"invalid_identifier"}, bad input 400 {"error":"invalid_input"}. Raw PDF pages are
 * served one at a time (count must be 1).
 */
public class StubServer {
    /**
     * Header with the page count of a PDF answer: the preview's pages, or the document's total
     * raw pages.
     */
    public static final String PAGE_COUNT_HEADER = "X-Page-Count";
    private static final long YEAR_SECONDS = 365L * 24 * 60 * 60;
    private static final Pattern PDF_PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

    private final SecureRandom random = new SecureRandom();
    /** user id -> the legacy user's shared secret, or null */
    private final Map<String, String> secrets = new HashMap<>();
    private final Map<String, List<JSONObject>> certificates = new HashMap<>();
    /** request id -> the server's keygen share */
    private final Map<String, byte[]> shares = new HashMap<>();
    /** certificate id -> {pfx, nonce, pfxPin} */
    private final Map<String, JSONObject> pfxs = new HashMap<>();
    private final Map<String, JSONObject> operations = new LinkedHashMap<>();
    private final Map<String, Doc> documents = new HashMap<>();
    private final Map<String, Map<String, JSONObject>> decisions = new HashMap<>();
    private final Map<String, Map<String, String>> signatures = new HashMap<>();
    private final Map<String, Boolean> policies = new HashMap<>();
    private HttpServer server;
    private int port;
    private int lastId;

    private record Doc(String userId, JSONObject json, byte[] content, byte[] preview, List<byte[]> rawPages) {
    }

    private static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Failure(int code, String error) {
            super(error);
            this.code = code;
        }
    }

    /** Starts listening on 127.0.0.1 at a free port, which it returns. */
    public synchronized int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        port = server.getAddress().getPort();
        return port;
    }

    /** The address to give the SDK's users as their server URL. */
    public String url() {
        return "http://127.0.0.1:" + port;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Adds a user; secret is the legacy user's shared secret, needed to rewrap an exported PFX. */
    public synchronized void addUser(String userId, @Nullable String secret) {
        secrets.put(userId, secret);
        certificates.putIfAbsent(userId, new ArrayList<>());
    }

    /**
     * Adds a certificate or request of the user as given (keys as Certificate.fromJson reads them;
     * content of a Crt: Base64 of UTF-8 lines "subject=..\npublicKey=<b64 X509>\nserial=..").
     */
    public synchronized JSONObject addCertificate(String userId, JSONObject certificate) throws JSONException {
        JSONObject copy = new JSONObject(certificate.toString());
        user(userId).add(copy);
        return copy;
    }

    /** The user's certificates and requests as the server holds them now. */
    public synchronized JSONArray certificates(String userId) throws JSONException {
        return new JSONArray(new JSONArray(user(userId)).toString());
    }

    /**
     * Adds an operation of the user waiting for approval. flags may hold localView, skipSnippet,
     * selectionMode and type.
     */
    public synchronized void addOperation(String userId, String operationId, String certificateId, @Nullable String caption, @Nullable JSONObject flags) throws JSONException {
        user(userId);
        operations.put(operationId, copyFlags(flags).put("id", operationId).put("userId", userId)
                .put("certificateId", certificateId).put("caption", caption).put("documents", new JSONArray()));
    }

    /**
     * Adds a document of the user, in the given operation when operationId is set. flags may hold
     * previewAllowed, rawAllowed and cached; rawPages are one-page PDFs.
     */
    public synchronized void addDocument(String userId, @Nullable String operationId, String documentId, String name, byte[] content,
                                         @Nullable byte[] preview, @Nullable List<byte[]> rawPages, @Nullable JSONObject flags) throws JSONException {
        user(userId);
        JSONObject json = copyFlags(flags).put("id", documentId).put("name", name);
        documents.put(documentId, new Doc(userId, json, content, preview, rawPages == null ? new ArrayList<>() : new ArrayList<>(rawPages)));
        if (operationId != null) {
            operations.get(operationId).getJSONArray("documents").put(json);
        }
    }

    /**
     * What the device decided on the documents of an operation: document id -> {"decision":
     * "approved" or "declined", and for approvals "signature" (Base64) and "signMode"}.
     */
    public synchronized JSONObject decisions(String operationId) throws JSONException {
        return new JSONObject(decisions.getOrDefault(operationId, Map.of()));
    }

    /** The signatures of the user's documents signed as a list: document id -> Base64. */
    public synchronized JSONObject signatures(String userId) throws JSONException {
        return new JSONObject(signatures.getOrDefault(userId, Map.of()));
    }

    public synchronized void setPolicy(String userId, boolean localView) {
        policies.put(userId, localView);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        Object result;
        try {
            result = route(exchange);
        } catch (Failure f) {
            code = f.code;
            result = "{\"error\":\"" + f.getMessage() + "\"}";
        } catch (JSONException | IllegalArgumentException e) {
            code = 400;
            result = "{\"error\":\"invalid_input\"}";
        } catch (RuntimeException e) {
            code = 500;
            result = "{\"error\":\"internal_error\"}";
        }
        byte[] answer = result instanceof byte[] ? (byte[]) result : result.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", result instanceof byte[] ? "application/octet-stream" : "application/json");
        exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private Object route(HttpExchange exchange) throws Failure, JSONException, IOException {
        String method = exchange.getRequestMethod();
        String[] p = exchange.getRequestURI().getPath().substring(1).split("/");
        if (p.length < 3 || !"users".equals(p[0]) || !secrets.containsKey(p[1])) {
            throw notFound();
        }
        String userId = p[1];
        String id = p.length > 3 ? p[3] : null;
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        JSONObject body = "POST".equals(method)
                ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
        String key = method + " " + p[2] + (id != null ? "/*" : "") + (p.length > 4 ? "/" + String.join("/", Arrays.copyOfRange(p, 4, p.length)) : "");
        switch (key) {
            case "GET certificates":
                return new JSONObject().put("certificates", new JSONArray(user(userId)));
            case "POST certificates":
                return createRequest(userId, body);
            case "POST requests/*/signed":
                return signRequest(userId, id, body);
            case "POST requests/*/keygen": {
                find(userId, "requestId", id);
                byte[] share = new byte[32];
                random.nextBytes(share);
                shares.put(id, share);
                return new JSONObject().put("share", b64(share));
            }
            case "POST certificates/*/pfx": {
                JSONObject crt = find(userId, "id", id);
                pfxs.put(id, new JSONObject().put("pfx", body.getString("pfx")).put("nonce", body.getString("nonce"))
                        .put("pfxPin", body.optString("pfxPin", "")));
                crt.put("exported", true);
                return new JSONObject();
            }
            case "POST certificates/*/pfx/import":
                return importPfx(userId, id, body);
            case "DELETE certificates/*/pfx": {
                JSONObject crt = find(userId, "id", id);
                if (pfxs.remove(id) == null) {
                    throw notFound();
                }
                crt.put("exported", false);
                return new JSONObject();
            }
            case "GET operations": {
                JSONArray list = new JSONArray();
                for (JSONObject op : operations.values()) {
                    if (userId.equals(op.getString("userId")) && matches(query.get("id"), op.getString("id"))
                            && matches(query.get("type"), op.optString("type", null))) {
                        list.put(op);
                    }
                }
                return new JSONObject().put("operations", list);
            }
            case "POST operations/*/approve":
                return approve(userId, id, body);
            case "GET documents/*":
                return doc(userId, id).json();
            case "GET documents/*/content":
                return doc(userId, id).content();
            case "GET documents/*/preview": {
                Doc doc = doc(userId, id);
                if (!doc.json().optBoolean("previewAllowed") || doc.preview() == null) {
                    throw invalid();
                }
                long count = PDF_PAGE.matcher(new String(doc.preview(), StandardCharsets.ISO_8859_1)).results().count();
                exchange.getResponseHeaders().set(PAGE_COUNT_HEADER, String.valueOf(count));
                return doc.preview();
            }
            case "GET documents/*/raw": {
                Doc doc = doc(userId, id);
                int offset = Integer.parseInt(query.get("offset"));
                if (!doc.json().optBoolean("rawAllowed") || !"1".equals(query.get("count")) || offset < 0 || offset >= doc.rawPages().size()) {
                    throw invalid();
                }
                exchange.getResponseHeaders().set(PAGE_COUNT_HEADER, String.valueOf(doc.rawPages().size()));
                return doc.rawPages().get(offset);
            }
            case "POST documents/*":
                if ("sign".equals(id)) {
                    return signDocuments(userId, body);
                } else if ("sign-offline".equals(id)) {
                    return signOffline(userId, body);
                }
                throw notFound();
            case "GET policy":
                return new JSONObject().put("localView", policies.getOrDefault(userId, false));
            default:
                throw notFound();
        }
    }

    private JSONObject createRequest(String userId, JSONObject body) throws JSONException {
        JSONObject dn = body.getJSONObject("dn");
        StringBuilder subject = new StringBuilder();
        for (Iterator<String> keys = dn.keys(); keys.hasNext(); ) {
            String name = keys.next();
            subject.append(subject.length() > 0 ? "," : "").append(name).append('=').append(dn.getString(name));
        }
        JSONObject req = new JSONObject().put("type", "Req").put("state", "sign_wait").put("keysOnDevice", true)
                .put("requestId", "req-" + (++lastId)).put("caId", body.getInt("caId"))
                .put("profileId", body.getString("templateId")).put("isClient", body.optBoolean("isClient"))
                .put("subject", subject.toString()).put("requestData", b64(subject.toString().getBytes(StandardCharsets.UTF_8)));
        user(userId).add(req);
        return req;
    }

    private JSONObject signRequest(String userId, String requestId, JSONObject body) throws Failure, JSONException {
        JSONObject req = find(userId, "requestId", requestId);
        String[] parts = new String(b64d(body.getString("signed")), StandardCharsets.UTF_8).split("\\.");
        if (!"Req".equals(req.getString("type")) || parts.length != 3) {
            throw invalid();
        }
        byte[] data = b64d(parts[0]);
        byte[] publicKey = b64d(parts[1]);
        byte[] share = shares.get(requestId);
        byte[] signedData = share == null ? data : ByteBuffer.allocate(data.length + share.length).put(data).put(share).array();
        if (!Arrays.equals(data, b64d(req.getString("requestData"))) || !verify(publicKey, signedData, b64d(parts[2]))) {
            throw invalid();
        }
        shares.remove(requestId);
        String certId = "crt-" + (++lastId);
        String content = "subject=" + req.getString("subject") + "\npublicKey=" + b64(publicKey) + "\nserial=" + certId;
        long now = System.currentTimeMillis() / 1000;
        return req.put("type", "Crt").put("state", "active").put("id", certId)
                .put("content", b64(content.getBytes(StandardCharsets.UTF_8)))
                .put("startTime", now).put("endTime", now + YEAR_SECONDS);
    }

    private JSONObject importPfx(String userId, String certId, JSONObject body) throws Failure, JSONException {
        find(userId, "id", certId);
        JSONObject stored = pfxs.get(certId);
        if (stored == null) {
            throw notFound();
        }
        if (!stored.getString("pfxPin").equals(body.optString("pfxPin", ""))) {
            throw new Failure(400, "invalid_pin");
        }
        String secret = secrets.get(userId);
        if (secret == null) {
            throw invalid();
        }
        int[] result = new int[1];
        byte[] pfx = NativeLibraryWrapper.rewrapPFX(b64d(stored.getString("pfx")), secret.getBytes(StandardCharsets.UTF_8),
                b64d(stored.getString("nonce")), b64d(body.getString("nonce")), result);
        if (pfx == null || result[0] != 0) {
            throw new Failure(500, "internal_error");
        }
        return new JSONObject().put("pfx", b64(pfx));
    }

    private JSONObject approve(String userId, String operationId, JSONObject body) throws Failure, JSONException {
        JSONObject op = operations.get(operationId);
        if (op == null || !userId.equals(op.getString("userId"))) {
            throw notFound();
        }
        List<String> docIds = new ArrayList<>();
        for (int i = 0; i < op.getJSONArray("documents").length(); i++) {
            docIds.add(op.getJSONArray("documents").getJSONObject(i).getString("id"));
        }
        JSONArray approved = body.optJSONArray("approved") != null ? body.getJSONArray("approved") : new JSONArray();
        JSONArray declined = body.optJSONArray("declined") != null ? body.getJSONArray("declined") : new JSONArray();
        byte[] publicKey = approved.length() > 0 ? publicKey(find(userId, "id", op.getString("certificateId"))) : null;
        Map<String, JSONObject> staged = new LinkedHashMap<>();
        for (int i = 0; i < approved.length(); i++) {
            String docId = approved.getJSONObject(i).getString("id");
            String signature = approved.getJSONObject(i).getString("signature");
            if (!docIds.contains(docId) || !verify(publicKey, (operationId + "/" + docId).getBytes(StandardCharsets.UTF_8), b64d(signature))) {
                throw invalid();
            }
            staged.put(docId, new JSONObject().put("decision", "approved").put("signature", signature).put("signMode", body.getString("signMode")));
        }
        for (int i = 0; i < declined.length(); i++) {
            if (!docIds.contains(declined.getString(i))) {
                throw invalid();
            }
            staged.put(declined.getString(i), new JSONObject().put("decision", "declined"));
        }
        decisions.computeIfAbsent(operationId, k -> new LinkedHashMap<>()).putAll(staged);
        return new JSONObject();
    }

    private JSONObject signDocuments(String userId, JSONObject body) throws Failure, JSONException {
        byte[] publicKey = publicKey(find(userId, "id", body.getString("certificateId")));
        JSONArray docs = body.getJSONArray("documents");
        Map<String, String> staged = new LinkedHashMap<>();
        JSONArray results = new JSONArray();
        for (int i = 0; i < docs.length(); i++) {
            String docId = doc(userId, docs.getJSONObject(i).getString("id")).json().getString("id");
            String signature = docs.getJSONObject(i).getString("signature");
            if (!verify(publicKey, ("documents/" + docId).getBytes(StandardCharsets.UTF_8), b64d(signature))) {
                throw invalid();
            }
            staged.put(docId, signature);
            results.put(new JSONObject().put("documentId", docId).put("signature", signature));
        }
        signatures.computeIfAbsent(userId, k -> new LinkedHashMap<>()).putAll(staged);
        return new JSONObject().put("results", results);
    }

    private JSONObject signOffline(String userId, JSONObject body) throws Failure, JSONException {
        String certId = body.getString("certificateId");
        find(userId, "id", certId);
        JSONArray ids = body.getJSONArray("documents");
        List<JSONObject> docs = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            docs.add(doc(userId, ids.getString(i)).json());
        }
        String operationId = "op-" + (++lastId);
        addOperation(userId, operationId, certId, null, new JSONObject().put("type", "offline"));
        operations.get(operationId).put("documents", new JSONArray(docs));
        return new JSONObject().put("operationId", operationId);
    }

    private List<JSONObject> user(String userId) {
        List<JSONObject> list = certificates.get(userId);
        if (list == null) {
            throw new IllegalStateException("Unknown user " + userId);
        }
        return list;
    }

    private JSONObject find(String userId, String field, String value) throws Failure {
        for (JSONObject certificate : user(userId)) {
            if (value.equals(certificate.optString(field, null))) {
                return certificate;
            }
        }
        throw notFound();
    }

    private Doc doc(String userId, String documentId) throws Failure {
        Doc doc = documents.get(documentId);
        if (doc == null || !doc.userId().equals(userId)) {
            throw notFound();
        }
        return doc;
    }

    /** The public key written in a certificate's content. */
    private static byte[] publicKey(JSONObject certificate) throws Failure {
        String content = new String(b64d(certificate.optString("content", "")), StandardCharsets.UTF_8);
        for (String line : content.split("\n")) {
            if (line.startsWith("publicKey=")) {
                return b64d(line.substring("publicKey=".length()));
            }
        }
        throw invalid();
    }

    private static boolean verify(byte[] publicKey, byte[] data, byte[] signature) {
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicKey)));
            verifier.update(data);
            return verifier.verify(signature);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private static JSONObject copyFlags(@Nullable JSONObject flags) throws JSONException {
        return flags == null ? new JSONObject() : new JSONObject(flags.toString());
    }

    private static boolean matches(@Nullable String wanted, @Nullable String actual) {
        return wanted == null || wanted.equals(actual);
    }

    private static Map<String, String> query(@Nullable String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    private static byte[] b64d(String data) {
        return Base64.getMimeDecoder().decode(data);
    }

    private static Failure notFound() {
        return new Failure(404, "invalid_identifier");
    }

    private static Failure invalid() {
        return new Failure(400, "invalid_input");
    }
}
