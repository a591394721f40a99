/*
 * Checks the two presence queries of BaseCertificatesManagerNonQual against a single KeyInfo
 * stored for u1, using certificates from certificate() that differ only in ids and keysOnDevice.
 * The answers follow the stored info's certificate and request ids and are kept per user. The
 * stored data is still read by a new StorageManager, and once CKey.instance is cleared both
 * queries give type 53.
 */
package ru.cytatix.ckey.sdk.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Whether a certificate is installed or accessible is read from the key infos in the SDK's store.
 */
public class CertificatePresenceTest extends SdkTestBase {

    /**
     * An active Crt certificate whose id and certificateId share one value.
     */
    private static Certificate certificate(String id, String requestId, boolean keysOnDevice) {
        Certificate c = new Certificate();
        c.id = id;
        c.certificateId = id;
        c.requestId = requestId;
        c.keysOnDevice = keysOnDevice;
        c.type = Certificate.Type.Crt;
        c.state = Certificate.State.active;
        return c;
    }

    @Test
    public void presenceFollowsTheStoredKeyInfos() {
        User user = new User("u1", server.url(), new LegacyProtocol("s"));
        KeyInfo info = new KeyInfo(user.keyStoreId);
        info.requestId = "r1";
        info.certificateId = "c1";
        assertTrue(sdk.core.keyInfoStore.add(info));

        // Being installed is decided by certificate id: c1 matches the stored info (type 0), while
        // c2 gives 54 even though its request id r1 matches.
        assertEquals(0, BaseCertificatesManagerNonQual.isCertificateInstalled(user, certificate("c1", "r1", true)).getType());
        assertEquals(54, BaseCertificatesManagerNonQual.isCertificateInstalled(user, certificate("c2", "r1", true)).getType());
        // Being accessible is decided by request id: r1 gives 0, r2 gives 55 and null gives 34. A
        // certificate with keysOnDevice false gives 0 with no matching info at all.
        assertEquals(0, BaseCertificatesManagerNonQual.isCertificateAccessibleOnThisDevice(user, certificate("c1", "r1", true)).getType());
        assertEquals(55, BaseCertificatesManagerNonQual.isCertificateAccessibleOnThisDevice(user, certificate("c1", "r2", true)).getType());
        assertEquals(34, BaseCertificatesManagerNonQual.isCertificateAccessibleOnThisDevice(user, certificate("c1", null, true)).getType());
        assertEquals(0, BaseCertificatesManagerNonQual.isCertificateAccessibleOnThisDevice(user, certificate("c9", "r9", false)).getType());

        // Another user's store holds nothing, and the store outlives the SDK instance.
        assertEquals(54, BaseCertificatesManagerNonQual.isCertificateInstalled(new User("u2", server.url(), null), certificate("c1", "r1", true)).getType());
        assertEquals(1, new StorageManager(app).getKeyInfos("u1").size());

        CKey.instance = null;
        // With no SDK instance both queries give 53, even for the certificate that matched above.
        assertEquals(53, BaseCertificatesManagerNonQual.isCertificateInstalled(user, certificate("c1", "r1", true)).getType());
        assertEquals(53, BaseCertificatesManagerNonQual.isCertificateAccessibleOnThisDevice(user, certificate("c1", "r1", true)).getType());
    }
}
