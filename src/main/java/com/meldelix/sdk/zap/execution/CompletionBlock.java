package com.meldelix.sdk.zap.execution;

/**
 * Receives the result of an asynchronous operation.
 */
public interface CompletionBlock<Result> {
  /**
   * For MRAIDCache.cacheGet, result is null when the key has no value.
   */
  void onComplete(Result result);
}
