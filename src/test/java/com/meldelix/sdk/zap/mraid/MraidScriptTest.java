package com.meldelix.sdk.zap.mraid;

import static org.junit.Assert.assertEquals;

import java.io.FileReader;
import java.io.Reader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs src/main/assets/mraid.js in Rhino, with a window whose location.href records what the script sends. Rhino
 * reads android.os.Build when it finds it, so it runs in Robolectric's sandbox.
 */
@RunWith(RobolectricTestRunner.class)
public class MraidScriptTest {

    private Context context;
    private Scriptable scope;

    @Before
    public void loadScript() throws Exception {
        context = Context.enter();
        context.setLanguageVersion(Context.VERSION_ES6);
        scope = context.initStandardObjects();
        // A setter records every href the script assigns, in place of real navigation.
        run("var sent = []; var window = this; var location = {};"
                + "Object.defineProperty(location, 'href', {set: function (url) { sent.push(url); }});");
        // The path is relative to the working directory, the module root.
        try (Reader script = new FileReader("src/main/assets/mraid.js")) {
            context.evaluateReader(scope, script, "mraid.js", 1, null);
        }
    }

    @After
    public void exit() {
        Context.exit();
    }

    private String run(String source) {
        return Context.toString(context.evaluateString(scope, source, "test", 1, null));
    }

    @Test
    public void scriptSendsCallsInTheFormsTheBridgeReads() {
        // a call made before the page is ready is never answered with nativeCallComplete
        run("mraid.useCustomClose(true); mraidbridge.fireReadyEvent(); mraid.close();");
        assertEquals("mraid://usecustomclose?shouldUseCustomClose=true,mraid://close", run("sent.join()"));

        // nativeCallComplete comes first so the script is free to send the next call.
        run("sent = []; mraidbridge.nativeCallComplete(); mraidinternal.cacheGet('call-7', 'best score');");
        // Parameters go in callbackId, key order, with the space encoded as %20.
        assertEquals("mraidinternal://cacheGet?callbackId=call-7&key=best%20score", run("sent.join()"));
        run("var answered; mraid.addEventListener('cacheGetCompletedEvent', function (e) { answered = e.callbackId + '=' + e.data; });"
                + "mraidbridge.fireEvent('cacheGetCompletedEvent', {callbackId: 'call-7', data: '42'});");
        assertEquals("call-7=42", run("answered"));

        // setExpandProperties sends the same command as useCustomClose and keeps the value.
        run("sent = []; mraidbridge.nativeCallComplete(); mraid.setExpandProperties({useCustomClose: true});");
        assertEquals("mraid://usecustomclose?shouldUseCustomClose=true", run("sent.join()"));
        assertEquals("true", run("mraid.getExpandProperties().useCustomClose"));
    }

    @Test
    public void textThatTheBridgeQuotesReadsBackUnchanged() {
        // Quotes, backslashes, a newline and a tab. The quoted literal, run as JavaScript, must
        // give back the same text.
        String text = "it's \"one\" and 'two' \\ \\\n\ttabbed";
        assertEquals(text, run(MRAIDBridge.encodeAndQuoteAsJavascriptParameter(text)));
    }
}
