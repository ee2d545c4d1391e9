package org.apache.lucene.store.crypto;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

/**
 * A ring buffer slot: either one plaintext sector to encrypt and write, or a sync request that
 * the consumer answers once every earlier event is done.
 */
class EncryptSectorEvent {
    private ByteBuffer unencryptedSector;
    private int unencryptedSectorSize;
    private OutputStream outputStream;
    private String outputPath;
    private CountDownLatch syncSignal;

    void initUnencryptedSector(ByteBuffer sector, int size, OutputStream outputStream, String outputPath) {
        this.unencryptedSector = sector;
        this.unencryptedSectorSize = size;
        this.outputStream = outputStream;
        this.outputPath = outputPath;
        this.syncSignal = null;
    }

    void requestSyncWithProducer(CountDownLatch syncSignal) {
        this.syncSignal = syncSignal;
    }

    /**
     * Runs on the single consumer thread, so sectors reach each stream in the order published.
     */
    void encryptAndWrite(ThreadLocalIndexEncryptionConfiguration configuration, BufferPool bufferPool) throws Exception {
        if (syncSignal != null) {
            syncSignal.countDown();
            return;
        }
        byte[] encrypted = configuration.getEncryptor(outputPath)
                .encrypt(unencryptedSector.array(), 0, unencryptedSectorSize);
        SectorUtil.writeSectorHeader(outputStream, SectorUtil.SECTOR_HEADER_VERSION_CURRENT,
                new SectorMetadata(encrypted.length, unencryptedSectorSize));
        outputStream.write(encrypted);
        bufferPool.release(unencryptedSector);
    }
}
