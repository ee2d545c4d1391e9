/*
 * Checks that encryptors are cached per thread and per path, that removing a path evicts it from
 * every thread, and that a path with no context fails.
 */
package org.apache.lucene.store.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import example.AesIndexEncryption;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import org.apache.lucene.store.crypto.spi.FileHeader;
import org.apache.lucene.store.crypto.spi.IndexEncryptionContext;
import org.junit.Test;

public class ThreadLocalIndexEncryptionConfigurationTest {

    @Test
    public void reusesOneEncryptorPerThreadAndFileAndEvictsItFromEveryThread() throws InterruptedException {
        ThreadLocalIndexEncryptionConfiguration configuration =
                new ThreadLocalIndexEncryptionConfiguration(EncryptedFSDirectoryTest.aes(FileHeader.Version.V_2));
        IndexEncryptionContext.StatefulSectorEncryptor encryptor = configuration.getEncryptor("/a");
        // The same thread and path yield the same cached encryptor.
        assertSame(encryptor, configuration.getEncryptor("/a"));
        assertNotSame(encryptor, configuration.getEncryptor("/b"));
        AtomicReference<IndexEncryptionContext.StatefulSectorEncryptor> other = new AtomicReference<>();
        // Another thread asking for the same path gets an encryptor of its own.
        Thread thread = new Thread(() -> other.set(configuration.getEncryptor("/a")));
        thread.start();
        thread.join();
        assertNotSame(encryptor, other.get());

        // Removal must reach the other thread's cache, not only this thread's.
        configuration.removeEncryptionContextForOutput("/a");
        // The other thread held only "/a", so its cache is dropped; this thread keeps "/b".
        assertEquals(Set.of(Thread.currentThread()), configuration.getAllEncryptors().keySet());
        assertEquals(Set.of("/b"), configuration.getAllEncryptors().get(Thread.currentThread()).keySet());
    }

    @Test
    public void throwsForPathWithNoContext() {
        ThreadLocalIndexEncryptionConfiguration configuration = new ThreadLocalIndexEncryptionConfiguration(
                new AesIndexEncryption("key-1", new byte[16], FileHeader.Version.V_2) {
                    @Override
                    public IndexEncryptionContext getEncryptionContextForPath(String path) {
                        return null;
                    }
                });
        assertThrows(IllegalStateException.class, () -> configuration.getEncryptor("/a"));
    }
}
