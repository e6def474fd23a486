/*
 * Subclasses put work in execute, which runs on whatever thread runs this block; run then hands
 * the result to the main thread for the completion block.
 */
package com.meldelix.sdk.zap.execution;

public abstract class AsyncExecutionBlock<Result> implements Runnable {
  private final CompletionBlock<Result> mCompletionBlock;

  public AsyncExecutionBlock(CompletionBlock<Result> completionBlock) {
    mCompletionBlock = completionBlock;
  }

  protected abstract Result execute();

  @Override
  public void run() {
    final Result result = execute();
    // A null completion block discards the result.
    MainThreadExecutor.postResult(result, mCompletionBlock);
  }
}
