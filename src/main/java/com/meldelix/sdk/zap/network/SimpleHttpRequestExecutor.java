package com.meldelix.sdk.zap.network;

import com.meldelix.sdk.zap.execution.CompletionBlock;

import java.util.concurrent.Executor;

/**
 * Allows requests to be executed and cancelled by a custom executor.
 *
 */
public interface SimpleHttpRequestExecutor {
    
    /**
     * Implementations must eventually call completionBlock once. SimpleHttpRequest reposts that
     * result to the main thread.
     */
    public void executeRequest(final Executor executor, final SimpleHttpRequest request,
                    final CompletionBlock<SimpleHttpResponse> completionBlock);
    
    /**
     * Called from SimpleHttpRequest.cancel() while holding the request's lock.
     */
    public void cancelRequest(final SimpleHttpRequest request);

}
