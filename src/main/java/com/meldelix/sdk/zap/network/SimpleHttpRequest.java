/*
 * Describes one HTTP request (URL, method, optional body and content type) and runs it off the
 * caller's thread, with the response delivered through MainThreadExecutor. Both execute overloads
 * start with preexecute, which turns a cancelled or already dispatched request into a ready-made
 * response. Otherwise the request goes to the process-wide SimpleHttpRequestExecutor if one is
 * set, or to the blocking execute() wrapped in an AsyncExecutionBlock. The blocking execute()
 * opens an HttpURLConnection, sends headers and body, and builds the response with
 * SimpleHttpResponse.readResponse, checking mIsCancelled between steps. Errors come back as
 * SimpleHttpResponse objects rather than as thrown exceptions.
 */
package com.meldelix.sdk.zap.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.meldelix.sdk.zap.execution.AsyncExecutionBlock;
import com.meldelix.sdk.zap.execution.CompletionBlock;
import com.meldelix.sdk.zap.execution.MainThreadExecutor;
import com.meldelix.sdk.zap.execution.ServiceThreadPoolExecutor;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Encapsulate an HTTP Request with support to execute on it on separate thread
 * and return the result on the main thread.
 */
public class SimpleHttpRequest
{
    private static final String LOG_TAG = SimpleHttpRequest.class.getSimpleName();
    
    /**
     * Interface fields are implicitly public static final, so these serve as constants for the
     * method argument; setRequestMethod receives whatever string is stored.
     */
    public interface HttpMethod
    {
        public String GET           = "GET";
        public String PUT           = "PUT";
        public String POST          = "POST";
        public String DELETE        = "DELETE";
    }
    
    /**
     * Both values are milliseconds and go to setConnectTimeout and setReadTimeout unless the
     * setters replace them.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 10000;
    private static final int DEFAULT_READ_TIMEOUT = 30000;
    
    /**
     * Shared by every request; execute reads it once per call, so a later setRequestExecutor does
     * not affect requests already dispatched.
     */
    private static final AtomicReference<SimpleHttpRequestExecutor> sExecutor
                    = new AtomicReference<SimpleHttpRequestExecutor>();
    
    private String mURL;
    private String mMethod;
    private byte[] mBody;
    private String mContentType;
    
    private int mConnectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
    private int mReadTimeout = DEFAULT_READ_TIMEOUT;
    
    /**
     * Volatile because cancel() can run on another thread while the blocking execute() checks this
     * flag on a worker thread.
     */
    private volatile boolean mIsCancelled = false;
    private boolean mIsStarted = false;
    
    /**
     * Set only when a custom executor takes the request; cancel() forwards to it, and preexecute
     * treats a non-null value as already dispatched.
     */
    private SimpleHttpRequestExecutor mRequestExecutor = null;
    
    public static SimpleHttpRequestExecutor getRequestExecutor() {
        return sExecutor.get();
    }
    
    public static void setRequestExecutor(final SimpleHttpRequestExecutor executor) {
        sExecutor.set(executor);
    }

    /**
     * Returns false when there is no active network, because getActiveNetworkInfo then returns
     * null.
     */
    public static boolean isDataNetworkConnected(final Context context) {
        final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }
    
    public SimpleHttpRequest(final String url, final String method) {
        this(url, method, null, null);
    }
    
    public SimpleHttpRequest(final String url, final String method, 
                                                final byte[] body, final String contentType) {
        mURL = url;
        mMethod = method;
        mBody = body;
        mContentType = contentType;
    }
    
    public void execute(final CompletionBlock<SimpleHttpResponse> completionBlock) {
        execute(ServiceThreadPoolExecutor.getSharedThreadPool(), completionBlock);
    }
    
    /**
     * Synchronized with cancel() and preexecute, so the dispatch decision and a cancel on another
     * thread cannot interleave.
     */
    public synchronized void execute(final Executor executor,
                                        final CompletionBlock<SimpleHttpResponse> completionBlock) {
        // A non-null result means cancelled or already started; it is posted to the main thread
        // without touching the network.
        final SimpleHttpResponse result = preexecute();
        if (result != null) {
            MainThreadExecutor.postResult(result, completionBlock);
        } else {
            mRequestExecutor = sExecutor.get();
            if (mRequestExecutor != null) {
                // The custom executor's result is posted to the main thread before it reaches the
                // caller's block.
                mRequestExecutor.executeRequest(executor, this, new CompletionBlock<SimpleHttpResponse>() {

                    @Override
                    public void onComplete(SimpleHttpResponse result) {
                        MainThreadExecutor.postResult(result, completionBlock);
                    }

                });
            } else {
                executor.execute(new AsyncExecutionBlock<SimpleHttpResponse>(completionBlock) {

                    @Override
                    protected SimpleHttpResponse execute() {
                        // The qualified call is needed: an unqualified execute() inside this
                        // anonymous class resolves to the block's own execute() and would recurse.
                        return SimpleHttpRequest.this.execute();
                    }

                });
            }
        }
        
    }
    
    /**
     * Only sets the flag; a blocking execute() notices it at its next checkpoint, and one already
     * reading the response runs to completion.
     */
    public synchronized void cancel() {
        mIsCancelled = true;
        if (mRequestExecutor != null) {
            mRequestExecutor.cancelRequest(this);
        }
    }
    
    public boolean isCancelled() {
        return mIsCancelled;
    }
    
    public byte[] getBody() {
        return mBody;
    }
    
    public void setBody(final byte[] body, final String contentType) {
        mBody = body;
        mContentType = contentType;
    }
    
    public String getContentType() {
        return mContentType;
    }
    
    public String getMethod() {
        return mMethod;
    }
    
    public void setMethod(final String method) {
        mMethod = method;
    }
    
    public String getURL() {
        return mURL;
    }
    
    public void setURL(final String url) {
        mURL = url;
    }
    
    public int getConnectionTimeout() {
        return mConnectionTimeout;
    }
    
    /**
     * Zero is allowed and, for URLConnection, means no timeout.
     */
    public void setConnectionTimeout(final int timeoutMillis) {
        if (timeoutMillis < 0) {
            throw new IllegalArgumentException("timeoutMillis < 0");
        }
        mConnectionTimeout = timeoutMillis;
    }
    
    public int getReadTimeout() {
        return mReadTimeout;
    }
    
    public void setReadTimeout(final int timeoutMillis) {
        if (timeoutMillis < 0) {
            throw new IllegalArgumentException("timeoutMillis < 0");
        }
        mReadTimeout = timeoutMillis;
    }
    
    /*
     * protected 
     */
    
    protected synchronized SimpleHttpResponse preexecute() {
        // Cancellation is checked first, so a request that is both cancelled and dispatched
        // reports Cancelled.
        if (mIsCancelled) {
            return createCancelledResponse();
        }
        else if (mIsStarted || mRequestExecutor != null) {
            // The string constructor gives status code -1 and no body.
            return new SimpleHttpResponse("AlreadyStarted");
        }
        return null;
    }
    
    /**
     * Blocks the calling thread for the whole exchange, so it is run on an executor thread.
     */
    protected SimpleHttpResponse execute() {
        SimpleHttpResponse result = preexecute();
        if (result == null) {
            // From here on preexecute returns AlreadyStarted for any further call.
            mIsStarted = true;
            HttpURLConnection urlConnection = null;
            OutputStream outputStream = null;
            // A non-null empty array still counts as a body and is sent with Content-Length 0.
            boolean hasBody = (mBody != null);
            try {
                urlConnection = (HttpURLConnection) new URL(mURL).openConnection();
                // Returning inside the try still runs the finally block, which disconnects the
                // connection.
                if (mIsCancelled) {
                    return createCancelledResponse();
                }
                urlConnection.setDoOutput(hasBody);
                urlConnection.setDoInput(true);
                urlConnection.setRequestMethod(mMethod);
                urlConnection.setConnectTimeout(mConnectionTimeout);
                urlConnection.setReadTimeout(mReadTimeout);
                // Disables keep-alive, so the disconnect in finally releases the socket instead of
                // pooling it.
                urlConnection.setRequestProperty("Connection", "Close");
                // The response may come back gzip-compressed;
                // SimpleHttpResponse.getResponseInputStream unwraps it when Content-Encoding says
                // gzip.
                urlConnection.setRequestProperty("Accept-Encoding", "gzip");
                
                if (hasBody) {
                    // Byte count of the body, for example a 12-byte array gives "12".
                    urlConnection.setRequestProperty("Content-Length", String.valueOf(mBody.length));
                    if (!TextUtils.isEmpty(mContentType)) {
                        urlConnection.setRequestProperty("Content-Type", mContentType);
                    }
                }
                urlConnection.connect();
                if (mIsCancelled) {
                    return createCancelledResponse();
                }
                if (hasBody) {
                    outputStream = new BufferedOutputStream(urlConnection.getOutputStream());
                    outputStream.write(mBody);
                    // Closed and nulled here on success, so the finally block closes it only when
                    // write throws.
                    outputStream.close();
                    outputStream = null;
                }
                if (mIsCancelled) {
                    return createCancelledResponse();
                }
                result = SimpleHttpResponse.readResponse(urlConnection);
            } catch (Exception ex) {
                Log.w(LOG_TAG, "Exception executing HTTP request to " + mURL, ex);
                // Any failure, such as a malformed URL or a timeout, becomes a response with
                // status -1 and the exception message.
                result = new SimpleHttpResponse(ex);
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Throwable inner) {
                        Log.w(LOG_TAG, "Exception closing HTTP outputstream to " + mURL, inner);
                    }
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
        return result;
    }
    
    protected static SimpleHttpResponse createCancelledResponse() {
        return new SimpleHttpResponse("Cancelled");
    }
    
    
}
