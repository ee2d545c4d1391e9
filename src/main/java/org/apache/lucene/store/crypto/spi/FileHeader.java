package org.apache.lucene.store.crypto.spi;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Objects;

/**
 * Starts every encrypted file: the format version, then the id of the key a decryption context
 * needs for the file's sectors.
 */
public final class FileHeader {

    public enum Version {
        /** Sectors only. */
        V_1,
        /** Sectors, then two empty sector headers carrying the plaintext size. */
        V_2;

        public boolean onOrAfter(Version other) {
            return compareTo(other) >= 0;
        }
    }

    private final Version version;
    private final String keyId;

    public FileHeader(Version version, String keyId) {
        this.version = version;
        this.keyId = keyId;
    }

    public Version version() {
        return version;
    }

    public String keyId() {
        return keyId;
    }

    /**
     * The version's number as one byte, then the key id as modified UTF-8.
     */
    public byte[] serialize() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeByte(version.ordinal() + 1);
            out.writeUTF(keyId);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * Reads exactly the bytes that {@link #serialize()} wrote, so the input then stands at the
     * first sector.
     */
    public static FileHeader read(DataInput in) throws IOException {
        return new FileHeader(Version.valueOf("V_" + in.readByte()), in.readUTF());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FileHeader
                && version == ((FileHeader) o).version
                && keyId.equals(((FileHeader) o).keyId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(version, keyId);
    }
}
