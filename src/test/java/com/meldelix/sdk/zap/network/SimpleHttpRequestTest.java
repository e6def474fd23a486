package com.meldelix.sdk.zap.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.meldelix.sdk.zap.ZapTestSupport;
import com.meldelix.sdk.zap.execution.CompletionBlock;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AdEngineServer;

@RunWith(RobolectricTestRunner.class)
public class SimpleHttpRequestTest {

    @After
    public void tearDown() {
        // The executor is static, so a custom one would leak into later tests.
        SimpleHttpRequest.setRequestExecutor(null);
    }

    @Test
    public void cancelBeforeExecuteAndSecondExecute() throws Exception {
        // Cancelled first, so port 9 is never contacted. The result is code -1, "Cancelled".
        SimpleHttpRequest request = new SimpleHttpRequest("http://127.0.0.1:9/", SimpleHttpRequest.HttpMethod.GET);
        request.cancel();
        ZapTestSupport.Result<SimpleHttpResponse> cancelled = new ZapTestSupport.Result<SimpleHttpResponse>();
        request.execute(cancelled);
        assertEquals("Cancelled", cancelled.await().getStatusMessage());
        assertEquals(-1, cancelled.await().getStatusCode());
    }

    @Test
    public void anErrorStatusKeepsItsCodeAndBody() throws Exception {
        AdEngineServer server = new AdEngineServer();
        ZapTestSupport.Result<SimpleHttpResponse> result = new ZapTestSupport.Result<SimpleHttpResponse>();
        new SimpleHttpRequest(server.getURL(), SimpleHttpRequest.HttpMethod.GET).execute(result);
        // A 400 status still delivers its code and JSON body.
        assertEquals(400, result.await().getStatusCode());
        assertEquals("BadRequest", result.await().getBodyAsJSONObject("UTF-8").getJSONObject("error").getString("type"));
        server.stop();
    }

    @Test
    public void aFormEncodesInItsOwnCharset() throws Exception {
        // Each value is encoded in the form's charset: é is the single byte %E9 in ISO-8859-1
        // rather than %C3%A9 in UTF-8.
        URLEncodedForm form = new URLEncodedForm("ISO-8859-1");
        form.append("name", "Zo\u00e9");
        form.appendEncodedKey("city", "K\u00f6ln");
        assertEquals("name=Zo%E9&city=K%F6ln", form.toString());
    }

    @Test
    public void cancelWhileRunning() throws Exception {
        AdEngineServer server = new AdEngineServer();
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch cancelled = new CountDownLatch(1);
        final SimpleHttpRequest request = new SimpleHttpRequest(server.getURL(), SimpleHttpRequest.HttpMethod.POST,
                "p={}".getBytes(), "application/x-www-form-urlencoded");
        // Signals that the task was handed over, then holds it until cancel has been called, so
        // cancel lands between execute and the actual request.
        Executor gated = new Executor() {
            @Override
            public void execute(final Runnable command) {
                new Thread(new Runnable() {
                    public void run() {
                        started.countDown();
                        try {
                            cancelled.await();
                        } catch (InterruptedException e) {
                            return;
                        }
                        command.run();
                    }
                }).start();
            }
        };
        ZapTestSupport.Result<SimpleHttpResponse> result = new ZapTestSupport.Result<SimpleHttpResponse>();
        request.execute(gated, result);
        started.await();
        request.cancel();
        cancelled.countDown();
        assertEquals("Cancelled", result.await().getStatusMessage());
        // The cancelled request never reached the server.
        assertTrue(server.getCalls().isEmpty());

        ZapTestSupport.Result<SimpleHttpResponse> again = new ZapTestSupport.Result<SimpleHttpResponse>();
        request.execute(gated, again);
        // Executing again after a cancel still answers "Cancelled", not "AlreadyStarted".
        assertEquals("Cancelled", again.await().getStatusMessage());
        server.stop();
    }

    @Test
    public void customExecutorRunsAndCancelsTheRequest() throws Exception {
        final SimpleHttpRequest[] seen = new SimpleHttpRequest[2];
        // Replaces the built-in executor. It gets the request and its completion block.
        SimpleHttpRequest.setRequestExecutor(new SimpleHttpRequestExecutor() {
            @Override
            public void executeRequest(Executor executor, SimpleHttpRequest request, final CompletionBlock<SimpleHttpResponse> done) {
                seen[0] = request;
                // Completes on another thread, as a real request would.
                Executors.newSingleThreadExecutor().execute(new Runnable() {
                    public void run() {
                        done.onComplete(new SimpleHttpResponse(204, "Handled", null));
                    }
                });
            }

            @Override
            public void cancelRequest(SimpleHttpRequest request) {
                seen[1] = request;
            }
        });
        SimpleHttpRequest request = new SimpleHttpRequest("http://127.0.0.1:9/", SimpleHttpRequest.HttpMethod.GET);
        ZapTestSupport.Result<SimpleHttpResponse> result = new ZapTestSupport.Result<SimpleHttpResponse>();
        request.execute(result);
        assertEquals(204, result.await().getStatusCode());
        assertSame(request, seen[0]);

        ZapTestSupport.Result<SimpleHttpResponse> second = new ZapTestSupport.Result<SimpleHttpResponse>();
        request.execute(second);
        // A request that has already started refuses a second execute.
        assertEquals("AlreadyStarted", second.await().getStatusMessage());
        request.cancel();
        // cancel is routed to the custom executor with the same request.
        assertSame(request, seen[1]);
    }
}
