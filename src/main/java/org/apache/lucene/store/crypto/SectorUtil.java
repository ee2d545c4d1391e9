/*
 * Writes and parses fixed-size sector headers of four ints: version, encrypted payload size,
 * decrypted payload size and attributes. Reading dispatches on the version and accepts only
 * version 0. It also encodes a 64-bit decrypted file size into the attributes of two empty headers
 * and decodes it again.
 */
package org.apache.lucene.store.crypto;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Locale;

import org.apache.lucene.store.ByteArrayDataInput;
import org.apache.lucene.store.ByteArrayDataOutput;

public final class SectorUtil {

    /** Length of sector header in bytes */
    public static final int SECTOR_HEADER_SIZE_IN_BYTES = 4 * Integer.BYTES;

    /** Latest version of sector header */
    static final int SECTOR_HEADER_VERSION_0 = 0;

    /** Currently used version of sector header which is used by all new sectors */
    static final int SECTOR_HEADER_VERSION_CURRENT = SECTOR_HEADER_VERSION_0;

    public static void writeSectorHeader(
            OutputStream outputStream,
            int version,
            SectorMetadata metadata) throws IOException {
        // 16 bytes, filled in the field order that the readers below expect.
        byte[] header = new byte[SECTOR_HEADER_SIZE_IN_BYTES];
        ByteArrayDataOutput dataOutput = new ByteArrayDataOutput(header);
        dataOutput.writeInt(version);
        dataOutput.writeInt(metadata.getEncryptedPayloadSize());
        dataOutput.writeInt(metadata.getDecryptedPayloadSize());
        dataOutput.writeInt(metadata.getAttributes());

        outputStream.write(header);
    }

    /**
     * headerPayload must be array-backed, since its backing array is read directly.
     */
    public static SectorMetadata readSectorHeader(ByteBuffer headerPayload) throws IOException {
        ByteArrayDataInput dataInput = new ByteArrayDataInput(
                headerPayload.array(),
                headerPayload.position(),
                headerPayload.limit());
        // The version int comes first, so it decides how the remaining fields are parsed.
        int version = dataInput.readInt();
        if (version == SECTOR_HEADER_VERSION_0) {
            return readSectorHeaderV0(dataInput);
        } else {
            throw new IllegalStateException(
                    String.format(
                            Locale.ROOT,
                            "Unsupported sector header version '%d'. Latest supported version is '%d'.",
                            version,
                            SECTOR_HEADER_VERSION_CURRENT));
        }
    }

    /*
     *  Writes two empty sector headers which carry the total decrypted file size: the upper four bytes
     *  in the attributes of the first header, the lower four bytes in the attributes of the second one.
     */
    public static void writeEmptySectorHeadersWithEncodedDecryptedFileSize(OutputStream outputStream, long decryptedFileSize) throws IOException {
        // The cast keeps the low 32 bits of the shifted value, which are the size's upper half.
        writeSectorHeader(outputStream, SectorUtil.SECTOR_HEADER_VERSION_0, new SectorMetadata(0, 0, (int) (decryptedFileSize >> 32)));
        writeSectorHeader(outputStream, SectorUtil.SECTOR_HEADER_VERSION_0, new SectorMetadata(0, 0, (int) decryptedFileSize));
    }

    public static long readDecryptedFileSizeFromSectorHeaders(ByteBuffer payload) {
        ByteArrayDataInput dataInput = new ByteArrayDataInput(payload.array(), payload.position(), payload.limit());
        // The payload must hold exactly the two trailer headers, 32 bytes.
        assert dataInput.length() == (SectorUtil.SECTOR_HEADER_SIZE_IN_BYTES * 2);
        // Offset 12 is the attributes field of the first header, and 28 is the attributes field of
        // the second (16 + 12).
        dataInput.setPosition(12);
        int upperFourBytes = dataInput.readInt();
        dataInput.setPosition(28);
        int lowerFourBytes = dataInput.readInt();
        // The mask stops sign extension of the lower half; for 3,000,000,000 the upper half is 0
        // and the lower int is negative, but masking restores 3,000,000,000. For 5,000,000,000 the
        // upper half is 1 and the lower half is 705032704.
        return ((long) upperFourBytes) << 32 | (lowerFourBytes & 0xffffffffL);
    }

    private static SectorMetadata readSectorHeaderV0(ByteArrayDataInput dataInput) {
        // Attributes are not read, so the returned metadata keeps the default of zero.
        int encryptedSectorLength = dataInput.readInt();
        int decryptedSectorLength = dataInput.readInt();
        return new SectorMetadata(encryptedSectorLength, decryptedSectorLength);
    }
}
