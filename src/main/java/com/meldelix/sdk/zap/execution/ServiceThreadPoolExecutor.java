/*
 * Provides a thread pool for background service work and one lazily created shared instance of it.
 * Tasks wait in an unbounded queue, and each thread the factory creates is named "ServiceThread".
 */
package com.meldelix.sdk.zap.execution;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ServiceThreadPoolExecutor extends ThreadPoolExecutor {

  /**
   * With zero core threads and a one-second keep-alive, every thread can exit after one idle
   * second, so an idle pool holds no threads.
   */
  private static final int DEFAULT_CORE_THREADS = 0;
  private static final int DEFAULT_MAX_THREADS = 3;
  private static final int DEFAULT_THREAD_KEEP_ALIVE = 1;
  private static final TimeUnit DEFAULT_THREAD_KEEP_ALIVE_UNITS = TimeUnit.SECONDS;

  private static ServiceThreadPoolExecutor SHARED_THREAD_POOL;

  /**
   * Synchronized so that concurrent first calls still create only one shared pool.
   */
  public static synchronized ServiceThreadPoolExecutor getSharedThreadPool() {
    if (SHARED_THREAD_POOL == null) {
      SHARED_THREAD_POOL = new ServiceThreadPoolExecutor();
    }

    return SHARED_THREAD_POOL;
  }

  public ServiceThreadPoolExecutor() {
    super(DEFAULT_CORE_THREADS, DEFAULT_MAX_THREADS,
      DEFAULT_THREAD_KEEP_ALIVE, DEFAULT_THREAD_KEEP_ALIVE_UNITS,
      new LinkedBlockingQueue<Runnable>());
    setThreadFactory(new ServiceThreadPoolExecutorFactory());
  }

  static class ServiceThreadPoolExecutorFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable runnable) {
      // Every thread gets the same name, so thread dumps cannot tell them apart by name.
      return new Thread(runnable, "ServiceThread");
    }
  }
}
