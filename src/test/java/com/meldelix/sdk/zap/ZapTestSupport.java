package com.meldelix.sdk.zap;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.meldelix.sdk.zap.execution.CompletionBlock;
import com.meldelix.sdk.zap.execution.ServiceThreadPoolExecutor;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

/** Shared by the ad SDK tests: fresh singletons per test, and waiting for answers on the main looper. */
public final class ZapTestSupport {

    /** The SDK's storages are process singletons; each test gets new ones for its new application. */
    public static void resetSingletons() throws Exception {
        // Drained first, so no task queued by an earlier test runs after its storages are
        // replaced.
        drainPool();
        for (String name : new String[] {"com.meldelix.sdk.zap.adengine.AdEngineClientStorage",
                "com.meldelix.sdk.zap.adengine.PendingCreditStorage"}) {
            // Private static field sStorage, reached by reflection; renaming it breaks the reset.
            Field field = Class.forName(name).getDeclaredField("sStorage");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Waits until the shared pool has run everything queued so far (it runs one task at a time). */
    public static void drainPool() throws Exception {
        // The empty task's get returns only after every task queued before it, since the pool runs
        // one at a time.
        ServiceThreadPoolExecutor.getSharedThreadPool().submit(new Runnable() {
            public void run() {
            }
        }).get();
    }

    /** A completion block that keeps its result. */
    public static class Result<T> implements CompletionBlock<T> {
        private final AtomicReference<T> mValue = new AtomicReference<T>();

        @Override
        public void onComplete(T result) {
            mValue.set(result);
        }

        /** Runs the main looper until the result has come, for at most ten seconds. */
        public T await() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            // A null result cannot be told from none yet: a block completed with null fails after
            // ten seconds.
            while (mValue.get() == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            if (mValue.get() == null) {
                fail("no result within ten seconds");
            }
            return mValue.get();
        }
    }
}
