package com.meldelix.sdk.zap.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * An <code>x-www-form-urlencoded</code> builder
 *
 */
public class URLEncodedForm {
    
    private static final String DEFAULT_CHAR_SET = "UTF-8";
    
    private final StringBuilder mStringBuilder = new StringBuilder();
    private final String mCharsetName;
    
    public URLEncodedForm(final String charsetName) {
        mCharsetName = charsetName;
    }
    
    public URLEncodedForm() {
        this(DEFAULT_CHAR_SET);
    }
    
    public void append(final String key, final String value) throws UnsupportedEncodingException {
        // Encoding uses the charset the form was built with, as getBytes() does.
        final String encodedKey = URLEncoder.encode(key, mCharsetName);
        final String encodedValue = URLEncoder.encode(value, mCharsetName);
        appendEncodedPair(encodedKey, encodedValue);
    }
    
    public void appendEncodedKey(final String encodedKey, final String value) throws UnsupportedEncodingException {
        final String encodedValue = URLEncoder.encode(value, mCharsetName);
        appendEncodedPair(encodedKey, encodedValue);
    }
    
    /**
     * Both parts are inserted as given, so callers must have encoded them already. A '&' is placed
     * only between pairs, so after a=1 then b=2 the result is "a=1&b=2".
     */
    public void appendEncodedPair(final String encodedKey, final String encodedValue) {
        if (mStringBuilder.length() > 0) {
            mStringBuilder.append('&');
        }
        mStringBuilder.append(encodedKey);
        mStringBuilder.append('=');
        mStringBuilder.append(encodedValue);
    }
    
    public byte[] getBytes() throws UnsupportedEncodingException {
        return toString().getBytes(mCharsetName);
    }
    
    /**
     * Returns URL encoded form data. Note, this is not the data that 
     * will get sent back. You must call {@link #getBytes()} to get the
     * byte array encoded in the form's charset
     */
    @Override
    public String toString() {
        return mStringBuilder.toString();
    }

}
