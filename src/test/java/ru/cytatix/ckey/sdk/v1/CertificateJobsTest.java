/*
 * Drives the certificate jobs of CertificatesManager through their callbacks, against the test
 * server and the SDK's key-info store. Each test builds a user with legacy() or crypto(), which
 * also registers that user on the server, and adds key infos with key(). call() runs one
 * asynchronous job and blocks until its Cb holds a success or an error, and error() asserts and
 * casts the error. Later steps (install, export, import, delete) take the certificate that issue()
 * or request() produced earlier in the same test. Clearing CKey.instance turns each later job into
 * an error.
 */
package ru.cytatix.ckey.sdk.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.cytatix.ckey.sdk.v1.CertificatesManager.*;

import android.content.Context;
import android.util.Base64;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import ru.cytatix.ckey.sdk.v1.utils.Error;
import ru.cytatix.ckey.sdk.v1.utils.NetworkError;

/**
 * The certificate jobs end to end against the stand-in server: request, sign, install, and the
 * PFX export, import and deletion, and the errors that stop them.
 */
public class CertificateJobsTest extends SdkTestBase {

    @Test
    public void signsRequestWithTypedThenStoredPin() {
        // Two key infos of one user: the first is issued with a typed PIN before any PIN is
        // stored, and the second with KeysSourceLocalGeneric after one is saved.
        User u = legacy();
        KeyInfo typed = key(u);
        KeyInfo stored = key(u);
        // No PIN is stored yet, so this succeeds only with the typed one.
        Certificate first = issue(u, typed, new KeysSourcePassword("1111"));
        sdk.core.storage.savePin(u.keyStoreId, "2222");
        Certificate second = issue(u, stored, new KeysSourceLocalGeneric());
        // getKeyInfos returns the infos in the order key() added them, so index 0 is the typed-PIN
        // key and index 1 the stored-PIN one, each with the request id of its own certificate.
        List<KeyInfo> infos = sdk.core.keyInfoStore.getKeyInfos(u.keyStoreId);
        assertEquals(first.requestId, infos.get(0).requestId);
        assertEquals(second.requestId, infos.get(1).requestId);
    }

    @Test
    public void signsRequestWithDistributedKey() {
        User u = crypto();
        // The KeyInfo passed here is never added to the store, yet afterwards the store holds
        // exactly one info with the request id, so signing with the crypto-key protocol stores it
        // itself.
        Certificate crt = issue(u, new KeyInfo(u.keyStoreId), new KeysSourceLocalGeneric());
        List<KeyInfo> infos = sdk.core.keyInfoStore.getKeyInfos(u.keyStoreId);
        assertEquals(1, infos.size());
        assertEquals(crt.requestId, infos.get(0).requestId);
        // The stored public part is the key the server certified.
        String content = new String(Base64.decode(crt.getContent(), Base64.DEFAULT), StandardCharsets.UTF_8);
        // The Base64 content, decoded as UTF-8, must hold a line "publicKey=<cryptoKey>" ending in
        // a newline, where cryptoKey is the stored info's value.
        assertTrue(content, content.contains("publicKey=" + infos.get(0).cryptoKey + "\n"));
    }

    @Test
    public void installsCertificateWithGivenKeyInfo() {
        // The same issue and install path runs once per protocol, each pass with its own
        // registered user, key and source.
        for (User u : List.of(legacy(), crypto())) {
            KeyInfo k = key(u);
            KeysSource s = new KeysSourcePassword("1111");
            Certificate crt = issue(u, k, s);
            // On success installCertificate hands the User to its callback, and
            // isCertificateInstalled then gives type 0.
            assertTrue(call(cb -> installCertificate(u, crt, k, s, cb)) instanceof User);
            assertEquals(0, isCertificateInstalled(u, crt).getType());
        }
    }

    @Test
    public void installsCertificateFoundByRequestId() {
        User u = legacy();
        // The overload without a KeyInfo has to find the key itself; with a stored PIN, local
        // signing needs no typed one.
        sdk.core.storage.savePin(u.keyStoreId, "1234");
        Certificate crt = issue(u, key(u), new KeysSourceLocalGeneric());
        assertTrue(call(cb -> installCertificate(u, crt, cb)) instanceof User);
        assertEquals(0, isCertificateInstalled(u, crt).getType());
    }

    @Test
    public void exportsImportsAndDeletesPfx() throws Exception {
        User u = legacy();
        sdk.core.storage.savePin(u.keyStoreId, "1234");
        Certificate crt = issue(u, key(u), new KeysSourceLocalGeneric());
        assertTrue(call(cb -> installCertificate(u, crt, cb)) instanceof User);
        // The export takes password "1234" and name "pfx", and an empty success comes back from
        // call() as "ok".
        assertEquals("ok", call(cb -> exportPfx(u, crt, "1234", "pfx", cb)));

        // A fresh key store, as on another device.
        assertTrue(app.getSharedPreferences(StorageManager.PREFERENCES, Context.MODE_PRIVATE).edit().clear().commit());
        // With the preferences cleared, the certificate is read back from the server list, where
        // exported is set, and this listed copy is the one imported and deleted.
        Certificate listed = ((Certificate[]) call(cb -> listCertificates(u, cb)))[0];
        assertTrue(listed.exported);
        assertEquals("ok", call(cb -> importPfx(u, listed, "5678", "pfx", cb)));
        assertEquals(0, isCertificateAccessibleOnThisDevice(u, listed).getType());

        assertEquals("ok", call(cb -> deletePfx(u, listed, cb)));
        // After deletePfx the server reports exported false for the user's first certificate.
        assertFalse(server.certificates(u.userId).getJSONObject(0).getBoolean("exported"));
    }

    @Test
    public void signingIsRefused() {
        User u = legacy();
        KeyInfo k = key(u);
        Certificate req = request(u);
        KeysSource local = new KeysSourceLocalGeneric();
        // The first three refusals, in order: a user with a null protocol gives type 13, an NFC
        // card source for a crypto-key user gives 56, and a legacy user with no stored PIN and a
        // local source gives 4.
        assertEquals(13, error(sign(new User(u.userId, server.url(), null), req, k, local)).getType());
        assertEquals(56, error(sign(crypto(), req, k, new KeysSourceRutokenNFC("1111"))).getType());
        assertEquals(4, error(sign(u, req, k, local)).getType());

        // Once a PIN is stored the same local call succeeds. A wrong typed PIN gives type 37 with
        // the same message as Error(37, 0x8010006B), so the native code is passed on into the
        // error.
        sdk.core.storage.savePin(u.keyStoreId, "1234");
        assertTrue(sign(u, req, k, local) instanceof Certificate);
        Error wrongPin = error(sign(u, req, k, new KeysSourcePassword("0000")));
        assertEquals(37, wrongPin.getType());
        assertEquals(new Error(37, 0x8010006B).getMessage(), wrongPin.getMessage());

        // With the request marked active, the call that succeeded just above fails with type 34.
        req.state = Certificate.State.active;
        assertEquals(34, error(sign(u, req, k, local)).getType());
    }

    @Test
    public void refusesKeysNotExportableAndUninitialisedSdk() {
        User u = legacy();
        // A key marked not exportable and tied to c1, with a hand-built active certificate whose
        // keys are on the device, makes exportPfx fail with type 47.
        KeyInfo k = new KeyInfo(u.keyStoreId);
        k.exportable = false;
        k.certificateId = "c1";
        assertTrue(sdk.core.keyInfoStore.add(k));
        Certificate c = new Certificate();
        c.id = c.certificateId = "c1";
        c.requestId = "r1";
        c.type = Certificate.Type.Crt;
        c.state = Certificate.State.active;
        c.keysOnDevice = true;
        assertEquals(47, error(call(cb -> exportPfx(u, c, "1234", "pfx", cb))).getType());

        // With no SDK instance, createCertificate reports NetworkError.ERROR_NOT_INITIALIZATED,
        // and each of the six jobs below reports Error type 53.
        CKey.instance = null;
        Object created = call(cb -> createCertificate(u, 1, "tpl", Map.of("CN", "x"), false, cb));
        assertEquals(NetworkError.ERROR_NOT_INITIALIZATED, ((NetworkError) created).getType());
        KeysSource s = new KeysSourceLocalGeneric();
        for (Consumer<Cb> job : List.<Consumer<Cb>>of(
                cb -> signCertificateRequest(u, c, k, s, cb),
                cb -> installCertificate(u, c, k, s, cb),
                cb -> installCertificate(u, c, cb),
                cb -> exportPfx(u, c, "1234", "pfx", cb),
                cb -> importPfx(u, c, "1234", "pfx", cb),
                cb -> deletePfx(u, c, cb))) {
            assertEquals(53, error(call(job)).getType());
        }
    }

    /**
     * Registers u1 with a secret and returns a user whose LegacyProtocol holds the same secret.
     */
    private User legacy() {
        server.addUser("u1", "secret");
        return new User("u1", server.url(), new LegacyProtocol("secret"));
    }

    /**
     * Registers u2 with a null secret and returns a user on ProtocolCryptoKey.
     */
    private User crypto() {
        server.addUser("u2", null);
        return new User("u2", server.url(), new ProtocolCryptoKey());
    }

    /**
     * Adds a fresh KeyInfo under the user's keyStoreId and asserts that the store accepted it.
     */
    private KeyInfo key(User u) {
        KeyInfo k = new KeyInfo(u.keyStoreId);
        assertTrue(sdk.core.keyInfoStore.add(k));
        return k;
    }

    private Certificate request(User u) {
        return ok(cb -> createCertificate(u, 7, "tpl", Map.of("CN", "Test"), false, cb));
    }

    private Object sign(User u, Certificate req, KeyInfo k, KeysSource s) {
        return call(cb -> signCertificateRequest(u, req, k, s, cb));
    }

    /**
     * Fails with the actual result in the message unless it is an Error, then returns it cast.
     */
    private static Error error(Object r) {
        assertTrue(String.valueOf(r), r instanceof Error);
        return (Error) r;
    }

    /** Runs an SDK call and waits for what its callback receives ("ok" for an empty success). */
    private static Object call(Consumer<Cb> job) {
        Cb cb = new Cb();
        job.accept(cb);
        // Polls until the callback holds either outcome; ok is checked first, so a callback that
        // got both returns the success.
        await(() -> cb.ok != null || cb.err != null);
        return cb.ok != null ? cb.ok : cb.err;
    }
}
