/*
 * Writes files through EncryptedFSDirectory with the example AES configuration, then checks the
 * raw layout, the checksum, length lookups and reads by seek, slice and clone, for V_1 and V_2
 * files.
 */
package org.apache.lucene.store.crypto;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import example.AesIndexEncryption;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.zip.CRC32;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.crypto.spi.FileHeader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EncryptedFSDirectoryTest {
    static final String KEY_ID = "key-1";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static AesIndexEncryption aes(FileHeader.Version version) {
        return new AesIndexEncryption(KEY_ID, new byte[16], version);
    }

    static byte[] plaintext(int length) {
        byte[] data = new byte[length];
        new Random(42).nextBytes(data);
        return data;
    }

    @Test
    public void writesHeaderEncryptedSectorsAndTrailingSizeHeaders() throws IOException {
        // Two full 4096-byte sectors plus a 100-byte third one.
        byte[] data = plaintext(2 * 4096 + 100);
        Path path = folder.getRoot().toPath();
        long checksum;
        try (EncryptedFSDirectory directory = new EncryptedFSDirectory(path, aes(FileHeader.Version.V_2))) {
            try (IndexOutput out = directory.createOutput("f", IOContext.DEFAULT)) {
                // The last byte goes through writeByte, so both write paths reach the sectors.
                out.writeBytes(data, 0, data.length - 1);
                out.writeByte(data[data.length - 1]);
                // Taken before close and compared below with a CRC32 of the plaintext.
                checksum = out.getChecksum();
            }
            // Closing the output unpins its path, and no encryptor is expected to stay cached on
            // any thread.
            assertTrue(directory.encryptionConfiguration.getAllEncryptors().isEmpty());
        }
        // Read after the directory is closed, since close waits until the consumer has written
        // every sector.
        byte[] raw = Files.readAllBytes(path.resolve("f"));
        byte[] header = new FileHeader(FileHeader.Version.V_2, KEY_ID).serialize();
        assertArrayEquals(header, Arrays.copyOf(raw, header.length));
        assertFalse(new String(raw, ISO_8859_1).contains(new String(data, 0, 32, ISO_8859_1)));
        // Three sectors, each a header, a 12-byte IV, the ciphertext and a 16-byte tag, then two headers.
        assertEquals(header.length + 3 * (16 + 12 + 16) + data.length + 32, raw.length);
        // The last 32 bytes are the two trailing 16-byte headers.
        ByteBuffer trailer = ByteBuffer.wrap(Arrays.copyOfRange(raw, raw.length - 32, raw.length));
        assertEquals(data.length, SectorUtil.readDecryptedFileSizeFromSectorHeaders(trailer));
        CRC32 crc = new CRC32();
        crc.update(data);
        assertEquals(crc.getValue(), checksum);
    }

    @Test
    public void readsBackWithSeekSliceAndCloneOnAnotherThread() throws Exception {
        // 13065 bytes: three full sectors and a 777-byte fourth.
        byte[] data = plaintext(3 * 4096 + 777);
        try (EncryptedFSDirectory directory = new EncryptedFSDirectory(folder.getRoot().toPath(), aes(FileHeader.Version.V_2))) {
            write(directory, data);
            assertEquals(data.length, directory.fileLength("f"));
            try (IndexInput in = directory.openInput("f", IOContext.DEFAULT)) {
                assertEquals(data.length, in.length());
                assertArrayEquals(data, read(in, data.length));
                // Starts at 6096 in sector 1 and reads to 9096, past the sector boundary at 8192.
                in.seek(4096 + 2000);
                assertArrayEquals(Arrays.copyOfRange(data, 6096, 9096), read(in, 3000));
                // The slice spans 5000 to 9000, across the same boundary.
                IndexInput slice = in.slice("slice", 5000, 4000);
                assertArrayEquals(Arrays.copyOfRange(data, 5000, 9000), read(slice, 4000));
                IndexInput clone = in.clone();
                clone.seek(100);
                // The clone is read on another thread, so it decrypts with that thread's own
                // decryptor.
                FutureTask<byte[]> task = new FutureTask<>(() -> read(clone, data.length - 100));
                new Thread(task).start();
                assertArrayEquals(Arrays.copyOfRange(data, 100, data.length), task.get());
            }
        }
    }

    @Test
    public void readsBackV1FileWithoutTrailingHeaders() throws IOException {
        // 4101 bytes gives two sectors; with no trailing headers, fileLength sums the sector
        // sizes.
        byte[] data = plaintext(4096 + 5);
        try (EncryptedFSDirectory directory = new EncryptedFSDirectory(folder.getRoot().toPath(), aes(FileHeader.Version.V_1))) {
            write(directory, data);
            assertEquals(data.length, directory.fileLength("f"));
            try (IndexInput in = directory.openInput("f", IOContext.DEFAULT)) {
                assertArrayEquals(data, read(in, (int) in.length()));
            }
        }
    }

    private static void write(EncryptedFSDirectory directory, byte[] data) throws IOException {
        // CREATE_NEW allows each test to write "f" only once in its folder.
        try (IndexOutput out = directory.createOutput("f", IOContext.DEFAULT)) {
            out.writeBytes(data, data.length);
        }
    }

    private static byte[] read(IndexInput in, int length) throws IOException {
        byte[] bytes = new byte[length];
        in.readBytes(bytes, 0, length);
        return bytes;
    }
}
