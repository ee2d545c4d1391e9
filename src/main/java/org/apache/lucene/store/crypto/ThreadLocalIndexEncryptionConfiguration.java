/*
 * Caches stateful sector encryptors per thread and file name, and decryptors per thread and file
 * header, creating each one lazily from the wrapped IndexEncryptionConfiguration on first use.
 * Because the outer key is the calling thread, a cached stateful encryptor or decryptor is only
 * handed back to the thread that created it. Encryptors come from the encryption context
 * registered for the file's path, and a missing context is an IllegalStateException. Removing an
 * output unregisters its context and evicts its encryptors from every thread's map; clear drops
 * both caches entirely.
 */
package org.apache.lucene.store.crypto;

import com.google.common.collect.ImmutableMap;

import java.lang.invoke.MethodHandles;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.apache.lucene.store.crypto.spi.FileHeader;
import org.apache.lucene.store.crypto.spi.IndexDecryptionContext;
import org.apache.lucene.store.crypto.spi.IndexEncryptionConfiguration;
import org.apache.lucene.store.crypto.spi.IndexEncryptionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadLocalIndexEncryptionConfiguration {
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Outer map keyed by thread, inner map by file name; entries remain until evicted or cleared.
     */
    private final ConcurrentHashMap<Thread, ConcurrentHashMap<String, IndexEncryptionContext.StatefulSectorEncryptor>> encryptors = new ConcurrentHashMap<>();
    /**
     * Same layout as encryptors, with the inner map keyed by FileHeader, so decryptor reuse
     * depends on FileHeader equality.
     */
    private final ConcurrentHashMap<Thread, ConcurrentHashMap<FileHeader, IndexDecryptionContext.StatefulSectorDecryptor>> decryptors = new ConcurrentHashMap<>();
    private final IndexEncryptionConfiguration indexEncryptionConfiguration;

    ThreadLocalIndexEncryptionConfiguration(IndexEncryptionConfiguration indexEncryptionConfiguration) {
        this.indexEncryptionConfiguration = indexEncryptionConfiguration;
    }

    FileHeader createFileHeader(String filename) {
        return getCurrentEncryptionContext(filename).createFileHeader();
    }

    IndexDecryptionContext.StatefulSectorDecryptor getDecryptor(FileHeader header) {
        Map<FileHeader, IndexDecryptionContext.StatefulSectorDecryptor> cache =
                getOrComputeIfAbsent(decryptors, Thread.currentThread(), t -> new ConcurrentHashMap<>());
        return getOrComputeIfAbsent(
                cache,
                header,
                h -> indexEncryptionConfiguration.getIndexDecryptionContext().createDecryptor(h)
        );
    }

    IndexEncryptionContext.StatefulSectorEncryptor getEncryptor(String filename) {
        Thread currentThread = Thread.currentThread();
        Map<String, IndexEncryptionContext.StatefulSectorEncryptor> cache =
                getOrComputeIfAbsent(encryptors, currentThread, t -> new ConcurrentHashMap<>());
        return getOrComputeIfAbsent(cache, filename, f -> {
            traceEncryptorsCache();
            LOGGER.debug("Thread [{}] created stateful encryptor for file [{}].", currentThread, filename);
            return getCurrentEncryptionContext(f).createEncryptor();
        });
    }

    /**
     * Registers the context in effect at this moment under the file name.
     */
    void saveEncryptionContextForOutput(String filename) {
        IndexEncryptionContext context = getCurrentEncryptionContext(filename);
        indexEncryptionConfiguration.register(filename, context);
    }

    void removeEncryptionContextForOutput(String filename) {
        indexEncryptionConfiguration.unregister(filename);
        encryptors.values().forEach(c -> c.remove(filename));
        // Threads whose inner map became empty are dropped, so the outer map does not keep them.
        encryptors.entrySet().removeIf(entry -> entry.getValue().size() == 0);
        LOGGER.debug("Evicted cached encryptors for file [{}] for all threads.", filename);
        traceEncryptorsCache();
    }

    void removeDecryptionContextForInput(FileHeader header) {
        decryptors.values().forEach(c -> c.remove(header));
    }

    void clear() {
        encryptors.clear();
        decryptors.clear();
    }

    Map<Thread, ConcurrentHashMap<String, IndexEncryptionContext.StatefulSectorEncryptor>> getAllEncryptors() {
        // Only the outer map is read-only; the inner per-thread maps are returned as they are.
        return Collections.unmodifiableMap(encryptors);
    }

    /**
     * A plain get serves the common hit case; computeIfAbsent runs only on a miss, and on a
     * ConcurrentHashMap it creates at most one value per key even under races.
     */
    private <K, V> V getOrComputeIfAbsent(Map<K, V> map, K key, Function<? super K, ? extends V> mappingFunction) {
        V value = map.get(key);
        return value != null ? value : map.computeIfAbsent(key, mappingFunction);
    }

    private IndexEncryptionContext getCurrentEncryptionContext(String filename) {
        IndexEncryptionContext currentContext = indexEncryptionConfiguration.getEncryptionContextForPath(filename);
        if (currentContext != null) {
            return currentContext;
        }
        throw new IllegalStateException("Could not load current encryption context for a given file '" + filename + "'.");
    }

    private void traceEncryptorsCache() {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Encryptor cache entries: {}", getIndexOutputsWithCachedStatefulEncryptorsByThread());
        }
    }

    private Map<String, List<String>> getIndexOutputsWithCachedStatefulEncryptorsByThread() {
        ImmutableMap.Builder<String, List<String>> metrics = ImmutableMap.builder();
        encryptors.forEach((key, value) ->
                metrics.put(
                        String.format("[id:%d] %s", key.getId(), key.getName()),
                        Collections.unmodifiableList(Collections.list(value.keys()))
                )
        );
        return metrics.build();
    }
}
