// A small working stand-in for the host platform's class of the same name, written from this project's callers.
package com.garvozo.ignition.common.util;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

public final class SecurityUtils {

    private SecurityUtils() {
    }

    /** True when the basic constraints extension marks the certificate as a CA. */
    public static boolean certificateIsCa(X509Certificate certificate) {
        return certificate.getBasicConstraints() != -1;
    }

    /**
     * True when the subject is the issuer and the certificate's own public key verifies its signature.
     *
     * @throws GeneralSecurityException when the signature cannot be checked at all (algorithm or provider missing)
     */
    public static boolean certificateIsSelfSigned(X509Certificate certificate) throws GeneralSecurityException {
        if (!certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
            return false;
        }
        try {
            certificate.verify(certificate.getPublicKey());
            return true;
        } catch (SignatureException | InvalidKeyException e) {
            return false;
        }
    }
}
