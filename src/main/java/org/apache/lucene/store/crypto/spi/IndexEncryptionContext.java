package org.apache.lucene.store.crypto.spi;

import java.security.GeneralSecurityException;

/**
 * The key and format that new files are written with. Implemented by the library's caller.
 */
public interface IndexEncryptionContext {

    FileHeader createFileHeader();

    StatefulSectorEncryptor createEncryptor();

    /**
     * Used by one thread at a time, so it may keep state such as a cipher between sectors.
     */
    interface StatefulSectorEncryptor {
        /**
         * Returns the ciphertext of one sector's plaintext; its size may differ.
         */
        byte[] encrypt(byte[] plaintext, int offset, int length) throws GeneralSecurityException;
    }
}
