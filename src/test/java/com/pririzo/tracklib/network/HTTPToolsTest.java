/*
 * Tests tracklib's HTTPTools.post against a MockWebServer, using callbacks that put each result
 * and the thread it arrived on into a queue. Replies are expected on a thread other than the test
 * thread, so await only polls the queue and drives no looper. The tests check JSON bodies, cookies
 * from Set-Cookie sent back to the same host, each reply replacing the stored cookies, and
 * failures reaching onError.
 */
package com.pririzo.tracklib.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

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

@RunWith(RobolectricTestRunner.class)
public class HTTPToolsTest {
    static class User {
        String name;
    }

    @Rule
    public final MockWebServer server = new MockWebServer();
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

    private Object await() throws InterruptedException {
        // Returns null after 5 seconds with no reply, which then fails the cast or the assertion
        // that follows.
        return results.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void postParsesReplyOffTheMainThreadAndSendsTheHostsCookiesBack() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"name\":\"ann\"}")
                .addHeader("Set-Cookie", "sid=1"));
        server.enqueue(new MockResponse().setBody("{\"name\":\"bob\"}"));
        String url = server.url("/track").toString();

        HTTPTools.post(url, "{\"event\":\"open\"}", userCallback());
        assertEquals("ann", ((User) await()).name);
        // The reply must arrive on a worker thread, not the test thread.
        assertNotSame(Thread.currentThread(), deliveredOn);
        assertEquals("{\"event\":\"open\"}", server.takeRequest().getBody().readUtf8());

        User body = new User();
        body.name = "ann";
        HTTPTools.post(url, body, userCallback());
        assertEquals("bob", ((User) await()).name);
        RecordedRequest second = server.takeRequest();
        assertEquals("{\"name\":\"ann\"}", second.getBody().readUtf8());
        // The cookie set by the first reply comes back on the second request to the same host.
        assertEquals("sid=1", second.getHeader("Cookie"));
    }

    @Test
    public void eachReplyReplacesTheHostsCookies() throws Exception {
        server.enqueue(new MockResponse().setBody("{}").addHeader("Set-Cookie", "a=1"));
        server.enqueue(new MockResponse().setBody("{}").addHeader("Set-Cookie", "b=2"));
        // The third reply sets no cookie, so the stored b=2 is left unchanged.
        server.enqueue(new MockResponse().setBody("{}"));
        // Waiting for each reply before the next post keeps the order fixed, so request n carries
        // the cookie from reply n-1.
        for (int i = 0; i < 3; i++) {
            HTTPTools.post(server.url("/").toString(), "{}", userCallback());
            await();
        }
        // The first request has no earlier reply and so no cookie; it is skipped.
        server.takeRequest();
        assertEquals("a=1", server.takeRequest().getHeader("Cookie"));
        // The header is exactly "b=2", so the second reply's cookie replaced a=1 instead of being
        // added to it.
        assertEquals("b=2", server.takeRequest().getHeader("Cookie"));
    }

    @Test
    public void failuresReachOnError() throws Exception {
        String url = server.url("/").toString();
        // a null callback still sends, and its reply is closed, so a later post reuses the connection
        int reused = 0;
        // MockWebServer numbers requests on each connection from 0; a number above 0 means a
        // connection was reused, and up to 50 tries are allowed.
        for (int i = 0; i < 50 && reused == 0; i++) {
            server.enqueue(new MockResponse().setBody("{}"));
            HTTPTools.post(url, "{\"n\":1}", null);
            RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("{\"n\":1}", request.getBody().readUtf8());
            reused = request.getSequenceNumber();
        }
        assertTrue(reused > 0);

        // The test expects a 500 to reach onError with the message "Server Error".
        server.enqueue(new MockResponse().setResponseCode(500));
        HTTPTools.post(url, "{}", userCallback());
        assertEquals("Server Error", ((Exception) await()).getMessage());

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
