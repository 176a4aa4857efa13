/*
 * Every certificate comes from sign, which self-signs when no issuer is given and otherwise names
 * the issuer's subject and signs with the issuer's private key; ca and issue only add a fresh EC
 * key pair. Serial numbers come from one shared counter, and crl revokes by serial number, so each
 * CRL entry matches only the certificate it was built from. keystore writes a leaf's key and chain
 * to a PKCS12 file under a fixed alias and password.
 */
package com.garvozo.metro.pki;

import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Certificates, CRLs and keystores made in memory for tests: a CA signs leaves and CRLs.
 */
public final class TestCerts {

    /**
     * Seeded with the clock and incremented atomically, so serials stay distinct within a run,
     * even across threads.
     */
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    /** A certificate with its key pair. */
    public record Issued(X509Certificate cert, KeyPair keys) {
    }

    private TestCerts() {
    }

    public static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // 256-bit EC keys, used with the SHA256withECDSA signer below.
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    /** A self-signed CA certificate. */
    public static Issued ca(String cn) throws Exception {
        KeyPair keys = keys();
        return new Issued(sign(cn, keys, null, true), keys);
    }

    /** A certificate for a new key pair signed by {@code issuer}: an intermediate CA when {@code isCa}, else a leaf. */
    public static Issued issue(String cn, Issued issuer, boolean isCa) throws Exception {
        KeyPair keys = keys();
        return new Issued(sign(cn, keys, issuer, isCa), keys);
    }

    public static X509Certificate sign(String cn, KeyPair keys, Issued issuer, boolean isCa) throws Exception {
        X500Name subject = new X500Name("CN=" + cn);
        // The issuer name is rebuilt from the issuer certificate's encoded subject, so it carries
        // the same encoding that path building compares.
        X500Name issuerName = issuer == null ? subject : X500Name.getInstance(
            issuer.cert().getSubjectX500Principal().getEncoded());
        long now = System.currentTimeMillis();
        // Valid from one minute before now to one day after, so a certificate checked right after
        // it is made is already valid.
        var builder = new JcaX509v3CertificateBuilder(issuerName, BigInteger.valueOf(SERIAL.incrementAndGet()),
            new Date(now - 60_000), new Date(now + 86_400_000L), subject, keys.getPublic());
        // Basic constraints are marked critical; only CAs also get keyCertSign and cRLSign, the
        // key usages that allow signing certificates and CRLs.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCa));
        if (isCa) {
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        }
        return new JcaX509CertificateConverter().getCertificate(
            builder.build(signer(issuer == null ? keys : issuer.keys())));
    }

    /** A CRL of {@code issuer} that revokes the given certificates. */
    public static X509CRL crl(Issued issuer, X509Certificate... revoked) throws Exception {
        Date now = new Date();
        var builder = new X509v2CRLBuilder(
            X500Name.getInstance(issuer.cert().getSubjectX500Principal().getEncoded()), now);
        // The next update is one day ahead.
        builder.setNextUpdate(new Date(now.getTime() + 86_400_000L));
        for (X509Certificate certificate : revoked) {
            // Each entry revokes one serial number, with reason keyCompromise and now as the date;
            // with no certificates given, the CRL is empty but still signed.
            builder.addCRLEntry(certificate.getSerialNumber(), now, CRLReason.keyCompromise);
        }
        return new JcaX509CRLConverter().getCRL(builder.build(signer(issuer.keys())));
    }

    /** Writes a PKCS12 keystore holding {@code leaf}'s key under alias metro-key with the given chain. */
    public static void keystore(Path file, Issued leaf, X509Certificate... chain) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty keystore, which must happen before setKeyEntry.
        keyStore.load(null, null);
        // The same password protects both the key entry and the whole store.
        keyStore.setKeyEntry("metro-key", leaf.keys().getPrivate(), "metro-pass".toCharArray(), chain);
        // Creates the parent folders, or does nothing if they already exist, so the file can be
        // written.
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            keyStore.store(out, "metro-pass".toCharArray());
        }
    }

    private static ContentSigner signer(KeyPair keys) throws Exception {
        return new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate());
    }
}
