package org.apache.lucene.store.crypto.spi;

import java.security.GeneralSecurityException;

/**
 * Picks the key for a file from its header. Implemented by the library's caller.
 */
public interface IndexDecryptionContext {

    StatefulSectorDecryptor createDecryptor(FileHeader header);

    /**
     * Used by one thread at a time, so it may keep state such as a cipher between sectors.
     */
    interface StatefulSectorDecryptor {
        /**
         * Returns the plaintext of one sector's ciphertext, as its encryptor wrote it.
         */
        byte[] decrypt(byte[] ciphertext, int offset, int length) throws GeneralSecurityException;
    }
}
