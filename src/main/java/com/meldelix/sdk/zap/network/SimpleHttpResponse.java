/*
 * Holds an HTTP status code, status message and body bytes for a SimpleHttpRequest, and never
 * changes after construction. Responses made locally for cancellation, AlreadyStarted or
 * exceptions carry code -1 and a null body. readResponse builds one from a live connection by
 * reading the code, then the message, then the whole body. The body comes from the error stream
 * when there is one and is gzip-decoded when Content-Encoding says so. The accessors decode the
 * bytes on demand and return null for a null body.
 */
package com.meldelix.sdk.zap.network;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the response from a {@link SimpleHttpRequest}. This is a 
 * convenience object for a simple request/response pair. You may want to use a 
 * full http library if you need full HTTP support.
 *
 */
public class SimpleHttpResponse {
    
    private static final String LOG_TAG = SimpleHttpResponse.class.getSimpleName();
    
    /**
     * -1 marks a response created without an HTTP exchange.
     */
    private final int mStatusCode;
    private final String mStatusMessage;
    private final byte[] mBody;
    
    public SimpleHttpResponse(final String statusMessage) {
        this(-1, statusMessage, null);
    }
    
    public SimpleHttpResponse(final Exception ex) {
        // getMessage() can be null, so the status message of such a response can be null too.
        this(ex.getMessage());
    }
    
    public SimpleHttpResponse(final int statusCode, final String statusMessage, 
                                final byte[] body) {
        mStatusCode = statusCode;
        mStatusMessage = statusMessage;
        mBody = body;
    }
    
    public int getStatusCode() {
        return mStatusCode;
    }
    
    public String getStatusMessage() {
        return mStatusMessage;
    }
    
    public byte[] getBody() {
        return mBody;
    }
    
    public JSONObject getBodyAsJSONObject(final String charsetName) throws JSONException, UnsupportedEncodingException {
        final String bodyString = getBodyAsString(charsetName);
        // A null body gives a null object; text that is not a JSON object throws JSONException.
        return bodyString == null ? null : new JSONObject(bodyString);
    }
    
    public String getBodyAsString(final String charsetName) throws UnsupportedEncodingException {
        return mBody == null ? null : new String(mBody, charsetName);
    }
    
    public String getBodyAsString() {
        // Decodes with the platform default charset.
        return mBody == null ? null : new String(mBody);
    }
    
    public static SimpleHttpResponse readResponse(final HttpURLConnection urlConnection) throws IOException {
        // The status code is read first; fetching it makes the connection read the response
        // headers that readBody then depends on.
        final int statusCode = readCode(urlConnection);
        final String statusMessage = readMessage(urlConnection);
        final byte[] body = readBody(urlConnection);
        return new SimpleHttpResponse(statusCode, statusMessage, body);
    }
    
    public static int readCode(final HttpURLConnection urlConnection) {
        int result = HttpURLConnection.HTTP_UNAUTHORIZED;
        try {
            result = urlConnection.getResponseCode();
        } catch (IOException ex) {
            Log.w(LOG_TAG, "Exception getting resposneCode from urlConnection", ex);
        }
        return result;
    }
    
    public static String readMessage(final HttpURLConnection urlConnection) {
        // Stays null when the call throws or the server sends no message.
        String result = null;
        try {
            result = urlConnection.getResponseMessage();
        } catch (IOException ex) {
            Log.w(LOG_TAG, "Exception getting responseMessage from urlConnection", ex);
        }
        return result;
    }
    
    /**
     * Reads the error stream for an error status, where getInputStream() would throw, so the
     * status code and the error body are kept.
     */
    public static byte[] readBody(final URLConnection urlConnection) throws IOException {
        byte[] result = null;
        // Closing this outer stream in the finally also closes the wrapped gzip and network
        // streams.
        final InputStream inputStream = new BufferedInputStream(getResponseInputStream(urlConnection));
        try {
            result = readInputStream(inputStream);
        } finally {
            inputStream.close();
        }
        return result;
    }
    
    public static byte[] readInputStream(final InputStream inputStream) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int bytesRead = 0;
        final byte[] bytes = new byte[1024];
        // read returns -1 at end of stream; each pass copies only bytesRead bytes, so a 2500-byte
        // body arrives as 1024, 1024 and 452.
        while ((bytesRead = inputStream.read(bytes)) >= 0) {
            baos.write(bytes, 0, bytesRead);
        }
        return baos.toByteArray();
    }
    
    protected static InputStream getResponseInputStream(final URLConnection urlConnection) throws IOException {
        final String contentEncoding = urlConnection.getHeaderField("Content-Encoding");
        // getErrorStream is null on success or when there is no error body, and the input stream
        // is used then.
        final InputStream errorStream = urlConnection instanceof HttpURLConnection ? ((HttpURLConnection) urlConnection).getErrorStream() : null;
        final InputStream stream = errorStream != null ? errorStream : urlConnection.getInputStream();
        final InputStream result;
        // equalsIgnoreCase on a null header is false, so a response without Content-Encoding is
        // read as is.
        if ("gzip".equalsIgnoreCase(contentEncoding)) {
            result = new GZIPInputStream(stream);
        } else {
            result = stream;
        }
        return result;
    }
    
}
