/*
 * Immutable sizes of one sector's encrypted and decrypted payloads plus an integer attributes
 * field, as written into and read from sector headers by SectorUtil.
 */
package org.apache.lucene.store.crypto;

import com.google.common.base.Objects;

public class SectorMetadata {
    private final int encryptedPayloadSize;
    private final int decryptedPayloadSize;
    /**
     * Zero by default; the V_2 trailer headers written by SectorUtil use it to carry half of the
     * decrypted file size.
     */
    private final int attributes;

    /**
     * readSectorHeaderV0 uses this constructor, so metadata read back from a header always has
     * zero attributes.
     */
    public SectorMetadata(int encryptedPayloadSize, int decryptedPayloadSize) {
        this(encryptedPayloadSize, decryptedPayloadSize, 0);
    }

    public SectorMetadata(int encryptedPayloadSize, int decryptedPayloadSize, int attributes) {
        this.encryptedPayloadSize = encryptedPayloadSize;
        this.decryptedPayloadSize = decryptedPayloadSize;
        this.attributes = attributes;
    }

    public int getEncryptedPayloadSize() {
        return encryptedPayloadSize;
    }

    public int getDecryptedPayloadSize() {
        return decryptedPayloadSize;
    }

    public int getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("encryptedPayloadSize", encryptedPayloadSize)
                .add("decryptedPayloadSize", decryptedPayloadSize)
                .toString();
    }
}
