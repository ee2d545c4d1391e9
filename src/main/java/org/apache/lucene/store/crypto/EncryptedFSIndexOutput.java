/*
 * Buffers plaintext written through Lucene's IndexOutput API into fixed-size sectors and hands
 * each full sector to a Disruptor ring buffer, where a consumer encrypts it and writes it to the
 * shared output stream. The serialized file header is written to that stream first; sectors follow
 * as they are published. sync publishes any partial sector and then a sync request carrying a
 * latch, and blocks until the consumer releases it, so all queued sectors are processed before it
 * returns. close runs sync, appends a trailer on format V_2 and later, and then closes the stream.
 */
package org.apache.lucene.store.crypto;

import com.google.common.base.MoreObjects;
import com.lmax.disruptor.RingBuffer;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.apache.lucene.store.BufferedChecksum;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.crypto.spi.FileHeader;

public class EncryptedFSIndexOutput extends IndexOutput {

    /**
     * Shared queue to the encrypting consumer; each claimed slot is published in a finally block,
     * because Disruptor consumers stall on a claimed but unpublished sequence.
     */
    private final RingBuffer<EncryptSectorEvent> unencryptedSectorsRingBuffer;
    private final int unencryptedSectorSize;
    private final OutputStream outputStream;
    private final Checksum crc = new BufferedChecksum(new CRC32());
    private final Runnable onCloseCallback;
    private final BufferPool bufferPool;
    private final String outputPath;
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final FileHeader.Version version;

    /**
     * Plaintext of the sector in progress; after each hand-off it is replaced by a buffer borrowed
     * from bufferPool.
     */
    private ByteBuffer plainTextBuffer;
    /**
     * Set once a sector has been published and cleared only after the consumer acknowledges a sync
     * request.
     */
    private boolean hasOngoingTasks = false;
    /**
     * Count of plaintext bytes already handed to the ring buffer, i.e. the file offset where the
     * current buffer begins.
     */
    private long bufferStart = 0L;

    EncryptedFSIndexOutput(Path directory,
                           String resource,
                           FileHeader fileHeader,
                           int unencryptedSectorSize,
                           RingBuffer<EncryptSectorEvent> unencryptedSectorsRingBuffer,
                           BufferPool bufferPool,
                           OpenOption[] options,
                           Runnable onCloseCallback) throws IOException {
        super("EncryptedFSIndexOutput(" + resource + ")", resource);
        // The first buffer is allocated directly; later ones come from bufferPool.
        this.plainTextBuffer = ByteBuffer.allocate(unencryptedSectorSize);
        this.unencryptedSectorSize = unencryptedSectorSize;
        this.onCloseCallback = onCloseCallback;

        Path output = directory.resolve(resource);
        this.outputPath = output.toAbsolutePath().toString();
        this.outputStream = new BufferedOutputStream(Files.newOutputStream(output, options), 8192);
        this.unencryptedSectorsRingBuffer = unencryptedSectorsRingBuffer;
        this.bufferPool = bufferPool;

        this.version = fileHeader.version();
        // The header goes out before any sector, so it always sits at the start of the file.
        outputStream.write(fileHeader.serialize());
    }

    public void flush() throws IOException {
        /* Deliberately do nothing. The actual synchronisation is done via the {@code sync()} method. */
    }

    @Override
    public void close() throws IOException {
        // compareAndSet lets only the first close call do the work, so repeated close calls are
        // no-ops.
        if (closed.compareAndSet(false, true)) {
            try {
                // Syncing first makes every encrypted sector reach the stream before the trailer
                // is appended.
                sync();
                // Sector headers carrying the decrypted file size are only appended from V_2 on
                if (version.onOrAfter(FileHeader.Version.V_2)) {
                    // getFilePointer is the total plaintext length at this point, which is encoded
                    // into the two trailing headers.
                    SectorUtil.writeEmptySectorHeadersWithEncodedDecryptedFileSize(this.outputStream, getFilePointer());
                }
            } finally {
                // The stream is closed and the callback runs even if sync or the trailer write
                // throws.
                outputStream.close();
                onCloseCallback.run();
            }
        }
    }

    public void sync() throws IOException {
        if (isUnsynced()) {
            try {
                flushBuffer();
                // Waits for the consumer to finish all earlier events; an interrupt while waiting
                // is rethrown unchecked.
                syncWithConsumer();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            } finally {
                outputStream.flush();
            }
        }
    }

    @Override
    public long getFilePointer() {
        // Example with 4096-byte sectors: after 5000 bytes, one sector was flushed, so bufferStart
        // is 4096, position is 904, and the pointer is 5000.
        return bufferStart + plainTextBuffer.position();
    }

    @Override
    public long getChecksum() throws IOException {
        return crc.getValue();
    }

    @Override
    public void writeByte(byte b) throws IOException {
        // A full buffer is flushed only when the next byte arrives, so a buffer that is exactly
        // full stays put until more data or a sync.
        crc.update(b);
        flushBufferWhenFull();
        plainTextBuffer.put(b);
    }

    @Override
    public void writeBytes(byte[] b, int offset, int length) throws IOException {
        // The checksum covers the whole input up front, independent of how it is split into
        // sectors.
        crc.update(b, offset, length);
        int bytesWritten = 0;
        // Example with 4096-byte sectors and an empty buffer: 10000 bytes go in as slices of 4096,
        // 4096 and 1808, with two flushes in between.
        while (length > 0) {
            flushBufferWhenFull();
            int sliceSize = Math.min(getEmptyBufferSize(), length);
            plainTextBuffer.put(b, offset + bytesWritten, sliceSize);
            length -= sliceSize;
            bytesWritten += sliceSize;
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
                .add("resource", super.toString())
                .add("bufferStart", bufferStart)
                .add("bufferPosition", plainTextBuffer.position())
                .add("crc", crc.getValue())
                .add("fp", getFilePointer())
                .toString();
    }

    String getOutputPath() {
        return outputPath;
    }

    private void flushBufferWhenFull() {
        if (isBufferFull()) {
            flushBuffer();
        }
    }

    private void flushBuffer() {
        // flip sets limit to the bytes written and position to zero, so limit is the sector's
        // plaintext length.
        this.plainTextBuffer.flip();
        this.bufferStart += plainTextBuffer.limit();

        long sequence = unencryptedSectorsRingBuffer.next();  // Grab the next sequence
        try {
            EncryptSectorEvent event = unencryptedSectorsRingBuffer.get(sequence);
            event.initUnencryptedSector(
                    this.plainTextBuffer, plainTextBuffer.limit(), outputStream, outputPath);
        } finally {
            unencryptedSectorsRingBuffer.publish(sequence);
            // Mark that we have pending encryption tasks.
            hasOngoingTasks = true;
            // The previous buffer now belongs to the published event, so writing must continue in
            // a fresh one.
            plainTextBuffer = bufferPool.borrow();
        }
    }

    private void syncWithConsumer() throws InterruptedException {
        long sequence = unencryptedSectorsRingBuffer.next();
        CountDownLatch allSectorsEncryptedSignal = new CountDownLatch(1);
        try {
            EncryptSectorEvent event = unencryptedSectorsRingBuffer.get(sequence);
            // The consumer counts the latch down once it reaches this event, after all sectors
            // published before it.
            event.requestSyncWithProducer(allSectorsEncryptedSignal);
        } finally {
            unencryptedSectorsRingBuffer.publish(sequence);
            allSectorsEncryptedSignal.await();
            hasOngoingTasks = false;
        }
    }

    private int getEmptyBufferSize() {
        return unencryptedSectorSize - plainTextBuffer.position();
    }

    private boolean isBufferFull() {
        return plainTextBuffer.position() >= unencryptedSectorSize;
    }

    private boolean isUnsynced() {
        // True if bytes are still buffered or published sectors have not yet been confirmed by a
        // sync.
        return hasOngoingTasks || plainTextBuffer.position() > 0;
    }
}
