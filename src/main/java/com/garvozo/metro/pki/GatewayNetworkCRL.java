package com.garvozo.metro.pki;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.protocolbuffers.GatewayNetworkCertProto;

import java.io.Serializable;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CRLHolder;
import org.jspecify.annotations.NonNull;

/**
 * {@link X509CRL} collection utility.
 *
 * Used to manage network CRLs.
 */
public class GatewayNetworkCRL implements Iterable<X509CRL>, Serializable {

    private static final String DIGEST_ALGORITHM = "SHA-256";

    private static final long serialVersionUID = 1L;

    /**
     * Bouncy Castle holders are kept as the serialized form; the JCA objects are rebuilt on
     * demand.
     */
    private final JcaX509CRLHolder[] crls;

    private final Digest digest;

    // lazily converted JCA form of the CRLs, not serialized
    private transient X509CRL[] jca;

    /**
     * Instantiate a {@link GatewayNetworkCRL} from a collection of {@link X509CRL}.
     * @param crls the deserializable collection of {@link X509CRL}'s
     * @throws Exception for any reason
     */
    public GatewayNetworkCRL(X509CRL... crls) throws Exception {
        // At least one CRL is required, so a digest is always computed over a non-empty set.
        if (crls.length < 1) {
            throw new IllegalArgumentException("CRLs must not be empty");
        }
        // The caller's array is kept as the JCA cache without copying, so later changes to it show
        // up in getCrls.
        jca = crls;
        this.crls = new JcaX509CRLHolder[crls.length];
        for (int i = 0; i < crls.length; i++) {
            this.crls[i] = new JcaX509CRLHolder(crls[i]);
        }
        digest = new Digest(crls);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GatewayNetworkCRL that = (GatewayNetworkCRL) o;
        // Both the holders and the digest must match; the digest is derived from the same CRLs, so
        // it mostly reconfirms them.
        return Arrays.equals(crls, that.crls) && Objects.equals(this.digest, that.digest);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        int result = Objects.hash(digest);
        result = 31 * result + Arrays.hashCode(crls);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @NonNull Iterator<X509CRL> iterator() {
        return Arrays.asList(getCrls()).iterator();
    }

    /**
     * Return a complete SHA-256 thumbprint as a hex encoded string.
     * @return a SHA-256 thumbprint
     */
    public String thumbprint() {
        return digest.toHex();
    }

    /**
     * Return a truncated SHA-256 thumbprint as a hex encoded string.
     * @param truncate how many digest bytes to represent
     * @return a truncated SHA-256 thumbprint
     */
    public String thumbprint(int truncate) {
        return digest.toHex(truncate);
    }

    /**
     * Obtain the contained CRLs.
     * @return the CRLs
     */
    public X509CRL[] getCrls() {
        // After deserialization the transient cache is null, so the CRLs are converted back here
        // on first use.
        if (jca == null) {
            int count = crls.length;
            X509CRL[] arr = new X509CRL[count];
            JcaX509CRLConverter converter = new JcaX509CRLConverter();
            for (int i = 0; i < count; i++) {
                JcaX509CRLHolder crl = crls[i];
                try {
                    arr[i] = converter.getCRL(crl);
                } catch (CRLException e) {
                    // A CRL that no longer converts is reported with its 1-based position, for
                    // example "(2 / 3)".
                    throw new IllegalArgumentException(String.format("Unable to convert CRL with issuer '%s' [%s] (%d / %d)", crl.getIssuer(), this.digest, i + 1, count), e);
                }
            }
            jca = arr;
        }
        // A copy is returned so callers cannot replace entries in the cache.
        return jca.clone();
    }

    /**
     * How many CRLs are contained?
     * @return the total number
     */
    public int getCount() {
        return crls.length;
    }

    /**
     * Get the computed CRL digest.
     * @return a CRL digest
     */
    public Digest getDigest() {
        return digest;
    }

    /**
     * Serializable, deterministic, fingerprint for a {@link GatewayNetworkCRL}.
     */
    public static class Digest extends AbstractDigest {
        private static final long serialVersionUID = 1L;
        @SuppressWarnings("RedundantThrows")
        private Digest(X509CRL... crls) throws Exception {
            super(DIGEST_ALGORITHM, X509CRL::getEncoded, crls);
        }
        private Digest(byte[] digestBytes) {
            super(DIGEST_ALGORITHM, digestBytes);
        }
    }

    /**
     * Supports converting a {@link Digest} to and from a byte[].
     */
    public static class DigestSerializer implements ProtobufSerializable<Digest, GatewayNetworkCertProto.CrlDigestPB> {

        /**
         * {@inheritDoc}
         */
        @Override
        public GatewayNetworkCertProto.CrlDigestPB getProtoMsgInstance() {
            return GatewayNetworkCertProto.CrlDigestPB.getDefaultInstance();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public GatewayNetworkCertProto.CrlDigestPB toProtobufMessage(Digest digest) throws ProtobufSerializationException {
            return GatewayNetworkCertProto.CrlDigestPB.newBuilder()
                    .setAlgorithm(DIGEST_ALGORITHM)
                    .setDigestBytes(ByteString.copyFrom(digest.digest))
                    .build();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Digest fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
            GatewayNetworkCertProto.CrlDigestPB pb = (GatewayNetworkCertProto.CrlDigestPB) theMessage;
            // Only the bytes are read; the algorithm field of the message is ignored and SHA-256
            // assumed.
            return new Digest(pb.getDigestBytes().toByteArray());
        }

    }

}
