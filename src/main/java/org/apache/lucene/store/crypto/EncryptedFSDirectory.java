/*
 * Stores each index file as a file header followed by encrypted sectors, and reads such files back
 * as plaintext. Outputs publish 4096-byte plaintext sectors, borrowed from a shared pool, to a
 * Disruptor ring buffer; its single consumer thread encrypts each one with the encryptor for the
 * file's path, writes it and returns the buffer to the pool. Each output pins an encryption
 * context to its absolute path from creation until its close callback removes it. Inputs decrypt
 * on the reading thread through the same thread-local configuration, and close stops the consumer
 * before the configuration is cleared.
 */
package org.apache.lucene.store.crypto;

import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.util.DaemonThreadFactory;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.FSLockFactory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.crypto.spi.FileHeader;
import org.apache.lucene.store.crypto.spi.IndexEncryptionConfiguration;
import org.apache.lucene.util.IOUtils;

/**
 * An FSDirectory whose files hold a file header and encrypted sectors. One consumer thread
 * encrypts and writes the sectors that all outputs hand to the ring buffer.
 */
public class EncryptedFSDirectory extends FSDirectory {

    /**
     * Plaintext bytes per sector; the same value sizes the pool's buffers, so any borrowed buffer
     * holds exactly one sector.
     */
    private static final int UNENCRYPTED_SECTOR_SIZE = 4096;
    /**
     * The Disruptor requires the ring size to be a power of two.
     */
    private static final int RING_BUFFER_SIZE = 1024;

    /**
     * Shared by every input, every output and the consumer thread; tests read its encryptor caches
     * through this field.
     */
    final ThreadLocalIndexEncryptionConfiguration encryptionConfiguration;
    /**
     * Outputs borrow from it and the consumer releases into it only after a sector is written, so
     * a buffer is never refilled while its sector is still pending.
     */
    private final BufferPool bufferPool = new BufferPool(UNENCRYPTED_SECTOR_SIZE);
    /**
     * Slots are preallocated with EncryptSectorEvent::new and reused; the daemon thread factory
     * keeps the consumer from holding the JVM open.
     */
    private final Disruptor<EncryptSectorEvent> disruptor =
            new Disruptor<>(EncryptSectorEvent::new, RING_BUFFER_SIZE, DaemonThreadFactory.INSTANCE);
    private final RingBuffer<EncryptSectorEvent> ringBuffer;
    private final AtomicLong nextTempFileCounter = new AtomicLong();

    public EncryptedFSDirectory(Path path, IndexEncryptionConfiguration indexEncryptionConfiguration) throws IOException {
        super(path, FSLockFactory.getDefault());
        this.encryptionConfiguration = new ThreadLocalIndexEncryptionConfiguration(indexEncryptionConfiguration);
        // A single handler gives a single consumer thread that takes events in sequence order,
        // which keeps each file's sectors in the order they were published; it must be registered
        // before start.
        disruptor.handleEventsWith((event, sequence, endOfBatch) -> event.encryptAndWrite(encryptionConfiguration, bufferPool));
        // start launches the consumer and returns the ring that every output publishes to.
        this.ringBuffer = disruptor.start();
    }

    @Override
    public IndexOutput createOutput(String name, IOContext context) throws IOException {
        ensureOpen();
        return newOutput(name);
    }

    @Override
    public IndexOutput createTempOutput(String prefix, String suffix, IOContext context) throws IOException {
        ensureOpen();
        // Each attempt takes a new counter value; CREATE_NEW makes newOutput throw
        // FileAlreadyExistsException for an existing name, and the loop moves on to the next
        // number.
        while (true) {
            try {
                return newOutput(getTempFileName(prefix, suffix, nextTempFileCounter.getAndIncrement()));
            } catch (FileAlreadyExistsException e) {
                // Another file took this name: try the next one.
            }
        }
    }

    @Override
    public IndexInput openInput(String name, IOContext context) throws IOException {
        ensureOpen();
        ensureCanRead(name);
        Path path = directory.resolve(name);
        // The new input owns this channel and closes it; if its constructor fails, the channel is
        // closed here before the exception is rethrown.
        FileChannel channel = FileChannel.open(path, StandardOpenOption.READ);
        try {
            return new EncryptedFSIndexInput("EncryptedFSIndexInput(path=\"" + path + "\")", channel, context,
                    encryptionConfiguration);
        } catch (IOException | RuntimeException e) {
            IOUtils.closeWhileHandlingException(channel);
            throw e;
        }
    }

    /**
     * The plaintext length. For V_2 only the file header and the trailing headers are read.
     */
    @Override
    public long fileLength(String name) throws IOException {
        ensureOpen();
        try (FileChannel channel = FileChannel.open(directory.resolve(name))) {
            // readFileHeader rewinds to offset 0; for V_2 the size comes from the two trailing
            // headers without walking the sectors.
            if (EncryptedFSIndexInput.readFileHeader(channel).version().onOrAfter(FileHeader.Version.V_2)) {
                return EncryptedFSIndexInput.readDecryptedFileSize(channel);
            }
        }
        // A V_1 file has no trailing headers, so its sectors' sizes are summed.
        try (IndexInput input = openInput(name, IOContext.READONCE)) {
            // Opening the input walks every sector header, so this costs one read per sector.
            return input.length();
        }
    }

    @Override
    public synchronized void close() throws IOException {
        // Waits until every published sector is written.
        disruptor.shutdown();
        // Runs after shutdown, so no pending event still asks the configuration for an encryptor.
        encryptionConfiguration.clear();
        super.close();
    }

    private IndexOutput newOutput(String name) throws IOException {
        // getEncryptionContextForPath is keyed by the absolute path, as EncryptedFSIndexOutput
        // names its sectors.
        String path = directory.resolve(name).toAbsolutePath().toString();
        // Pinned before the header is made, so the header and every later sector of this file use
        // one context.
        encryptionConfiguration.saveEncryptionContextForOutput(path);
        try {
            // The callback passed last removes the pinned context when the output is done with it.
            return new EncryptedFSIndexOutput(directory, name, encryptionConfiguration.createFileHeader(path),
                    UNENCRYPTED_SECTOR_SIZE, ringBuffer, bufferPool,
                    new OpenOption[]{StandardOpenOption.WRITE, StandardOpenOption.CREATE_NEW},
                    () -> encryptionConfiguration.removeEncryptionContextForOutput(path));
        } catch (IOException | RuntimeException e) {
            // A failed constructor leaves no output whose callback could unpin the context, so it
            // is removed here.
            encryptionConfiguration.removeEncryptionContextForOutput(path);
            throw e;
        }
    }
}
