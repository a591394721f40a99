/*
 * Calls the SDK's networked managers (certificates, operations, documents, keys, policy) through
 * their callback API against the test server, with u1 registered before each test. doc() puts a
 * document on the server with its content, a preview and raw PDFs, and results are read through
 * ok() and err() and compared as compact strings. Signing tests first install a certificate with
 * installedCertificate and the shared PIN. The failure tests cover a server error, a port with
 * nothing listening, a cancelled callback, a wrong PIN and a certificate with no local key.
 */
package ru.cytatix.ckey.sdk.v1;

import static org.junit.Assert.*;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import ru.cytatix.ckey.sdk.v1.OperationsManager.ApproveRequest;
import ru.cytatix.ckey.sdk.v1.OperationsManager.SignMode;
import ru.cytatix.ckey.sdk.v1.OperationsManager.SignParams;
import ru.cytatix.ckey.sdk.v1.OperationsManager.SignResults;
import ru.cytatix.ckey.sdk.v1.utils.NetworkError;
import ru.cytatix.ckey.sdk.v1.utils.Error;

/** The managers' calls, made as an app makes them, on data put in the stand-in server. */
public class NetworkManagersTest extends SdkTestBase {
    /**
     * One typed PIN both installs the certificates and signs with them, so the two always agree.
     */
    private static final KeysSource PIN = new KeysSourcePassword("1234");
    private User user;

    @Before
    public void addUser() {
        // u1 is registered under the same secret its LegacyProtocol holds.
        user = new User("u1", server.url(), new LegacyProtocol("secret"));
        server.addUser("u1", "secret");
    }

    @Test
    public void listCertificatesGivesTheServersOnes() throws Exception {
        // The list keeps the server's order. The request entry has no id, so its certificateId is
        // null, and exported is false unless the server sets it.
        server.addCertificate("u1", cert("c1", "Crt", "active"));
        server.addCertificate("u1", cert("c2", "Crt", "out_of_order").put("exported", true));
        server.addCertificate("u1", new JSONObject().put("requestId", "r3").put("type", "Req").put("state", "sign_wait"));
        Certificate[] got = ok(cb -> CertificatesManager.listCertificates(user, cb));
        assertEquals("[c1 r-c1 active Crt false, c2 r-c2 out_of_order Crt true, null r3 sign_wait Req false]", Arrays.stream(got)
                .map(c -> c.certificateId + " " + c.requestId + " " + c.state + " " + c.type + " " + c.exported).toList().toString());
    }

    @Test
    public void operationsListCarriesDocumentsAndCaption() throws Exception {
        // Each caption line is split at ": " into label and value, so "Sum: 100 RUB" becomes
        // Sum=100 RUB. localView comes from the flags and is false when none are given.
        server.addOperation("u1", "op1", "c1", "Sum: 100 RUB\nTo: Ivan", new JSONObject().put("localView", true));
        doc("op1", "d1");
        doc("op1", "d2");
        server.addOperation("u1", "op2", "c2", "Sum: 5", null);
        doc("op2", "d3");

        // The list holds both operations in the order they were added.
        Operation[] ops = operations(null, null);
        assertEquals(2, ops.length);
        assertEquals("op1 c1 true [d1 name-d1, d2 name-d2] [Sum=100 RUB, To=Ivan]", text(ops[0]));
        assertEquals("op2 c2 false [d3 name-d3] [Sum=5]", text(ops[1]));
    }

    @Test
    public void documentDescriptionIsTheServersOne() throws Exception {
        // No rawAllowed flag is set, so it reads false while previewAllowed and cached read true.
        server.addDocument("u1", null, "d1", "name-d1", "x".getBytes(), null, null, new JSONObject().put("previewAllowed", true).put("cached", true));
        Operation.Document d = describe("d1");
        assertEquals("name-d1 true false true", d.name + " " + d.previewAllowed + " " + d.rawAllowed + " " + d.cached);
    }

    @Test
    public void binaryDataIsTheContent() throws Exception {
        doc(null, "d1");
        // getDocumentBinaryData delivers a File holding exactly the uploaded bytes.
        File file = ok(cb -> OperationsManager.getDocumentBinaryData(user, "d1", cb));
        assertArrayEquals("content of d1".getBytes(), read(file));
    }

    @Test
    public void previewComesWithItsPageCount() throws Exception {
        doc(null, "d1");
        // The result is a pair: the file with the two-page preview, and the page count 2.
        Object[] pdf = ok(cb -> OperationsManagerNonQual.getDocumentPreview(user, "d1", cb));
        assertArrayEquals(pdf("d1", 2), read(pdf[0]));
        assertEquals(2, pdf[1]);
    }

    @Test
    public void rawPdfIsThePageAtTheOffset() throws Exception {
        doc(null, "d1");
        // The file is the raw PDF at index 1 of the three ("d1/1"), and the count 3 is the number
        // of raw PDFs.
        Object[] pdf = ok(cb -> OperationsManagerNonQual.getDocumentRawPDF(user, "d1", 1, 1, cb));
        assertArrayEquals(pdf("d1/1", 1), read(pdf[0]));
        assertEquals(3, pdf[1]);
    }

    @Test
    public void approveSignsOneDocumentAndDeclinesOne() throws Exception {
        // Approves the first document and declines the second; the returned request lists each id
        // in its own array.
        Certificate crt = installedCertificate(user, PIN);
        server.addOperation("u1", "op1", crt.certificateId, null, null);
        doc("op1", "d1");
        doc("op1", "d2");
        Operation op = operations(null, null)[0];
        ApproveRequest r = ok(cb -> OperationsManagerNonQual.approveOperation(sdk.core, user, op,
                List.of(op.documents[0]), List.of(op.documents[1]), SignMode.attached, PIN, cb));
        assertEquals("op1 [d1] [d2]", r.operationId + " " + Arrays.toString(r.approvedDocumentIds) + " " + Arrays.toString(r.declinedDocumentIds));

        // The stand-in keeps only signatures it verified with the certificate's key.
        JSONObject approved = server.decisions("op1").getJSONObject("d1");
        assertEquals("approved attached", approved.getString("decision") + " " + approved.getString("signMode"));
        assertTrue(approved.has("signature"));
        // A declined document is recorded with its decision alone, with no sign mode or signature.
        assertEquals("{\"decision\":\"declined\"}", server.decisions("op1").getJSONObject("d2").toString());
    }

    @Test
    public void signDocumentsGivesASignaturePerDocument() throws Exception {
        Certificate crt = installedCertificate(user, PIN);
        doc(null, "d1");
        doc(null, "d2");
        List<Operation.Document> docs = List.of(describe("d1"), describe("d2"));
        // Results may come in any order, so they are gathered by document id and compared with the
        // signatures the server recorded for u1.
        SignResults[] results = ok(cb -> OperationsManagerNonQual.signDocuments(user, docs, new SignParams(crt.certificateId), PIN, cb));

        JSONObject got = new JSONObject();
        for (SignResults result : results) {
            got.put(result.documentId, result.signature);
        }
        assertEquals(2, results.length);
        assertEquals(server.signatures("u1").toString(), got.toString());
    }

    @Test
    public void signOfflineQueuesAnOperation() throws Exception {
        server.addCertificate("u1", cert("c1", "Crt", "active"));
        server.addOperation("u1", "op0", "c1", null, null);
        doc(null, "d1");
        doc(null, "d2");
        List<Operation.Document> docs = List.of(describe("d1"), describe("d2"));
        ApproveRequest r = ok(cb -> OperationsManagerNonQual.signDocumentsOffline(user, docs, new SignParams("c1"), cb));
        assertArrayEquals(new String[]{"d1", "d2"}, r.approvedDocumentIds);

        // Filtering by the returned id gives only the new operation, not op0, holding both
        // documents and no caption ("-").
        Operation[] ops = operations(null, r.operationId);
        assertEquals(1, ops.length);
        assertEquals(r.operationId + " c1 false [d1 name-d1, d2 name-d2] -", text(ops[0]));
    }

    @Test
    public void keysSourceIsTheStoredOneOfTheCertificate() {
        // Stores one KeyInfo for each KeysSourceIdentifier value under its own certificate id,
        // then reads each back by that id.
        for (KeysSourceIdentifier source : KeysSourceIdentifier.values()) {
            KeyInfo info = new KeyInfo(user.keyStoreId);
            info.certificateId = "c-" + source;
            info.keysSourceIdentifier = source;
            assertTrue(sdk.core.keyInfoStore.add(info));
        }
        for (KeysSourceIdentifier source : KeysSourceIdentifier.values()) {
            assertEquals(source, ok(cb -> KeysManagerNonQual.getKeysSourceIdentifier(user, "c-" + source, cb)));
        }
    }

    @Test
    public void policyIsTheUsersOne() {
        server.setPolicy("u1", true);
        // The policy flag set on the server arrives as Params.localView.
        assertTrue(((Params) ok(cb -> PolicyManager.getParams(user, cb))).localView);
    }

    @Test
    public void networkFailuresReachTheCallback() throws Exception {
        // An unknown document id comes back from the server as ERROR_INVALID_IDENTIFIER.
        NetworkError notFound = err(cb -> OperationsManager.getDocumentDescription(user, "nope", cb));
        assertEquals(NetworkError.ERROR_INVALID_IDENTIFIER, notFound.getType());

        // Binding port 0 and closing the socket gives a port with nothing listening, so the policy
        // call fails with IS_ERROR_NO_CONNECTION.
        ServerSocket free = new ServerSocket(0);
        free.close();
        User away = new User("u1", "http://127.0.0.1:" + free.getLocalPort(), null);
        assertEquals(NetworkError.IS_ERROR_NO_CONNECTION, ((NetworkError) err(cb -> PolicyManager.getParams(away, cb))).getType());

        // A task cancelled as it starts: the server takes the decision, the app hears nothing.
        server.addOperation("u1", "op1", "c1", null, null);
        doc("op1", "d1");
        Operation op = operations(null, null)[0];
        // cancel is set before the call. There is nothing to approve and one document to decline,
        // so no key source is passed.
        Cb dropped = new Cb();
        dropped.cancel = true;
        OperationsManagerNonQual.approveOperation(sdk.core, user, op, null, List.of(op.documents[0]), SignMode.detached, null, dropped);
        // Waits for the decision to reach the server and then one more second, so a late callback
        // would have had time to set ok or err.
        await(() -> decided("op1"));
        long settled = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > settled);
        assertNull(dropped.ok);
        assertNull(dropped.err);
    }

    @Test
    public void signingFailuresReachTheCallback() throws Exception {
        Certificate crt = installedCertificate(user, PIN);
        server.addOperation("u1", "op1", crt.certificateId, null, null);
        doc("op1", "d1");
        server.addOperation("u1", "op2", "c-elsewhere", null, null);
        doc("op2", "d2");
        Operation[] ops = operations(null, null);

        // A wrong typed PIN fails with ERROR_PASS_INCORRECT and op1 stays undecided.
        ApproveRequest wrongPin = err(cb -> OperationsManagerNonQual.approveOperation(sdk.core, user, ops[0],
                List.of(ops[0].documents), null, SignMode.detached, new KeysSourcePassword("0000"), cb));
        assertEquals(Error.ERROR_PASS_INCORRECT, wrongPin.error.getType());
        assertFalse(decided("op1"));

        // op2's certificate has no KeyInfo on this device, so approving and asking for its key
        // source both give type 35.
        ApproveRequest noKey = err(cb -> OperationsManagerNonQual.approveOperation(sdk.core, user, ops[1],
                List.of(ops[1].documents), null, SignMode.detached, PIN, cb));
        assertEquals(35, noKey.error.getType());
        assertEquals(35, ((Error) err(cb -> KeysManagerNonQual.getKeysSourceIdentifier(user, "c-elsewhere", cb))).getType());
    }

    /**
     * Lists u1's operations; callers pass a null type, and either null or one operation id.
     */
    private Operation[] operations(String type, String id) {
        return ok(cb -> OperationsManager.getOperationsList(user, type, id, cb));
    }

    private Operation.Document describe(String id) {
        return ok(cb -> OperationsManager.getDocumentDescription(user, id, cb));
    }

    /** Adds a document with its content, a two-page preview and three one-page raw PDFs. */
    private void doc(String operationId, String id) throws JSONException {
        // The raw PDFs are tagged id/0 to id/2, so a test can tell which page arrived.
        server.addDocument("u1", operationId, id, "name-" + id, ("content of " + id).getBytes(), pdf(id, 2),
                List.of(pdf(id + "/0", 1), pdf(id + "/1", 1), pdf(id + "/2", 1)),
                new JSONObject().put("previewAllowed", true).put("rawAllowed", true));
    }

    private boolean decided(String operationId) {
        // Any entry in the server's decisions means the operation was decided. A JSONException
        // becomes an AssertionError, so this can be used inside await().
        try { return server.decisions(operationId).length() > 0; } catch (JSONException e) { throw new AssertionError(e); }
    }

    private static JSONObject cert(String id, String type, String state) throws JSONException {
        // The request id is "r-" plus the id, which the expected list strings rely on.
        return new JSONObject().put("id", id).put("requestId", "r-" + id).put("type", type).put("state", state);
    }

    private static byte[] pdf(String text, int pages) {
        // Repeats " /Type /Page" once per page, matching the page counts the tests expect.
        return ("%PDF (" + text + ")" + " /Type /Page".repeat(pages)).getBytes();
    }

    private static byte[] read(Object file) throws IOException {
        return Files.readAllBytes(((File) file).toPath());
    }

    /** "id certificateId localView [docId name, ..] [label=value, ..]" ("-": no caption). */
    private static String text(Operation op) {
        return op.id + " " + op.certificateId + " " + op.localView + " "
                + Arrays.stream(op.documents).map(d -> d.id + " " + d.name).toList() + " "
                + (op.getDescription() == null ? "-" : op.getDescription().parseCaption().stream().map(c -> c.label + "=" + c.value).toList());
    }
}
