/*
 * Serves as configuration, encryption context and decryption context at once: a path with a
 * registered context gets that context, and every other path and all decryption use this object.
 * Each encryptor or decryptor owns one Cipher, created once and reinitialised for every sector,
 * which is why one must stay on one thread at a time. Decryptors are only made for headers
 * carrying this object's key id.
 */
package example;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.lucene.store.crypto.spi.FileHeader;
import org.apache.lucene.store.crypto.spi.IndexDecryptionContext;
import org.apache.lucene.store.crypto.spi.IndexEncryptionConfiguration;
import org.apache.lucene.store.crypto.spi.IndexEncryptionContext;

/**
 * The library caller's part: AES/GCM with one key, whose id every file header carries. Each
 * sector's ciphertext starts with the fresh IV it was encrypted with.
 */
public class AesIndexEncryption implements IndexEncryptionConfiguration, IndexEncryptionContext, IndexDecryptionContext {
    /**
     * Bytes of IV written before each sector's ciphertext.
     */
    private static final int IV_LENGTH = 12;
    /**
     * A 128-bit tag adds 16 bytes, so every sector grows by 12 + 16 = 28 bytes.
     */
    private static final int TAG_LENGTH_BITS = 128;

    private final String keyId;
    private final SecretKey key;
    private final FileHeader.Version version;
    /**
     * Shared by all encryptors; SecureRandom may be used from several threads.
     */
    private final SecureRandom random = new SecureRandom();
    private final Map<String, IndexEncryptionContext> registered = new ConcurrentHashMap<>();

    public AesIndexEncryption(String keyId, byte[] key, FileHeader.Version version) {
        this.keyId = keyId;
        this.key = new SecretKeySpec(key, "AES");
        this.version = version;
    }

    @Override
    public IndexEncryptionContext getEncryptionContextForPath(String path) {
        // Falls back to this object, so the result is never null.
        return registered.getOrDefault(path, this);
    }

    @Override
    public void register(String path, IndexEncryptionContext context) {
        registered.put(path, context);
    }

    @Override
    public void unregister(String path) {
        registered.remove(path);
    }

    @Override
    public IndexDecryptionContext getIndexDecryptionContext() {
        return this;
    }

    @Override
    public FileHeader createFileHeader() {
        return new FileHeader(version, keyId);
    }

    @Override
    public StatefulSectorEncryptor createEncryptor() {
        Cipher cipher = newCipher();
        return (plaintext, offset, length) -> {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            // A fresh random IV on every call keeps a GCM nonce from being reused under this key.
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            // copyOf keeps the IV in the first 12 bytes and leaves room for the output; for a
            // 4096-byte sector getOutputSize gives 4112, for 4124 bytes in all.
            byte[] ciphertext = Arrays.copyOf(iv, IV_LENGTH + cipher.getOutputSize(length));
            cipher.doFinal(plaintext, offset, length, ciphertext, IV_LENGTH);
            return ciphertext;
        };
    }

    @Override
    public StatefulSectorDecryptor createDecryptor(FileHeader header) {
        if (!keyId.equals(header.keyId())) {
            throw new IllegalArgumentException("Unknown key id '" + header.keyId() + "'.");
        }
        Cipher cipher = newCipher();
        return (ciphertext, offset, length) -> {
            // The IV is the first 12 bytes at offset; a wrong tag makes doFinal throw
            // AEADBadTagException, a GeneralSecurityException.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, ciphertext, offset, IV_LENGTH));
            return cipher.doFinal(ciphertext, offset + IV_LENGTH, length - IV_LENGTH);
        };
    }

    /**
     * Unchecked, since createEncryptor and createDecryptor cannot throw checked exceptions.
     */
    private static Cipher newCipher() {
        try {
            return Cipher.getInstance("AES/GCM/NoPadding");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
