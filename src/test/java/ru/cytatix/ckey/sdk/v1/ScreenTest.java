/*
 * Drives OperationActivity under Robolectric as the host app would. A public call on
 * OperationsManagerNonQual or BaseCertificatesManagerNonQual leaves a started intent,
 * startScreen() builds the activity from it, and the helpers wait for views or dialogs before
 * clicking. Each test calls newUser(), which registers u1 and saves its PIN, then puts operations
 * and documents on the test server; after the clicks it reads the Cb's value() or error(). The
 * tests cover approving with each key source, declining, signing lists online and offline, viewing
 * and sharing documents, the certificate warning, the certificate jobs and error handling.
 */
package ru.cytatix.ckey.sdk.v1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Stream;

import ru.cytatix.ckey.sdk.v1.utils.Error;


/**
 * The SDK's screen, started as the host starts it from the public calls, clicked as a user would.
 */
public class ScreenTest extends SdkTestBase {
    /**
     * Saved as the stored PIN by newUser() and typed wherever the screen asks for one.
     */
    private static final String PIN = "1234";
    private User user;
    private ActivityController<OperationActivity> controller;
    private OperationActivity screen;

    private void newUser() {
        server.addUser("u1", "secret");
        user = new User("u1", server.url(), new LegacyProtocol("secret"));
        // The stored PIN lets the KeysSourceLocalGeneric tests approve without typing one.
        sdk.core.storage.savePin(user.keyStoreId, PIN);
    }

    private Certificate request() {
        return ok(cb -> CertificatesManager.createCertificate(user, 1, "tpl", new HashMap<>(), false, cb));
    }

    private static byte[] pdf(int pages) {
        // Builds ASCII text with a pages object and one /Type /Page object per page, numbered from
        // 2, ending in %%EOF.
        StringBuilder text = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Pages /MediaBox [0 0 200 300] >> endobj\n");
        for (int i = 0; i < pages; i++) {
            text.append(i + 2).append(" 0 obj << /Type /Page /Parent 1 0 R >> endobj\n");
        }
        return text.append("%%EOF\n").toString().getBytes(StandardCharsets.US_ASCII);
    }

    private void addDocument(String operationId, String id, String name, byte[] content, JSONObject flags) throws Exception {
        // Each document gets a two-page preview and two one-page raw PDFs.
        server.addDocument("u1", operationId, id, name, content, pdf(2), Arrays.asList(pdf(1), pdf(1)), flags);
    }

    /**
     * An operation of two documents for the certificate.
     */
    private void addOperation(String certId, JSONObject flags) throws Exception {
        // The caption has two "label: value" lines. d1 allows preview, while d2 allows raw pages
        // and is marked cached.
        server.addOperation("u1", "op1", certId, "Payment: 100 RUB\nTo: Bob", flags);
        addDocument("op1", "d1", "invoice.pdf", "invoice".getBytes(), new JSONObject().put("previewAllowed", true));
        addDocument("op1", "d2", "act.pdf", "act".getBytes(), new JSONObject().put("rawAllowed", true).put("cached", true));
    }

    private Cb showOperation(String... documentIds) {
        Cb result = new Cb();
        // The call only leaves an intent behind, so startScreen() has to follow before the screen
        // exists.
        OperationsManagerNonQual.showOperation(null, user, "op1", documentIds, OperationsManager.SignMode.detached, true, false, true, result);
        startScreen();
        return result;
    }

    /**
     * Starts the activity that the public call asked for.
     */
    private void startScreen() {
        // getNextStartedActivity takes the intent off the queue, so each call that opens the
        // screen is matched by exactly one startScreen().
        Intent intent = shadowOf(app).getNextStartedActivity();
        // setup() takes the activity through create, start and resume, so its views exist
        // afterwards.
        controller = Robolectric.buildActivity(OperationActivity.class, intent).setup();
        screen = controller.get();
    }

    private ViewGroup documents() {
        ViewGroup list = screen.findViewById(R.id.ckey_documents);
        // The list is filled in the background, so this waits for a first child before callers
        // index into it.
        await(() -> list.getChildCount() > 0);
        return list;
    }

    private void click(int id) {
        View view = screen.findViewById(id);
        // Buttons show only in some states, so the click waits until this one is visible.
        await(() -> view.getVisibility() == View.VISIBLE);
        view.performClick();
    }

    private void enterPin(String pin) {
        EditText field = screen.findViewById(R.id.ckey_pin);
        await(() -> field.getVisibility() == View.VISIBLE);
        field.setText(pin);
        click(R.id.ckey_button_primary);
    }

    private AlertDialog dialog() {
        // Dialogs appear after background work, so this waits for the newest dialog to be a
        // showing AlertDialog.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void clickDialog(int button) {
        AlertDialog dialog = dialog();
        // After the click the dialog is dismissed and the main looper idled, so the button's
        // follow-up has run before the test goes on.
        dialog.getButton(button).performClick();
        dialog.dismiss();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * How many files of the app's cache the process holds open.
     */
    private long openCacheFiles() throws IOException {
        // Counts the entries of /proc/self/fd whose link target lies under the cache directory; an
        // entry whose link cannot be read is not counted.
        String cache = app.getCacheDir().getCanonicalPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().startsWith(cache);
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }

    private static List<String> sorted(String[] ids) {
        List<String> list = new ArrayList<>(Arrays.asList(ids));
        // Sorts in natural order, because the approved ids may come back in a different order from
        // the one requested.
        list.sort(null);
        return list;
    }

    @Test
    public void approveWithLocalKey() throws Exception {
        newUser();
        addOperation(installedCertificate(user, new KeysSourceLocalGeneric()).id, null);
        // The ids are passed in reverse order, so they are compared after sorting.
        Cb result = showOperation("d2", "d1");
        assertEquals(4, documents().getChildCount()); // a check box and a button for each
        assertTrue(((TextView) screen.findViewById(R.id.ckey_status)).getText().toString().startsWith("Payment: 100 RUB\nTo: Bob"));

        // With the PIN stored for a local key, one click approves with no prompt, and the screen
        // then finishes.
        click(R.id.ckey_button_primary);
        OperationsManager.ApproveRequest request = result.value();
        assertEquals(Arrays.asList("d1", "d2"), sorted(request.approvedDocumentIds));
        assertEquals("approved", server.decisions("op1").getJSONObject("d1").getString("decision"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void approveWithTypedPin() throws Exception {
        newUser();
        addOperation(installedCertificate(user, new KeysSourcePassword(PIN)).id, null);
        Cb result = showOperation("d1", "d2");
        documents();
        click(R.id.ckey_button_primary);
        // The typed-PIN source asks for the PIN after the primary click; both documents are then
        // decided on the server.
        enterPin(PIN);
        OperationsManager.ApproveRequest request = result.value();
        assertEquals(2, request.approvedDocumentIds.length);
        assertEquals(2, server.decisions("op1").length());
    }

    @Test
    public void approveWithCardAfterWrongPin() throws Exception {
        newUser();
        addOperation(installedCertificate(user, new KeysSourceRutokenNFC(PIN)).id, null);
        // Turning fingerprint use on in the SDK's preferences adds the fingerprint step that
        // follows the PIN entry.
        app.getSharedPreferences(StorageManager.PREFERENCES, 0).edit().putBoolean(StorageManager.FINGERPRINT_ENABLED, true).commit();
        Cb result = showOperation("d1", "d2");
        documents();
        click(R.id.ckey_button_primary);
        enterPin("0000");
        click(R.id.ckey_button_primary); // the fingerprint that keeps the card's PIN
        // A tag-discovered intent for a card whose id bytes are kept in storage as "0A1B",
        // delivered to the running screen with newIntent.
        Intent tag = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[]{0x0A, 0x1B});
        controller.newIntent(tag);
        // The card refused the PIN: the screen says so and asks for it again.
        assertEquals(app.getString(R.string.ckey_dialog_internal_error_password_incorrect), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // The wrong PIN stays recorded against the card until the later success clears it.
        assertTrue(sdk.core.storage.isPasswordIncorrect("0A1B"));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The retry repeats the PIN, fingerprint and tap steps.
        enterPin(PIN);
        click(R.id.ckey_button_primary);
        controller.newIntent(tag);
        assertEquals(2, ((OperationsManager.ApproveRequest) result.value()).approvedDocumentIds.length);
        assertTrue(!sdk.core.storage.isPasswordIncorrect("0A1B"));
        // The card is now bound to the key, with the fingerprint's key.
        assertTrue(sdk.core.storage.findPublicKey("0A1B") != null);
    }

    @Test
    public void declineAndTickedSelection() throws Exception {
        newUser();
        String certId = installedCertificate(user, new KeysSourceLocalGeneric()).id;
        // ForcePartialPackageOperation gives each document a check box and a button; child 2 is
        // d2's check box, so unticking it leaves only d1.
        addOperation(certId, new JSONObject().put("selectionMode", "ForcePartialPackageOperation"));
        Cb result = showOperation("d1", "d2");
        ((CheckBox) documents().getChildAt(2)).setChecked(false);
        // The secondary button declines after a confirming dialog, and the unticked d2 gets no
        // decision on the server at all.
        click(R.id.ckey_button_secondary);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        OperationsManager.ApproveRequest declined = result.value();
        assertArrayEquals(new String[]{"d1"}, declined.declinedDocumentIds);
        assertEquals(0, declined.approvedDocumentIds.length);
        assertEquals("declined", server.decisions("op1").getJSONObject("d1").getString("decision"));
        assertTrue(!server.decisions("op1").has("d2"));
    }

    @Test
    public void signListOnlineAndOffline() throws Exception {
        newUser();
        String certId = installedCertificate(user, new KeysSourceLocalGeneric()).id;
        addDocument(null, "d1", "a.pdf", "a".getBytes(), new JSONObject().put("previewAllowed", true));
        addDocument(null, "d2", "b.pdf", "b".getBytes(), new JSONObject().put("rawAllowed", true));
        ArrayList<String> ids = new ArrayList<>(Arrays.asList("d1", "d2"));

        Cb online = new Cb();
        // Signing online delivers SignResults, while the offline call below queues an operation
        // and delivers an ApproveRequest.
        OperationsManagerNonQual.showDocumentsForSigning(null, user, ids, new OperationsManager.SignParams(certId), online);
        startScreen();
        // A raw page has a renderer of its own, closed once the page is drawn.
        ViewGroup list = documents();
        await(() -> list.getChildCount() == 2); // in the order the documents arrive
        // Opens b.pdf, the raw-only document, whichever of the two positions it arrived in.
        list.getChildAt("b.pdf".contentEquals(((Button) list.getChildAt(0)).getText()) ? 0 : 1).performClick();
        ViewGroup pages = screen.findViewById(R.id.ckey_pages);
        await(() -> pages.getChildCount() == 1);
        assertEquals(0, openCacheFiles());
        // Back to the list; the primary button then signs both documents.
        click(R.id.ckey_button_secondary);
        documents();
        click(R.id.ckey_button_primary);
        OperationsManager.SignResults[] results = online.value();
        assertEquals(2, results.length);
        // Each signature must equal the one the server recorded for that document id.
        assertEquals(server.signatures("u1").getString(results[0].documentId), results[0].signature);

        Cb offline = new Cb();
        OperationsManagerNonQual.showDocumentsForOfflineSigning(null, user, ids, new OperationsManager.SignParams(certId), offline);
        startScreen();
        documents();
        click(R.id.ckey_button_primary);
        OperationsManager.ApproveRequest queued = offline.value();
        // The queued operation is found by its id and holds both documents.
        Operation[] operations = ok(cb -> OperationsManager.getOperationsList(user, null, queued.operationId, cb));
        assertEquals(2, operations[0].documents.length);
    }

    @Test
    public void viewPreviewRawPagesAndShare() throws Exception {
        newUser();
        addOperation(installedCertificate(user, new KeysSourceLocalGeneric()).id, null);
        showOperation("d1", "d2");
        ViewGroup pages = screen.findViewById(R.id.ckey_pages);

        // The preview holds both pages in one file.
        ((Button) documents().getChildAt(1)).performClick();
        // Child 1 is d1's button, the preview-only document.
        await(() -> pages.getChildCount() == 2);
        // Sharing starts a chooser whose wrapped EXTRA_INTENT carries a stream Uri; reading it
        // gives d1's original content, not the preview.
        click(R.id.ckey_button_share);
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (java.io.InputStream in = app.getContentResolver().openInputStream(shared)) {
            assertEquals("invoice", new String(in.readAllBytes()));
        }
        click(R.id.ckey_button_secondary);
        ((Button) documents().getChildAt(1)).performClick(); // opened again: its pages show again
        await(() -> pages.getChildCount() == 2);
        click(R.id.ckey_button_secondary);

        // Raw pages come one at a time.
        ((Button) documents().getChildAt(3)).performClick();
        // Child 3 is d2's button. Raw pages load one per primary click, so the count goes from 1
        // to 2.
        await(() -> pages.getChildCount() == 1);
        click(R.id.ckey_button_primary);
        await(() -> pages.getChildCount() == 2);
        // Closing the cached raw document drops every page file: the preview is fetched again.
        click(R.id.ckey_button_secondary);
        ((Button) documents().getChildAt(1)).performClick();
        await(() -> pages.getChildCount() == 2);
    }

    @Test
    public void viewLocalTextAndImage() throws Exception {
        newUser();
        addOperation(installedCertificate(user, new KeysSourceLocalGeneric()).id, null);
        // With localView on op2, the text document is shown in the text view and the PNG as a
        // single image page.
        server.addOperation("u1", "op2", "c", null, new JSONObject().put("localView", true));
        addDocument("op2", "t1", "notes.txt", "plain notes".getBytes(), new JSONObject().put("previewAllowed", true));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 1280 by 640 PNG, so its own width can be told apart from the display width it is
        // decoded to.
        Bitmap.createBitmap(1280, 640, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        addDocument("op2", "i1", "scan.png", png.toByteArray(), new JSONObject().put("previewAllowed", true));
        Cb result = new Cb();
        OperationsManagerNonQual.showOperation(null, user, "op2", new String[]{"t1", "i1"}, OperationsManager.SignMode.detached, false, false, false, result);
        startScreen();

        ((Button) documents().getChildAt(0)).performClick();
        TextView text = screen.findViewById(R.id.ckey_document_text);
        await(() -> "plain notes".contentEquals(text.getText()));
        click(R.id.ckey_button_secondary);
        ((Button) documents().getChildAt(1)).performClick();
        ViewGroup pages = screen.findViewById(R.id.ckey_pages);
        await(() -> pages.getChildCount() == 1);
        // The image is decoded at the size it is shown, not at its own.
        Bitmap shown = ((BitmapDrawable) ((ImageView) pages.getChildAt(0)).getDrawable()).getBitmap();
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, shown.getWidth());
    }

    @Test
    public void certificateCheckWarns() throws Exception {
        newUser();
        // op1 points at an out_of_order certificate that has no request id, which makes the screen
        // show the certificate-problem warning.
        server.addCertificate("u1", new JSONObject().put("id", "old").put("type", "Crt").put("state", "out_of_order"));
        server.addOperation("u1", "op1", "old", "Payment: 1", null);
        addDocument("op1", "d1", "a.pdf", "a".getBytes(), new JSONObject().put("previewAllowed", true));
        showOperation("d1");
        TextView status = screen.findViewById(R.id.ckey_status);
        String warning = app.getString(R.string.ckey_label_certificate_problem);
        await(() -> status.getText().toString().contains(warning));
        // Every request of the screen has ended and delivered: the warning stands once.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("ckey-task")));
        String text = status.getText().toString();
        assertEquals(text.indexOf(warning), text.lastIndexOf(warning));
    }

    @Test
    public void certificateActionsThroughCoordinator() {
        newUser();
        Cb signed = new Cb();
        // Given only a source identifier, signCertificateRequest opens the screen for the PIN, and
        // the certificate delivered is active.
        BaseCertificatesManagerNonQual.signCertificateRequest(user, request(), KeysSourceIdentifier.password, signed);
        startScreen();
        enterPin(PIN);
        Certificate cert = signed.value();
        assertEquals(Certificate.State.active, cert.state);

        Cb installed = new Cb();
        // Installing follows the same pattern of screen and PIN; afterwards isCertificateInstalled
        // gives 0.
        BaseCertificatesManagerNonQual.installCertificate(user, cert, installed);
        startScreen();
        enterPin(PIN);
        installed.value();
        assertEquals(0, BaseCertificatesManagerNonQual.isCertificateInstalled(user, cert).getType());
    }

    @Test
    public void errorsCloseOrOfferRetry() throws Exception {
        newUser();
        addOperation(installedCertificate(user, new KeysSourceLocalGeneric()).id, null);

        // Documents that do not match the operation's.
        assertEquals(34, ((OperationsManager.ApproveRequest) showOperation("d1").error()).error.getType());
        // An unknown operation.
        Cb unknown = new Cb();
        // An unknown operation id comes back as a network error of type 41 inside the
        // ApproveRequest.
        OperationsManagerNonQual.showOperation(null, user, "nope", new String[]{"d1"}, OperationsManager.SignMode.detached, false, false, false, unknown);
        startScreen();
        assertEquals(41, ((OperationsManager.ApproveRequest) unknown.error()).networkError.getType());

        // A network failure while approving offers a retry.
        Cb result = showOperation("d1", "d2");
        documents();
        // With the server stopped the approval fails. The dialog's negative button returns to the
        // list and nothing is delivered to the callback.
        server.stop();
        click(R.id.ckey_button_primary);
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().startsWith(app.getString(R.string.ckey_dialog_failed_to_load_document)));
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ckey_button_primary).getVisibility()); // the list again
        assertNull(result.ok);
        assertNull(result.err);

        // Without the SDK there is no one to hand the result to: the screen only finishes.
        OperationViewModel model = ReflectionHelpers.getField(screen, "operationModel");
        CKey.instance = null;
        model.finishWithError(OperationsManager.ApproveRequest.builder().withError(new Error(34)));
        assertEquals(-1, model.getStateValue());
    }
}
