/*
 * Receives the byte counts of on-heap and off-heap allocations through two callback methods.
 */
package org.apache.lucene.index.memory;

public interface MemoryAllocationCallback {

    /**
     * Shared instance whose two methods ignore every count they receive.
     */
    MemoryAllocationCallback NO_OP = new MemoryAllocationCallback() {
        @Override
        public void onHeap(final long bytesCount) {

        }

        @Override
        public void offHeap(final long bytesCount) {

        }
    };

    void onHeap(long bytesCount);

    void offHeap(long bytesCount);
}
