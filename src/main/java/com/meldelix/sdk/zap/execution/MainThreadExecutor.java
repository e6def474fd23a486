/*
 * Delivers a result to a completion block on the Android main thread, through one shared Handler.
 */
package com.meldelix.sdk.zap.execution;

import android.os.Handler;
import android.os.Looper;

public class MainThreadExecutor {

  private static final Handler sHandler = new Handler(Looper.getMainLooper());

  public static <Type> void postResult(final Type result, final CompletionBlock<Type> block) {
    // With no block nothing is posted, so the result is dropped.
    if (block != null) {
      sHandler.post(new Runnable() {
        @Override
        public void run() {
          block.onComplete(result);
        }
      });
    }
  }
}
