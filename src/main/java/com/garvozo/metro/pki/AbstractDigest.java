package com.garvozo.metro.pki;

import java.io.Serializable;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * Serializable, deterministic digest over the encodings of a sequence of items. Two digests are equal when they are
 * of the same class and hold the same bytes.
 */
public abstract class AbstractDigest implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Produces the bytes of an item that go into the digest.
     * @param <T> the item type
     */
    @FunctionalInterface
    protected interface Encoder<T> {
        byte[] encode(T item) throws Exception;
    }

    private final String algorithm;
    /**
     * Package-private. Equality and hashCode use only these bytes and the class. The algorithm
     * name appears only in toString.
     */
    final byte[] digest;

    /**
     * Digest the encoding of each item, in order.
     * @param algorithm the {@link MessageDigest} algorithm, i.e. SHA-256
     * @param encoder encodes one item
     * @param items the items to digest
     * @param <T> the item type
     * @throws Exception if the algorithm is unknown or an item fails to encode
     */
    @SafeVarargs
    protected <T> AbstractDigest(String algorithm, Encoder<? super T> encoder, T... items) throws Exception {
        this.algorithm = algorithm;
        MessageDigest md = MessageDigest.getInstance(algorithm);
        // Encodings are fed back to back, with no length or separator between them. The digest
        // depends on item order, and two item lists whose encodings join to the same bytes give
        // the same digest.
        for (T item : items) {
            md.update(encoder.encode(item));
        }
        this.digest = md.digest();
    }

    /**
     * Wrap already computed digest bytes.
     * @param algorithm the algorithm that produced the bytes
     * @param digestBytes the digest bytes
     */
    protected AbstractDigest(String algorithm, byte[] digestBytes) {
        this.algorithm = algorithm;
        this.digest = digestBytes;
    }

    /**
     * @return the complete digest as a hex encoded string
     */
    public String toHex() {
        return HexFormat.of().formatHex(digest);
    }

    /**
     * @param truncate how many digest bytes to represent
     * @return the first {@code truncate} digest bytes as a hex encoded string
     */
    public String toHex(int truncate) {
        // Shows truncate bytes as 2*truncate hex characters, so a SHA-256 digest with truncate 8
        // gives 16 characters. A truncate above the digest length throws
        // IndexOutOfBoundsException.
        return HexFormat.of().formatHex(digest, 0, truncate);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass, not instanceof: two different subclasses holding the same bytes are never
        // equal.
        return o != null && o.getClass() == getClass() && Arrays.equals(digest, ((AbstractDigest) o).digest);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(digest);
    }

    @Override
    public String toString() {
        return algorithm + ":" + toHex();
    }
}
