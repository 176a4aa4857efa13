/*
 * Checks a peer's X.509 chain by building a PKIX path from its first certificate to a self-signed
 * CA taken from two supplied collections. Subclasses call buildTrustedCertPath, which gathers
 * self-signed CAs from both collections as trust anchors. It then passes the rest of the chain,
 * plus the CAs from both collections that are not self-signed, to buildCertPath as candidate
 * intermediates. Revocation checking is turned off for the build. Afterwards the built path or its
 * anchor must contain a member of the trusted collection, and every failure is thrown as an
 * exception.
 */
package com.garvozo.metro.pki;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.SecurityUtils;

import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ssl.X509TrustManager;

public abstract class GatewayNetworkTrustManager implements X509TrustManager {

    /**
     * Built from getClass(), so log lines carry the concrete subclass's name.
     */
    private final LoggerEx logger = LoggerEx.newBuilder().build(getClass());

    protected GatewayNetworkTrustManager() {}

    protected LoggerEx getLogger() {
        return logger;
    }

    public static boolean certificateIsCa(X509Certificate certificate) {
        return SecurityUtils.certificateIsCa(certificate);
    }

    public static boolean certificateIsSelfSigned(X509Certificate cert) throws Exception {
        return SecurityUtils.certificateIsSelfSigned(cert);
    }

    /**
     * Collects CA certificates that are not self-signed. Non-CA certificates are ignored, and a
     * certificate whose self-signed test throws is logged at debug level and skipped.
     */
    private void gatherIntermediaryCaCerts(
        Collection<Object> intermediates,
        Collection<X509Certificate> certificates
    ) {

        for (X509Certificate c : certificates) {
            if (certificateIsCa(c)) {
                boolean certificateIsSelfSigned;

                try {
                    certificateIsSelfSigned = certificateIsSelfSigned(c);
                } catch (Exception e) {
                    logger.debugf(
                        "Excluding certificate from intermediates: unable to determine if self-signed [%s]",
                        c.getSubjectX500Principal().getName(),
                        e
                    );

                    continue;
                }

                if (!certificateIsSelfSigned) {
                    intermediates.add(c);
                }
            }
        }
    }

    protected PKIXCertPathBuilderResult buildCertPath(
        List<X509Certificate> certificateChain,
        Collection<X509Certificate> trustedCertificates,
        Collection<X509Certificate> issuerCertificates,
        Set<TrustAnchor> trustAnchors
    ) throws Exception {

        // The first entry is taken as the leaf, and the selector limits the builder to paths
        // ending in exactly this certificate. The chain must be non-empty, which
        // buildTrustedCertPath checks.
        X509Certificate certificate = certificateChain.get(0);

        X509CertSelector selector = new X509CertSelector();
        selector.setCertificate(certificate);

        PKIXBuilderParameters builderParams = new PKIXBuilderParameters(trustAnchors, selector);

        Collection<Object> intermediates = Lists.newArrayList();
        // The remaining chain entries are offered unfiltered and in any order. For example, a
        // three-entry chain contributes entries 1 and 2, and the builder uses whichever of them
        // link up.
        intermediates.addAll(certificateChain.subList(1, certificateChain.size()));

        gatherIntermediaryCaCerts(intermediates, trustedCertificates);
        gatherIntermediaryCaCerts(intermediates, issuerCertificates);

        // With no candidates, the build can succeed only if an anchor directly issued the leaf.
        if (!intermediates.isEmpty()) {
            CertStore certStore = CertStore.getInstance(
                "Collection",
                new CollectionCertStoreParameters(intermediates)
            );

            builderParams.addCertStore(certStore);
        }

        builderParams.setRevocationEnabled(false);

        CertPathBuilder builder = CertPathBuilder.getInstance("PKIX");

        // The build throws if no path reaches an anchor. The cast holds because the builder is
        // PKIX.
        return (PKIXCertPathBuilderResult) builder.build(builderParams);
    }

    /**
     * Does the reverse of gatherIntermediaryCaCerts: only self-signed CAs are kept, each wrapped
     * as an anchor with no name constraints.
     */
    private void gatherTrustAnchors(
        Set<TrustAnchor> trustAnchors,
        Collection<X509Certificate> certificates
    ) {

        for (X509Certificate c : certificates) {
            if (certificateIsCa(c)) {
                boolean certificateIsSelfSigned;

                try {
                    certificateIsSelfSigned = certificateIsSelfSigned(c);
                } catch (Exception e) {
                    logger.debugf(
                        "Excluding certificate from trust anchors: unable to determine if self-signed [%s]",
                        c.getSubjectX500Principal().getName(),
                        e
                    );

                    continue;
                }

                if (certificateIsSelfSigned) {
                    trustAnchors.add(new TrustAnchor(c, null));
                }
            }
        }
    }

    protected PKIXCertPathBuilderResult buildTrustedCertPath(
        List<X509Certificate> certificateChain,
        Collection<X509Certificate> trustedCertificates,
        Collection<X509Certificate> issuerCertificates
    ) throws Exception {

        // This guard protects the get(0) in buildCertPath.
        Preconditions.checkArgument(!certificateChain.isEmpty(), "certificateChain must not be empty");

        if (logger.isTraceEnabled()) {
            logger.tracef("certificateChain: %s", certificateChain);
            logger.tracef("trustedCertificates: %s", trustedCertificates);
            logger.tracef("issuerCertificates: %s", issuerCertificates);
        }

        Set<TrustAnchor> trustAnchors = new HashSet<>();

        gatherTrustAnchors(trustAnchors, trustedCertificates);
        gatherTrustAnchors(trustAnchors, issuerCertificates);

        PKIXCertPathBuilderResult certPathResult =
            buildCertPath(certificateChain, trustedCertificates, issuerCertificates, trustAnchors);

        // The returned path does not include the anchor, so the anchor is appended below to make
        // it part of the trusted-membership check.
        CertPath certPath = certPathResult.getCertPath();
        TrustAnchor trustAnchor = certPathResult.getTrustAnchor();

        List<X509Certificate> certificates = new ArrayList<>();

        certPath.getCertificates()
            .stream()
            .map(X509Certificate.class::cast)
            .forEach(certificates::add);

        certificates.add(trustAnchor.getTrustedCert());

        if (logger.isTraceEnabled()) {
            List<String> path = certificates.stream()
                .map(c -> c.getSubjectX500Principal().getName())
                .collect(Collectors.toList());

            logger.tracef("certificate path: %s", path);
        }

        // This check runs after the PKIX build succeeds. A path anchored by a root found only in
        // issuerCertificates, with no certificate of its own in trustedCertificates, is rejected
        // here. The contains test depends on X509Certificate equality.
        if (certificates.stream().noneMatch(trustedCertificates::contains)) {
            throw new Exception("certificate chain did not contain a trusted certificate");
        }

        return certPathResult;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns an empty array, so no issuer names are advertised to the peer.
        return new X509Certificate[0];
    }


}
