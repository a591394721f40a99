package ru.cytatix.ckey.sdk.v1;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import ru.cytatix.ckey.sdk.v1.stub.StubServer;
import ru.cytatix.ckey.sdk.v1.utils.*;
import ru.cytatix.ckey.sdk.v1.utils.Error;

/**
 * Example of the SDK: a caller app's part, with Robolectric as the host app and {@link StubServer}
 * as the server. It requests, signs, installs, exports and imports a certificate, then approves and
 * declines documents of an operation on the SDK's screen, printing each result. Not a test: no
 * assertions, and surefire's name patterns skip it. Run it with
 * {@code mvn -B test -Dtest=SdkExample -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    private static final String SECRET = "alice-secret", PIN = "1234", PFX_PIN = "5678";
    private static final byte[] PDF = "%PDF-1.4\n1 0 obj << /Type /Page >> endobj\n%%EOF\n".getBytes(); // a preview
    private final Application app = RuntimeEnvironment.getApplication();
    private OperationActivity screen;

    /** Catches what a callback of the SDK reports; an error stops the example. */
    private static class Got implements InitCallback, CertificateNetworkCallback, CertificatesNetworkCallback,
            SignCertificateRequestCallback, UserCallback, ExportPfxCallback, ImportPfxCallback, ApproveRequestNetworkCallback {
        volatile Object value;

        public void success(CKey sdk) { value = sdk; }
        public void success(Certificate c) { value = c; }
        public void success(Certificate[] list) { value = list; }
        public void success(User u, Certificate c, KeysSource s) { value = c; }
        public void success(User u) { value = u; }
        public void success() { value = "done"; }
        public void success(OperationsManager.ApproveRequest r) { value = r; }
        public void error(Error e) { fail(e); }
        public void error(NetworkError e) { fail(e); }
        public void error(Error e, KeysSource s) { fail(e); }
        public void error(NetworkError e, KeysSource s) { fail(e); }
        public void error(OperationsManager.ApproveRequest r) { fail(r.error != null ? r.error : r.networkError); }
        void fail(Object e) { value = new IllegalStateException("SDK error: " + e); }

        @SuppressWarnings("unchecked")
        <T> T get() {
            await(() -> value != null);
            if (value instanceof IllegalStateException e) throw e;
            return (T) value;
        }
    }

    @Test
    public void run() throws Exception {
        // 1. The stand-in server and the user's certificates on it.
        StubServer server = new StubServer();
        server.start();
        server.addUser("alice", SECRET);
        long now = System.currentTimeMillis() / 1000, year = 365L * 24 * 3600;
        server.addCertificate("alice", new JSONObject().put("id", "crt-web").put("type", "Crt").put("state", "active")
                .put("startTime", now - year).put("endTime", now + year));
        server.addCertificate("alice", new JSONObject().put("id", "crt-old").put("type", "Crt").put("state", "out_of_order")
                .put("startTime", now - 3 * year).put("endTime", now - year));

        // 2. The SDK and a legacy user of that server.
        Got init = new Got();
        CKey.init(app, init);
        init.get();
        User user = new User("alice", server.url(), new LegacyProtocol(SECRET));

        // 3. Request a certificate; sign and install it with the PIN typed on the SDK's screen.
        Got created = new Got();
        CertificatesManager.createCertificate(user, 1, "sign", Map.of("CN", "Alice"), false, created);
        Certificate request = created.get();
        System.out.println("certificate request: " + request);
        Got signed = new Got();
        BaseCertificatesManagerNonQual.signCertificateRequest(null, user, request, KeysSourceIdentifier.password, signed);
        enterPin();
        Certificate cert = signed.get();
        System.out.println("signed: " + cert);
        Got installed = new Got();
        BaseCertificatesManagerNonQual.installCertificate(user, cert, installed);
        enterPin();
        installed.get();
        System.out.println("installed on this device: " + (BaseCertificatesManagerNonQual.isCertificateInstalled(user, cert).getType() == 0));
        for (Certificate c : listCertificates(user)) {
            System.out.println("certificate on the server: " + c);
        }

        // 4. Export the PFX, then import it as on a new device.
        Got exported = new Got();
        BaseCertificatesManagerNonQual.exportPfx(user, cert, PIN, PFX_PIN, exported);
        System.out.println("exported PFX: " + exported.get());
        app.getSharedPreferences("ckey_storage", Context.MODE_PRIVATE).edit().clear().commit(); // as a reinstall does
        // The device PIN is kept on user activation, outside this SDK part: hence this package.
        CKey.getInstance().core.storage.savePin(user.keyStoreId, PIN);
        Certificate listed = Arrays.stream(listCertificates(user)).filter(c -> c.id.equals(cert.id)).findFirst().get();
        System.out.println("accessible before import: " + (BaseCertificatesManagerNonQual.isCertificateAccessibleOnThisDevice(user, listed).getType() == 0));
        Got imported = new Got();
        BaseCertificatesManagerNonQual.importPfx(user, listed, PIN, PFX_PIN, imported);
        System.out.println("imported PFX (exported=" + listed.exported + "): " + imported.get());
        System.out.println("accessible after import: " + (BaseCertificatesManagerNonQual.isCertificateAccessibleOnThisDevice(user, listed).getType() == 0));

        // 5. An operation of two documents for that certificate, on the SDK's screen.
        String opId = "op-pay-1";
        server.addOperation("alice", opId, cert.id, "Payment: 100 RUB\nTo: Bob",
                new JSONObject().put("selectionMode", "ForcePartialPackageOperation"));
        server.addDocument("alice", opId, "doc-a", "invoice.pdf", "invoice 42".getBytes(), PDF, null, new JSONObject().put("previewAllowed", true));
        server.addDocument("alice", opId, "doc-b", "act.pdf", "act 42".getBytes(), PDF, null, new JSONObject().put("previewAllowed", true));

        Got approved = showOperation(user, opId);
        untick(2); // doc-b: the list holds a box and a button per document
        click(R.id.ckey_button_primary);
        print("confirmed", approved.get());

        Got declined = showOperation(user, opId);
        untick(0); // doc-a
        click(R.id.ckey_button_secondary);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Yes
        print("declined", declined.get());
        JSONObject decisions = server.decisions(opId);
        for (String doc : new String[]{"doc-a", "doc-b"}) {
            JSONObject d = decisions.getJSONObject(doc);
            System.out.println("server decision on " + doc + ": " + (d.getString("decision") + " " + d.optString("signMode")).trim());
        }

        // 6. Done.
        server.stop();
        System.out.println("done");
    }

    private static Certificate[] listCertificates(User user) {
        Got list = new Got();
        CertificatesManager.listCertificates(user, list);
        return list.get();
    }

    private Got showOperation(User user, String opId) {
        Got result = new Got();
        OperationsManagerNonQual.showOperation(null, user, opId, new String[]{"doc-a", "doc-b"},
                OperationsManager.SignMode.detached, true, false, false, result);
        startScreen();
        return result;
    }

    private static void print(String what, OperationsManager.ApproveRequest r) {
        System.out.println(what + " " + r.operationId + ": approved " + Arrays.toString(r.approvedDocumentIds) + ", declined " + Arrays.toString(r.declinedDocumentIds));
    }

    /** Starts the screen that the SDK asked for, as Android would. */
    private void startScreen() {
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        screen = Robolectric.buildActivity(OperationActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private void enterPin() {
        startScreen();
        EditText pin = screen.findViewById(R.id.ckey_pin);
        await(() -> pin.getVisibility() == View.VISIBLE);
        pin.setText(PIN);
        click(R.id.ckey_button_primary);
    }

    private void untick(int child) {
        ViewGroup list = screen.findViewById(R.id.ckey_documents);
        await(() -> list.getChildCount() > child);
        ((CheckBox) list.getChildAt(child)).setChecked(false);
    }

    private void click(int id) {
        View view = screen.findViewById(id);
        await(() -> view.getVisibility() == View.VISIBLE);
        view.performClick();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    private static void await(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(10_000_000);
        }
    }
}
