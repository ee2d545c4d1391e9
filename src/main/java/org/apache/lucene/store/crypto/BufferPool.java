package org.apache.lucene.store.crypto;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Heap buffers of one sector's size, reused once the consumer has encrypted their contents.
 */
class BufferPool {
    private final ConcurrentLinkedQueue<ByteBuffer> buffers = new ConcurrentLinkedQueue<>();
    private final int bufferSize;

    BufferPool(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    ByteBuffer borrow() {
        ByteBuffer buffer = buffers.poll();
        return buffer != null ? buffer : ByteBuffer.allocate(bufferSize);
    }

    void release(ByteBuffer buffer) {
        buffer.clear();
        buffers.offer(buffer);
    }
}
