package org.apache.lucene.store.crypto.spi;

/**
 * The library's entry point into the caller's keys. Paths are the files' absolute paths.
 */
public interface IndexEncryptionConfiguration {

    /**
     * The context registered for the path, else the current one; null when there is none.
     */
    IndexEncryptionContext getEncryptionContextForPath(String path);

    /**
     * Pins a context to a file while it is written, so a key change mid-file does not reach it.
     */
    void register(String path, IndexEncryptionContext context);

    void unregister(String path);

    IndexDecryptionContext getIndexDecryptionContext();
}
