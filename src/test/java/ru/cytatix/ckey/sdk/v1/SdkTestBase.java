/*
 * Gives each test a newly started SDK under Robolectric and a running StubServer, and turns the
 * SDK's callback calls into blocking ones. A test passes a lambda to ok or err, outcome hands it a
 * new Cb, and Cb records whatever success or error arrives. Its value or error method then polls
 * through await until one of those fields is set. issue and installedCertificate chain such calls
 * to create a certificate request, sign it with a device key and install the result.
 */
package ru.cytatix.ckey.sdk.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;


import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import ru.cytatix.ckey.sdk.v1.OperationsManager.ApproveRequest;
import ru.cytatix.ckey.sdk.v1.OperationsManager.SignResults;
import ru.cytatix.ckey.sdk.v1.stub.StubServer;
import ru.cytatix.ckey.sdk.v1.utils.*;
import ru.cytatix.ckey.sdk.v1.utils.Error;

/**
 * Starts the SDK under Robolectric and the stand-in server on 127.0.0.1 for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected Application app;
    protected CKey sdk;
    protected StubServer server;

    @Before
    public void startSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears the static instance so that init starts from nothing rather than from the
        // previous test's SDK.
        CKey.instance = null;
        AtomicReference<CKey> started = new AtomicReference<>();
        // init reports through a callback, so the SDK is caught in an AtomicReference and awaited;
        // an init error fails the test at once.
        CKey.init(app, new InitCallback() {
            @Override
            public void success(CKey sdk) {
                started.set(sdk);
            }

            @Override
            public void error(Error error) {
                fail(error.getMessage());
            }
        });
        await(() -> started.get() != null);
        sdk = started.get();
        server = new StubServer();
        server.start();
    }

    @After
    public void stopServer() {
        // Runs after every test, so the next startSdk can start its own server.
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds, for ten seconds at most.
     */
    protected static void await(BooleanSupplier condition) {
        // Sets a 10000 ms deadline; with the 10 ms sleep below, that is roughly a thousand rounds
        // at most.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling the main looper is what runs work posted to the main thread, so callbacks
            // delivered there can set the values the condition checks.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt during the wait becomes a test failure.
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /**
     * Waits for the value that a callback sets.
     */
    protected static <T> T awaitValue(AtomicReference<T> value) {
        await(() -> value.get() != null);
        assertNotNull(value.get());
        return value.get();
    }

    /**
     * Requests a certificate and signs the request with the key; checks the certificate back.
     */
    protected Certificate issue(User user, KeyInfo key, KeysSource source) {
        // The request comes back as a Certificate, and the signed result must keep its requestId.
        Certificate request = ok(cb -> CertificatesManager.createCertificate(user, 7, "tpl", Map.of("CN", "Test"), false, cb));
        // The signed result must be an active certificate of type Crt, not a request.
        Certificate certificate = ok(cb -> BaseCertificatesManagerNonQual.signCertificateRequest(user, request, key, source, cb));
        assertEquals(request.requestId, certificate.requestId);
        assertEquals(Certificate.Type.Crt, certificate.type);
        assertEquals(Certificate.State.active, certificate.state);
        return certificate;
    }

    /**
     * A certificate of the user, issued and installed with a new key on the device.
     */
    protected Certificate installedCertificate(User user, KeysSource source) {
        KeyInfo key = new KeyInfo(user.keyStoreId);
        // The key must be stored before signing, and the assert fails if the store refuses it.
        assertTrue(sdk.core.keyInfoStore.add(key));
        Certificate certificate = issue(user, key, source);
        // installCertificate reports through the success(User) overload, which stores a User; the
        // three-argument overload would store a Certificate instead.
        assertTrue(ok(cb -> BaseCertificatesManagerNonQual.installCertificate(user, certificate, key, source, cb)) instanceof User);
        return certificate;
    }

    /**
     * T is inferred from the assignment at the call site, so a result of another type fails there
     * with a ClassCastException.
     */
    protected static <T> T ok(Consumer<Cb> call) {
        return outcome(call, false);
    }

    protected static <T> T err(Consumer<Cb> call) {
        return outcome(call, true);
    }

    /**
     * Calls with a new Cb and waits; returns the value, or the error if failure is expected.
     */
    private static <T> T outcome(Consumer<Cb> call, boolean failure) {
        Cb cb = new Cb();
        call.accept(cb);
        return failure ? cb.error() : cb.value();
    }

    /**
     * Keeps what any of the SDK's callbacks receives ("ok" for an empty success); cancels the task
     * when asked.
     */
    protected static class Cb implements CertificatesNetworkCallback, CertificateNetworkCallback, OperationsNetworkCallback,
            DocumentNetworkCallback, GetDocumentBinaryDataCallback, PDFNetworkCallback, ApproveRequestNetworkCallback,
            SignResultNetworkCallback, KeysSourceIdentifierCallback, PolicyNetworkCallback, UserCallback, SignCertificateRequestCallback,
            ExportPfxCallback, ImportPfxCallback, DeletePfxCallback {
        /**
         * These fields are volatile because callbacks may set them on other threads while the test
         * thread polls them.
         */
        volatile Object ok;
        volatile Object err;
        /**
         * When a test sets cancel, every task is cancelled the moment the SDK hands it over.
         */
        boolean cancel;

        public void success(Certificate[] v) { ok = v; }
        public void success(Certificate v) { ok = v; }
        public void success(Operation[] v) { ok = v; }
        public void success(Operation.Document v) { ok = v; }
        public void success(File v) { ok = v; }
        /**
         * Keeps the file and the page count together as a two-element array.
         */
        public void success(File v, int pages) { ok = new Object[]{v, pages}; }
        public void success(ApproveRequest v) { ok = v; }
        public void error(ApproveRequest v) { err = v; }
        public void success(SignResults[] v) { ok = v; }
        public void success(KeysSourceIdentifier v) { ok = v; }
        public void success(Params v) { ok = v; }
        public void success(User v) { ok = v; }
        /**
         * Only the certificate is kept; the user and the source are dropped.
         */
        public void success(User u, Certificate v, KeysSource s) { ok = v; }
        /**
         * An empty success stores the string "ok" so that completion differs from null, which
         * means still waiting.
         */
        public void success() { ok = "ok"; }
        public void error(Error e) { err = e; }
        public void error(NetworkError e) { err = e; }
        public void error(Error e, KeysSource s) { err = e; }
        public void error(NetworkError e, KeysSource s) { err = e; }
        public void onTaskCreated(AsyncTask task) { if (cancel) task.cancel(); }

        /**
         * Waits for the result, which must be a success.
         */
        @SuppressWarnings("unchecked")
        <T> T value() {
            await(() -> ok != null || err != null);
            // Passing the error's text as the message shows the unexpected error in the failure
            // report.
            assertNull(String.valueOf(err), err);
            return (T) ok;
        }

        /**
         * Waits for the result, which must be a failure.
         */
        @SuppressWarnings("unchecked")
        <T> T error() {
            await(() -> ok != null || err != null);
            // In the same way, an unexpected success is printed when the call should have failed.
            assertNull(String.valueOf(ok), ok);
            return (T) err;
        }
    }
}
