/*
 * Tests loginlib's HTTPTools.post against a MockWebServer, using callbacks that put each result
 * and the thread it arrived on into a queue. await runs the Robolectric main looper until a result
 * appears, then asserts that it was delivered on the main thread. The first test checks the token
 * header before and after YHLogin gets a token, JSON bodies built from a String and from an
 * object, and debug logging. The second test drives failures (HTTP error, callback with no type
 * argument, server shut down) into onError.
 */
package com.pririzo.loginlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import com.pririzo.loginlib.response.HttpDataResponse;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HTTPToolsTest {
    static class User {
        String name;
    }

    @Rule
    public final MockWebServer server = new MockWebServer();
    /**
     * Shared by record and await; each post adds one entry, so each await takes exactly one
     * result.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    /**
     * Volatile because the callback thread writes it and the test thread reads it.
     */
    private volatile Thread deliveredOn;

    private void record(Object result) {
        deliveredOn = Thread.currentThread();
        results.add(result);
    }

    private HttpDataResponse<User> userCallback() {
        return new HttpDataResponse<User>() {
            @Override
            public void onSuccess(User data) {
                record(data);
            }

            @Override
            public void onError(Exception e) {
                record(e);
            }
        };
    }

    /** Idles the main looper until a reply is delivered, and checks it came on the main thread. */
    private Object await() throws InterruptedException {
        // The 5-second limit stops the loop, so a reply that never arrives fails the test instead
        // of hanging it.
        long deadline = System.currentTimeMillis() + 5000;
        while (results.isEmpty() && System.currentTimeMillis() < deadline) {
            // Runs work queued on the main looper, which is where the callback is expected to run,
            // so it must be driven for the reply to arrive.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // deliveredOn is set by the most recent record call, so this checks the thread of the
        // reply just received.
        assertSame(Looper.getMainLooper().getThread(), deliveredOn);
        return results.poll();
    }

    @Test
    public void postSendsTheTokenOnceSetAndParsesReplyOnTheMainThread() throws Exception {
        // The token lives in a process-wide singleton, so it is cleared first to make sure the
        // first request goes out without a token header.
        YHLogin.getInstance().setToken(null);
        server.enqueue(new MockResponse().setBody("{\"name\":\"ann\"}"));
        server.enqueue(new MockResponse().setBody("{\"name\":\"bob\"}"));
        String url = server.url("/login").toString();

        HTTPTools.post(url, "{\"user\":\"ann\"}", userCallback());
        assertEquals("ann", ((User) await()).name);
        RecordedRequest first = server.takeRequest();
        assertNull(first.getHeader("token"));
        assertEquals("{\"user\":\"ann\"}", first.getBody().readUtf8());

        YHLogin.getInstance().setToken("t0k");
        User body = new User();
        body.name = "bob";
        // A User object rather than a String; the test expects it sent as the JSON {"name":"bob"}.
        HTTPTools.post(url, body, userCallback());
        assertEquals("bob", ((User) await()).name);
        RecordedRequest second = server.takeRequest();
        assertEquals("t0k", second.getHeader("token"));
        assertEquals("{\"name\":\"bob\"}", second.getBody().readUtf8());

        // the JSON and the reply are written to the Android log through YHFactory's logger
        boolean json = false, reply = false;
        // ShadowLog captures android.util.Log calls; "YHLogger" is the tag YHLogger writes under.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("YHLogger")) {
            json |= item.type == Log.DEBUG && item.msg.equals("{\"user\":\"ann\"}");
            reply |= item.type == Log.DEBUG && item.msg.equals("{\"name\":\"ann\"}");
        }
        assertTrue(json && reply);
    }

    @Test
    public void failuresReachOnErrorOnTheMainThread() throws Exception {
        String url = server.url("/").toString();
        // a null callback still sends, and its reply is closed, so a later post reuses the connection
        int reused = 0;
        // MockWebServer numbers requests on each connection from 0, so a number above 0 means a
        // connection was reused; up to 50 tries are allowed before the check fails.
        for (int i = 0; i < 50 && reused == 0; i++) {
            server.enqueue(new MockResponse().setBody("{}"));
            HTTPTools.post(url, "{\"n\":1}", null);
            RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("{\"n\":1}", request.getBody().readUtf8());
            reused = request.getSequenceNumber();
        }
        assertTrue(reused > 0);

        // The test expects a 404 to reach onError with the message "Client Error".
        server.enqueue(new MockResponse().setResponseCode(404));
        HTTPTools.post(url, "{}", userCallback());
        assertEquals("Client Error", ((Exception) await()).getMessage());

        // a callback with no type argument
        server.enqueue(new MockResponse().setBody("{}"));
        // Raw type, so no target type can be read from the callback; a ClassCastException is
        // expected in onError.
        HTTPTools.post(url, "{}", new HttpDataResponse() {
            @Override
            public void onSuccess(Object data) {
                record(data);
            }

            @Override
            public void onError(Exception e) {
                record(e);
            }
        });
        assertTrue(await() instanceof ClassCastException);

        // With the server down, the connection fails and an IOException is expected in onError.
        server.shutdown();
        HTTPTools.post(url, "{}", userCallback());
        assertTrue(await() instanceof IOException);
    }
}
