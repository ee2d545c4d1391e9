/*
 * Checks that a sector header with an unexpected version is rejected and that the trailing size
 * survives a round trip.
 */
package org.apache.lucene.store.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import org.junit.Test;

public class SectorUtilTest {

    @Test
    public void rejectsUnknownSectorHeaderVersion() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Written with version 1, which readSectorHeader must reject.
        SectorUtil.writeSectorHeader(out, 1, new SectorMetadata(10, 10));
        ByteBuffer header = ByteBuffer.wrap(out.toByteArray());
        assertThrows(IllegalStateException.class, () -> SectorUtil.readSectorHeader(header));
    }

    @Test
    public void keepsDecryptedSizeWhoseLowHalfReadsAsNegativeInt() throws IOException {
        // The high half is 3 and the low half 0x80000001, whose sign bit makes it negative as an
        // int; the round trip must still return the full size.
        long size = (3L << 32) | 0x8000_0001L;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SectorUtil.writeEmptySectorHeadersWithEncodedDecryptedFileSize(out, size);
        assertEquals(size, SectorUtil.readDecryptedFileSizeFromSectorHeaders(ByteBuffer.wrap(out.toByteArray())));
    }
}
