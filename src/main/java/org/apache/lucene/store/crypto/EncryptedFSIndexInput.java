package org.apache.lucene.store.crypto;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.store.BufferedIndexInput;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.crypto.spi.FileHeader;
import org.apache.lucene.util.ArrayUtil;

/**
 * Reads the plaintext of a file that EncryptedFSIndexOutput wrote. The sector headers are walked
 * once at open, since a sector's size on disk is only known from its header.
 */
class EncryptedFSIndexInput extends BufferedIndexInput {
    private static final int TRAILING_HEADERS_SIZE = 2 * SectorUtil.SECTOR_HEADER_SIZE_IN_BYTES;

    private final FileChannel channel;
    private final FileHeader header;
    private final ThreadLocalIndexEncryptionConfiguration encryptionConfiguration;
    /** Plaintext offset of each sector, then the plaintext size of all sectors. */
    private final long[] sectorStarts;
    /** File offset of each sector's header, then the end of the last sector. */
    private final long[] sectorPositions;
    private final long length;

    private boolean isClone;
    private int decryptedSector = -1;
    private byte[] decrypted;

    EncryptedFSIndexInput(String resourceDescription,
                          FileChannel channel,
                          IOContext context,
                          ThreadLocalIndexEncryptionConfiguration encryptionConfiguration) throws IOException {
        super(resourceDescription, context);
        this.channel = channel;
        this.encryptionConfiguration = encryptionConfiguration;
        this.header = readFileHeader(channel);
        boolean hasTrailingHeaders = header.version().onOrAfter(FileHeader.Version.V_2);
        long end = channel.size() - (hasTrailingHeaders ? TRAILING_HEADERS_SIZE : 0);

        long[] starts = new long[16];
        long[] positions = new long[16];
        positions[0] = channel.position();
        int count = 0;
        while (positions[count] < end) {
            SectorMetadata metadata = SectorUtil.readSectorHeader(
                    read(channel, positions[count], SectorUtil.SECTOR_HEADER_SIZE_IN_BYTES));
            starts = ArrayUtil.grow(starts, count + 2);
            positions = ArrayUtil.grow(positions, count + 2);
            starts[count + 1] = starts[count] + metadata.getDecryptedPayloadSize();
            positions[count + 1] = positions[count] + SectorUtil.SECTOR_HEADER_SIZE_IN_BYTES
                    + metadata.getEncryptedPayloadSize();
            count++;
        }
        this.sectorStarts = ArrayUtil.copyOfSubArray(starts, 0, count + 1);
        this.sectorPositions = ArrayUtil.copyOfSubArray(positions, 0, count + 1);
        this.length = hasTrailingHeaders ? readDecryptedFileSize(channel) : starts[count];
    }

    /**
     * Leaves the channel at the first sector.
     */
    static FileHeader readFileHeader(FileChannel channel) throws IOException {
        channel.position(0);
        // Not closed: closing the stream would close the channel.
        return FileHeader.read(new DataInputStream(Channels.newInputStream(channel)));
    }

    static long readDecryptedFileSize(FileChannel channel) throws IOException {
        return SectorUtil.readDecryptedFileSizeFromSectorHeaders(
                read(channel, channel.size() - TRAILING_HEADERS_SIZE, TRAILING_HEADERS_SIZE));
    }

    @Override
    protected void readInternal(ByteBuffer b) throws IOException {
        long position = getFilePointer();
        if (position + b.remaining() > length) {
            throw new EOFException("read past EOF: " + this);
        }
        while (b.hasRemaining()) {
            int sector = Arrays.binarySearch(sectorStarts, position);
            decryptSector(sector >= 0 ? sector : -sector - 2);
            int offset = (int) (position - sectorStarts[decryptedSector]);
            int count = Math.min(b.remaining(), decrypted.length - offset);
            b.put(decrypted, offset, count);
            position += count;
        }
    }

    @Override
    protected void seekInternal(long pos) {
        // readInternal starts from getFilePointer, so there is nothing to move.
    }

    @Override
    public long length() {
        return length;
    }

    @Override
    public EncryptedFSIndexInput clone() {
        EncryptedFSIndexInput clone = (EncryptedFSIndexInput) super.clone();
        clone.isClone = true;
        return clone;
    }

    @Override
    public void close() throws IOException {
        // Clones share the original's channel, so only the original closes it.
        if (!isClone) {
            channel.close();
            encryptionConfiguration.removeDecryptionContextForInput(header);
        }
    }

    private void decryptSector(int sector) throws IOException {
        if (sector == decryptedSector) {
            return;
        }
        long start = sectorPositions[sector] + SectorUtil.SECTOR_HEADER_SIZE_IN_BYTES;
        ByteBuffer ciphertext = read(channel, start, (int) (sectorPositions[sector + 1] - start));
        try {
            // Clones may be read on other threads, so the decryptor is the reading thread's own.
            decrypted = encryptionConfiguration.getDecryptor(header).decrypt(ciphertext.array(), 0, ciphertext.limit());
        } catch (GeneralSecurityException e) {
            throw new CorruptIndexException("Sector " + sector + " does not decrypt", this, e);
        }
        decryptedSector = sector;
    }

    private static ByteBuffer read(FileChannel channel, long position, int size) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(size);
        while (buffer.hasRemaining()) {
            // Positional reads leave the channel's position alone, so clones can share it.
            if (channel.read(buffer, position + buffer.position()) < 0) {
                throw new EOFException("Sector ends past the end of the file");
            }
        }
        return buffer.flip();
    }
}
