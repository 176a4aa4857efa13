/*
 * These tests check buildTrustedCertPath on a trust manager whose two check methods accept
 * everything, so only path building is tested. path returns the anchor certificate of the built
 * path, so each case can assert which certificate anchored it. The chain, the trusted set and the
 * issuer set are passed in separately. The cases show that a path needs both an anchor and a
 * trusted certificate on it, and that missing certificates can come from the issuers.
 */
package com.garvozo.metro.pki;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class GatewayNetworkTrustManagerTest {

    /**
     * The empty overrides only fill in the abstract methods; no test here calls them.
     */
    private final GatewayNetworkTrustManager trustManager = new GatewayNetworkTrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }
    };

    private X509Certificate path(List<X509Certificate> chain, Set<X509Certificate> trusted,
                                 Set<X509Certificate> issuers) throws Exception {
        return trustManager.buildTrustedCertPath(chain, trusted, issuers).getTrustAnchor().getTrustedCert();
    }

    @Test
    void aPathMustEndInAnAnchorAndPassThroughATrustedCertificate() throws Exception {
        TestCerts.Issued root = TestCerts.ca("root");
        TestCerts.Issued intermediate = TestCerts.issue("intermediate", root, true);
        TestCerts.Issued leaf = TestCerts.issue("leaf", intermediate, false);
        TestCerts.Issued stranger = TestCerts.issue("stranger", TestCerts.ca("other-root"), false);
        List<X509Certificate> chain = List.of(leaf.cert(), intermediate.cert(), root.cert());
        X509Certificate rootCert = root.cert();

        // With the whole chain given and the root trusted, the path anchors at the root.
        assertEquals(rootCert, path(chain, Set.of(rootCert), Set.of()));
        // the intermediate comes from the issuers when the chain holds the leaf alone
        assertEquals(rootCert, path(List.of(leaf.cert()), Set.of(rootCert), Set.of(intermediate.cert())));
        // an anchor among the issuers is enough when the leaf itself is trusted
        assertEquals(rootCert, path(List.of(leaf.cert()), Set.of(leaf.cert()),
            Set.of(intermediate.cert(), rootCert)));

        // A root present only among the issuers is not enough: no certificate of the chain is
        // trusted, and the message says so.
        Exception noTrusted = assertThrows(Exception.class, () -> path(chain, Set.of(), Set.of(rootCert)));
        assertEquals("certificate chain did not contain a trusted certificate", noTrusted.getMessage());
        // a trusted leaf without an anchor, a chain of another root, no intermediate, an empty chain
        assertThrows(Exception.class, () -> path(chain, Set.of(leaf.cert()), Set.of()));
        assertThrows(Exception.class, () -> path(List.of(stranger.cert()), Set.of(rootCert), Set.of()));
        assertThrows(Exception.class, () -> path(List.of(leaf.cert()), Set.of(rootCert), Set.of()));
        // An empty chain is refused with IllegalArgumentException specifically; the other failures
        // are checked only as Exception.
        assertThrows(IllegalArgumentException.class, () -> path(List.of(), Set.of(rootCert), Set.of()));
    }
}
