/*
 * Converts a trust-list Diff to a TrustManagerDiffPB message and back. The Diff has five removal
 * categories and five addition categories across issuer, trusted and rejected stores. Removals
 * travel only as certificate or CRL digests, encoded by static digest serializers. Additions
 * travel as full encoded bytes: each certificate becomes its chain of encoded X.509 certificates,
 * and each CRL holder becomes its list of encoded CRLs. Decoding parses those bytes again with an
 * X.509 CertificateFactory and feeds all ten lists to the Diff builder. The static helpers can be
 * called on their own for single certificates, CRLs or digest sets.
 */
package com.garvozo.metro.impl.protoserializers;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.pki.GatewayNetworkCRL;
import com.garvozo.metro.pki.GatewayNetworkCertificate;
import com.garvozo.metro.pki.GatewayNetworkTrustListManager;
import com.garvozo.metro.protocolbuffers.GatewayNetworkCertProto;
import com.garvozo.metro.protocolbuffers.TrustManagerDiffProto;

import java.io.ByteArrayInputStream;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class GatewayNetworkTrustDiffSerializer implements ProtobufSerializable<GatewayNetworkTrustListManager.Diff, TrustManagerDiffProto.TrustManagerDiffPB> {

    /**
     * Both digest serializers are static and shared by all calls, including calls through the
     * static helper methods.
     */
    private static final GatewayNetworkCertificate.DigestSerializer certDigestSerializer = new GatewayNetworkCertificate.DigestSerializer();
    private static final com.garvozo.metro.pki.GatewayNetworkCRL.DigestSerializer crlDigestSerializer = new com.garvozo.metro.pki.GatewayNetworkCRL.DigestSerializer();

    public GatewayNetworkTrustDiffSerializer() { }

    @Override
    public TrustManagerDiffProto.TrustManagerDiffPB getProtoMsgInstance() {
        return TrustManagerDiffProto.TrustManagerDiffPB.getDefaultInstance();
    }

    @Override
    public TrustManagerDiffProto.TrustManagerDiffPB toProtobufMessage(GatewayNetworkTrustListManager.Diff diff) throws ProtobufSerializationException {
        TrustManagerDiffProto.TrustManagerDiffPB.Builder builder = TrustManagerDiffProto.TrustManagerDiffPB.newBuilder();

        // Removal sets are turned into lists in the sets' iteration order. The message therefore
        // records no particular order for them.
        var issuerCertsToRemove = serializeCertDigests(diff.getIssuerCertsToRemove());
        var issuerCrlsToRemove = serializeCrlDigests(diff.getIssuerCrlsToRemove());
        var trustedCertsToRemove = serializeCertDigests(diff.getTrustedCertsToRemove());
        var trustedCrlsToRemove = serializeCrlDigests(diff.getTrustedCrlsToRemove());
        var rejectedCertsToRemove = serializeCertDigests(diff.getRejectedCertsToRemove());

        // Each category goes to its own repeated field. Mixing up, for example, trusted and
        // rejected certificates would silently move entries between stores on the receiving side.
        builder.addAllIssuerCertsToRemove(issuerCertsToRemove);
        builder.addAllIssuerCrlsToRemove(issuerCrlsToRemove);
        builder.addAllTrustedCertsToRemove(trustedCertsToRemove);
        builder.addAllTrustedCrlsToRemove(trustedCrlsToRemove);
        builder.addAllRejectedCertsToRemove(rejectedCertsToRemove);

        var issuerCertsToAdd = serializeCertificatePbs(diff.getIssuerCertsToAdd());
        var issuerCrlsToAdd = serializeCrlPbs(diff.getIssuerCrlsToAdd());
        var trustedCertsToAdd = serializeCertificatePbs(diff.getTrustedCertsToAdd());
        var trustedCrlsToAdd = serializeCrlPbs(diff.getTrustedCrlsToAdd());
        var rejectedCertsToAdd = serializeCertificatePbs(diff.getRejectedCertsToAdd());

        builder.addAllIssuerCertsToAdd(issuerCertsToAdd);
        builder.addAllIssuerCrlsToAdd(issuerCrlsToAdd);
        builder.addAllTrustedCertsToAdd(trustedCertsToAdd);
        builder.addAllTrustedCrlsToAdd(trustedCrlsToAdd);
        builder.addAllRejectedCertsToAdd(rejectedCertsToAdd);

        return builder.build();
    }

    @Override
    public GatewayNetworkTrustListManager.Diff fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        // The cast throws ClassCastException for any other message type.
        TrustManagerDiffProto.TrustManagerDiffPB pb = (TrustManagerDiffProto.TrustManagerDiffPB) theMessage;

        // Fields absent from the message decode as empty lists, so every builder call below gets a
        // non-null list.
        var issuerCertsToRemove = deserializeCertDigestPBs(pb.getIssuerCertsToRemoveList());
        var issuerCrlsToRemove = deserializeCrlDigestPBs(pb.getIssuerCrlsToRemoveList());
        var trustedCertsToRemove = deserializeCertDigestPBs(pb.getTrustedCertsToRemoveList());
        var trustedCrlsToRemove = deserializeCrlDigestPBs(pb.getTrustedCrlsToRemoveList());
        var rejectedCertsToRemove = deserializeCertDigestPBs(pb.getRejectedCertsToRemoveList());

        var issuerCertsToAdd = deserializeCertificatePbs(pb.getIssuerCertsToAddList());
        var issuerCrlsToAdd = deserializeCrlPbs(pb.getIssuerCrlsToAddList());
        var trustedCertsToAdd = deserializeCertificatePbs(pb.getTrustedCertsToAddList());
        var trustedCrlsToAdd = deserializeCrlPbs(pb.getTrustedCrlsToAddList());
        var rejectedCertsToAdd = deserializeCertificatePbs(pb.getRejectedCertsToAddList());

        // The ten builder calls mirror the ten fields written during serialization, pairing each
        // remove or add category with the field of the same name.
        return GatewayNetworkTrustListManager.Diff.builder()
            .removeIssuerCerts(issuerCertsToRemove)
            .removeIssuerCrls(issuerCrlsToRemove)
            .removeTrustedCerts(trustedCertsToRemove)
            .removeTrustedCrls(trustedCrlsToRemove)
            .removeRejectedCerts(rejectedCertsToRemove)
            .addIssuerCerts(issuerCertsToAdd)
            .addIssuerCrls(issuerCrlsToAdd)
            .addTrustedCerts(trustedCertsToAdd)
            .addTrustedCrls(trustedCrlsToAdd)
            .addRejectedCerts(rejectedCertsToAdd)
            .build();
    }

    /**
     * Produces one CertificatePB per certificate in collection order. An encoding failure on any
     * certificate aborts the whole list.
     */
    public static List<GatewayNetworkCertProto.CertificatePB> serializeCertificatePbs(Collection<GatewayNetworkCertificate> certificates) throws ProtobufSerializationException {
        List<GatewayNetworkCertProto.CertificatePB> certificatePBs = new ArrayList<>();
        for (GatewayNetworkCertificate certificate : certificates) {
            certificatePBs.add(buildCertificatePB(certificate));
        }
        return certificatePBs;
    }

    public static List<GatewayNetworkCertProto.CrlPB> serializeCrlPbs(Collection<GatewayNetworkCRL> crls) throws ProtobufSerializationException {
        List<GatewayNetworkCertProto.CrlPB> crlPBs = new ArrayList<>();
        for (GatewayNetworkCRL crl : crls) {
            crlPBs.add(buildCrlPB(crl));
        }
        return crlPBs;
    }

    /**
     * Writes every certificate of the chain as its encoded bytes, keeping the chain order. A
     * three-element chain therefore gives a CertificatePB with three certBytes entries in the same
     * sequence, which decoding rebuilds in that order.
     */
    public static GatewayNetworkCertProto.CertificatePB buildCertificatePB(GatewayNetworkCertificate cert) throws ProtobufSerializationException {
        var chain = cert.getCertificateChain();
        var chainPbList = new ArrayList<ByteString>(chain.length);
        for (X509Certificate theCert : chain) {
            try {
                chainPbList.add(ByteString.copyFrom(theCert.getEncoded()));
            } catch (CertificateEncodingException e) {
                // The checked encoding exception is wrapped so that callers see only the
                // serialization exception type.
                throw new ProtobufSerializationException("CertificationEncodingException thrown for certificate '%s'".formatted(theCert.toString()), e);
            }
        }
        GatewayNetworkCertProto.CertificatePB certPb = GatewayNetworkCertProto.CertificatePB.newBuilder()
            .addAllCertBytes(chainPbList)
            .build();
        return certPb;
    }

    /**
     * Works like the certificate builder. Each X509CRL held by the holder becomes one encoded
     * entry, in array order.
     */
    public static GatewayNetworkCertProto.CrlPB buildCrlPB(GatewayNetworkCRL crl) throws ProtobufSerializationException {
        var crls = crl.getCrls();
        var crlPbList = new ArrayList<ByteString>(crls.length);
        for (X509CRL theCrl : crls) {
            try {
                crlPbList.add(ByteString.copyFrom(theCrl.getEncoded()));
            } catch (CRLException e) {
               throw new ProtobufSerializationException("CrlException thrown for CRL '%s'".formatted(theCrl.toString()), e);
            }
        }
        GatewayNetworkCertProto.CrlPB crlPB = GatewayNetworkCertProto.CrlPB.newBuilder()
            .addAllCrlBytes(crlPbList)
            .build();
        return crlPB;
    }

    /**
     * The list is presized to the set size. An empty set yields an empty list, and the message
     * field then stays empty.
     */
    public static List<GatewayNetworkCertProto.CertDigestPB> serializeCertDigests(Set<GatewayNetworkCertificate.Digest> digests) throws ProtobufSerializationException {
        List<GatewayNetworkCertProto.CertDigestPB> digestList = new ArrayList<>(digests.size());
        for (GatewayNetworkCertificate.Digest certDigest : digests) {
            digestList.add(certDigestSerializer.toProtobufMessage(certDigest));
        }
        return digestList;
    }

    public static List<GatewayNetworkCertProto.CrlDigestPB> serializeCrlDigests(Set<com.garvozo.metro.pki.GatewayNetworkCRL.Digest> digests) throws ProtobufSerializationException {
        List<GatewayNetworkCertProto.CrlDigestPB> digestList = new ArrayList<>(digests.size());
        for (com.garvozo.metro.pki.GatewayNetworkCRL.Digest crlDigest : digests) {
            digestList.add(crlDigestSerializer.toProtobufMessage(crlDigest));
        }
        return digestList;
    }

    /**
     * Digests are decoded in message order. Any failure from the digest serializer propagates and
     * aborts the list.
     */
    public static List<GatewayNetworkCertificate.Digest> deserializeCertDigestPBs(List<GatewayNetworkCertProto.CertDigestPB> certDigestPBs) throws ProtobufDeserializationException {
        List<GatewayNetworkCertificate.Digest> digests = new ArrayList<>(certDigestPBs.size());
        for (GatewayNetworkCertProto.CertDigestPB thePb : certDigestPBs) {
            digests.add(certDigestSerializer.fromProtobufMessage(thePb));
        }
        return digests;
    }

    public static List<com.garvozo.metro.pki.GatewayNetworkCRL.Digest> deserializeCrlDigestPBs(List<GatewayNetworkCertProto.CrlDigestPB> crlDigestPBs) throws ProtobufDeserializationException {
        List<com.garvozo.metro.pki.GatewayNetworkCRL.Digest> digests = new ArrayList<>(crlDigestPBs.size());
        for (GatewayNetworkCertProto.CrlDigestPB thePb : crlDigestPBs) {
            digests.add(crlDigestSerializer.fromProtobufMessage(thePb));
        }
        return digests;
    }

    /**
     * An entry with no certificate bytes decodes to null, so the returned list can contain null
     * elements.
     */
    public static List<GatewayNetworkCertificate> deserializeCertificatePbs(List<GatewayNetworkCertProto.CertificatePB> certificatePBs) throws ProtobufDeserializationException {
        List<GatewayNetworkCertificate> certificates = new ArrayList<>(certificatePBs.size());
        for (GatewayNetworkCertProto.CertificatePB certPb : certificatePBs) {
            certificates.add(deserializeCertPB(certPb));
        }
        return certificates;
    }

    public static List<GatewayNetworkCRL> deserializeCrlPbs(List<GatewayNetworkCertProto.CrlPB> crlPBs) throws ProtobufDeserializationException {
        List<GatewayNetworkCRL> crls = new ArrayList<>(crlPBs.size());
        for (GatewayNetworkCertProto.CrlPB crlPb : crlPBs) {
            crls.add(deserializeCrlPB(crlPb));
        }
        return crls;
    }

    /**
     * A new X.509 factory is obtained on every call. Each certBytes entry may hold more than one
     * certificate; all of them are appended in order.
     */
    public static GatewayNetworkCertificate deserializeCertPB(GatewayNetworkCertProto.CertificatePB certificatePB) throws ProtobufDeserializationException {
        GatewayNetworkCertificate ret = null;
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            // each entry holds one certificate of the chain; gather them all
            List<X509Certificate> chain = new ArrayList<>();
            for (ByteString chainCertBytes : certificatePB.getCertBytesList()) {
                ByteArrayInputStream bis = new ByteArrayInputStream(chainCertBytes.toByteArray());
                Collection<? extends Certificate> certificates = factory.generateCertificates(bis);
                for (Certificate certificate : certificates) {
                    // An X.509 certificate factory produces X509Certificate instances, which is
                    // why this cast is applied to each parsed certificate.
                    chain.add((X509Certificate) certificate);
                }
            }
            // An entry with zero certificate bytes makes this method return null instead of a
            // certificate with an empty chain.
            if (!chain.isEmpty()) {
                ret = new GatewayNetworkCertificate(chain.toArray(new X509Certificate[0]));
            }
        } catch (Exception e) {
            throw new ProtobufDeserializationException("Exception thrown for certificate '%s'".formatted(ProtobufUtil.protobufMsgToJson(certificatePB)), e);
        }
        return ret;
    }

    /**
     * This is the CRL counterpart of certificate decoding. Each crlBytes entry can yield several
     * CRLs, all are collected in order, and an empty message returns null.
     */
    public static GatewayNetworkCRL deserializeCrlPB(GatewayNetworkCertProto.CrlPB crlPB) throws ProtobufDeserializationException {
        GatewayNetworkCRL ret = null;
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            // each entry holds one CRL; gather them all
            List<X509CRL> allCrls = new ArrayList<>();
            for (ByteString crlBytes : crlPB.getCrlBytesList()) {
                ByteArrayInputStream bis = new ByteArrayInputStream(crlBytes.toByteArray());
                Collection<? extends CRL> theCrls = factory.generateCRLs(bis);
                for (CRL theCrl : theCrls) {
                    allCrls.add((X509CRL) theCrl);
                }
            }
            if (!allCrls.isEmpty()) {
                ret = new GatewayNetworkCRL(allCrls.toArray(new X509CRL[] {}));
            }
        } catch (Exception e) {
            // As with certificates, any exception during factory lookup, parsing or construction
            // is wrapped, and the CRL message is shown as JSON.
            throw new ProtobufDeserializationException("Exception thrown for CRL '%s'".formatted(ProtobufUtil.protobufMsgToJson(crlPB)), e);
        }
        return ret;
    }

}
