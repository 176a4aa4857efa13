package com.garvozo.metro.pki;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.protocolbuffers.GatewayNetworkCertProto;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.jspecify.annotations.NonNull;

/**
 * {@link Certificate} chain utility.
 */
public class GatewayNetworkCertificate implements Iterable<X509Certificate>, Serializable {

    private static final LoggerEx LOGGER = LoggerEx.newBuilder().build(GatewayNetworkCertificate.class);

    private static final String DIGEST_ALGORITHM = "SHA-256";

    private static final long serialVersionUID = 1L;

    private final X509Certificate[] certificateChain;

    private final Digest digest;

    /**
     * Instantiate a {@link GatewayNetworkCertificate} from a certificate chain.
     * @param certificateChain the deserializable certificate chain, certificate first
     * @throws Exception for any reason
     */
    public GatewayNetworkCertificate(X509Certificate... certificateChain) throws Exception {
        // A chain needs at least one certificate, since getCertificate reads index 0.
        if (certificateChain.length < 1) {
            throw new IllegalArgumentException("certificate chain must not be empty");
        }
        // The array is kept as given, not copied, so changes by the caller affect this chain and
        // its equality, though not the already computed digest.
        this.certificateChain = certificateChain;
        digest = new Digest(certificateChain);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GatewayNetworkCertificate that = (GatewayNetworkCertificate) o;
        return Arrays.equals(this.certificateChain, that.certificateChain) && Objects.equals(this.digest, that.digest);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        int result = Objects.hash(digest);
        result = 31 * result + Arrays.hashCode(certificateChain);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @NonNull
    Iterator<X509Certificate> iterator() {
        // Iterates the live array; the list view does not support removal.
        return Arrays.asList(certificateChain).iterator();
    }

    /**
     * Obtain the top certificate, the first certificate in the chain.
     * @return the top certificate
     */
    public X509Certificate getCertificate() {
        return certificateChain[0];
    }

    /**
     * Obtain the certificate chain certificates.
     * @return an array of certificate chain certificates
     */
    public X509Certificate[] getCertificateChain() {
        // A copy, so callers cannot alter the stored chain.
        return certificateChain.clone();
    }

    /**
     * How many certificates are contained in the chain?
     *
     * @return the total number of certificates
     */
    public int getCount() {
        return certificateChain.length;
    }

    /**
     * Get the computed certificate chain digest.
     * @return a certificate chain digest
     */
    public Digest getDigest() {
        return digest;
    }

    /**
     * Return a complete SHA-256 thumbprint as a hex encoded string.
     * @return A SHA-256 thumbprint.
     */
    public String thumbprint() {
        return digest.toHex();
    }

    /**
     * Return a truncated SHA-256 thumbprint as a hex encoded string.
     * @param truncate how many digest bytes to represent
     * @return A truncated SHA-256 thumbprint.
     */
    public String thumbprint(int truncate) {
        return digest.toHex(truncate);
    }

    /**
     * Serializable, deterministic, fingerprint for a {@link GatewayNetworkCertificate}.
     */
    public static class Digest extends AbstractDigest {
        private static final long serialVersionUID = 1L;
        @SuppressWarnings("RedundantThrows")
        private Digest(X509Certificate... certificateChain) throws Exception {
            super(DIGEST_ALGORITHM, Certificate::getEncoded, certificateChain);
        }
        private Digest(byte[] digestBytes) {
            super(DIGEST_ALGORITHM, digestBytes);
        }
    }

    /**
     * Supports converting a {@link Digest} to and from a byte[].
     */
    public static class DigestSerializer implements ProtobufSerializable<Digest, GatewayNetworkCertProto.CertDigestPB> {

        /**
         * {@inheritDoc}
         */
        @Override
        public GatewayNetworkCertProto.CertDigestPB getProtoMsgInstance() {
            return GatewayNetworkCertProto.CertDigestPB.getDefaultInstance();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public GatewayNetworkCertProto.CertDigestPB toProtobufMessage(Digest digest) throws ProtobufSerializationException {
            return GatewayNetworkCertProto.CertDigestPB.newBuilder()
                    .setAlgorithm(DIGEST_ALGORITHM)
                    .setDigestBytes(ByteString.copyFrom(digest.digest))
                    .build();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Digest fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
            GatewayNetworkCertProto.CertDigestPB pb = (GatewayNetworkCertProto.CertDigestPB) theMessage;
            // The algorithm field is ignored; the bytes are taken as a SHA-256 digest.
            return new Digest(pb.getDigestBytes().toByteArray());
        }
    }

    /**
     * Method that accepts a distinguished name, i.e "<code>C="US", ST="Example State", L="Example City", O="Example Org", CN="example-gateway"</code>",
     * and attempts to extract a particular attribute by name, i.e <code>CN</code>.
     * @param distinguishedName distinguished name, i.e "<code>C="US", ST="Example State", L="Example City", O="Example Org", CN="example-gateway"</code>",
     * @param attributeName the attribute name, i.e <code>CN</code>.
     * @return the resolved attribute value, empty if unresolved
     */
    public static Optional<String> getDistinguishedNameAttribute(String distinguishedName, String attributeName) {
        try {
            // Unknown attribute names are caught below and give an empty result rather than an
            // exception.
            ASN1ObjectIdentifier oid = BCStyle.INSTANCE.attrNameToOID(attributeName);
            if (oid != null) {
                X500Name x500Name = new X500Name(distinguishedName);
                RDN[] rdns = x500Name.getRDNs(oid);
                // Only a single occurrence counts: a name with two CN entries, or a multi-valued
                // RDN, yields empty instead of picking one.
                if (rdns != null && rdns.length == 1) {
                    RDN rdn = rdns[0];
                    if (rdn != null) {
                        AttributeTypeAndValue[] attributes = rdn.getTypesAndValues();
                        if (attributes != null && attributes.length == 1) {
                            AttributeTypeAndValue attribute = attributes[0];
                            if (attribute != null) {
                                String attributeValue = IETFUtils.valueToString(attribute.getValue());
                                return Optional.of(attributeValue);
                            }
                        }
                    }
                }
            }
            LOGGER.debugf("Unable to extract distinguished name attribute '%s' from '%s'", attributeName, distinguishedName);
        } catch (Exception e) {
            // Parse failures of the name are logged at debug level only and turned into an empty
            // result.
            LOGGER.debugf("Unable to extract distinguished name attribute '%s' from '%s'", attributeName, distinguishedName, e);
        }
        return Optional.empty();
    }

    /**
     * Attempts to resolve the named attribute in the subject of a certificate.
     * @param certificate the certificate
     * @param attributeName the subject attribute name
     * @return the resolved subject attribute value, empty if unresolved
     */
    public static Optional<String> getSubjectNameAttribute(X509Certificate certificate, String attributeName) {
        // The principal's toString output is reparsed by the Bouncy Castle X500Name parser.
        String distinguishedName = certificate.getSubjectX500Principal().toString();
        return getDistinguishedNameAttribute(distinguishedName, attributeName);
    }

    /**
     * Attempts to resolve the named attribute in the subject of the top certificate.
     * @param attributeName the subject attribute name
     * @return the resolved subject attribute value, empty if unresolved
     */
    public Optional<String> getSubjectNameAttribute(String attributeName) {
        return getSubjectNameAttribute(getCertificate(), attributeName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        String names = Arrays.stream(certificateChain)
                .map(X509Certificate::getSubjectX500Principal)
                .map(X500Principal::toString)
                .collect(Collectors.joining(" -> ", "'", "'"));
        return "GatewayNetworkCertificate{" +
                "certificateChain=" + names +
                ", digest=" + digest +
                '}';
    }

    /**
     * Expands a certificate chain into one {@link GatewayNetworkCertificate} per position in the chain,
     * each holding the chain from that certificate to the end.
     *
     * @param certificateChain some X.509 certificate chain
     * @return an array of chains, one starting at each certificate of the given chain
     * @see GatewayNetworkCertificate#GatewayNetworkCertificate(X509Certificate...)
     */
    public static GatewayNetworkCertificate[] expand(X509Certificate... certificateChain) {
        // For a chain [leaf, intermediate, root] this yields three entries: all three, then
        // [intermediate, root], then [root].
        GatewayNetworkCertificate[] certificates = new GatewayNetworkCertificate[certificateChain.length];
        for (int i = 0; i < certificateChain.length; i++) {
            int length = certificateChain.length - i;
            X509Certificate[] chain = new X509Certificate[length];
            System.arraycopy(certificateChain, i, chain, 0, length);
            try {
                certificates[i] = new GatewayNetworkCertificate(chain);
            } catch (Exception e) {
                // The reported position is 0-based, unlike the CRL conversion message.
                throw new IllegalStateException(String.format("Unable to expand certificate chain %d of %d", i, certificateChain.length), e);
            }
        }
        return certificates;
    }

}
