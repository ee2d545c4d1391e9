/*
 * Provides executors by role: one for computation work and one for RAM buffer flushing.
 */
package org.apache.lucene.threadpool;

import java.util.concurrent.ExecutorService;

public interface ThreadPools {

    // used for computation
    ExecutorService computation();

    ExecutorService ramBufferFlush();
}
