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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HTTPToolsTest {
    static class User {
        String name;
    }

    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    private final BlockingQueue<Thread> threads = new LinkedBlockingQueue<>();
    private MockWebServer server;

    @Before
    public void setUp() throws IOException {
        server = new MockWebServer();
        server.start();
        YHLogin.getInstance().setToken(null);
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    private HttpDataResponse<User> userCallback() {
        return new HttpDataResponse<User>() {
            @Override
            public void onSuccess(User data) {
                threads.add(Thread.currentThread());
                results.add(data);
            }

            @Override
            public void onError(Exception e) {
                threads.add(Thread.currentThread());
                results.add(e);
            }
        };
    }

    /** Idles the main looper until a reply is delivered, and checks it came on the main thread. */
    private Object await() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (results.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertSame(Looper.getMainLooper().getThread(), threads.poll());
        return results.poll();
    }

    @Test
    public void postSendsTheTokenOnceSetAndParsesReplyOnTheMainThread() throws Exception {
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
        HTTPTools.post(url, body, userCallback());
        assertEquals("bob", ((User) await()).name);
        RecordedRequest second = server.takeRequest();
        assertEquals("t0k", second.getHeader("token"));
        assertEquals("{\"name\":\"bob\"}", second.getBody().readUtf8());

        // the JSON and the reply are written to the Android log through YHFactory's logger
        boolean json = false, reply = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("YHLogger")) {
            json |= item.type == Log.DEBUG && item.msg.equals("{\"user\":\"ann\"}");
            reply |= item.type == Log.DEBUG && item.msg.equals("{\"name\":\"ann\"}");
        }
        assertTrue(json && reply);
    }

    @Test
    public void failuresReachOnErrorOnTheMainThread() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        HTTPTools.post(server.url("/").toString(), "{}", userCallback());
        assertEquals("Client Error", ((Exception) await()).getMessage());

        // a callback with no type argument
        server.enqueue(new MockResponse().setBody("{}"));
        HTTPTools.post(server.url("/").toString(), "{}", new HttpDataResponse() {
            @Override
            public void onSuccess(Object data) {
                threads.add(Thread.currentThread());
                results.add(data);
            }

            @Override
            public void onError(Exception e) {
                threads.add(Thread.currentThread());
                results.add(e);
            }
        });
        assertTrue(await() instanceof ClassCastException);

        // a null callback still sends
        server.enqueue(new MockResponse().setBody("{}"));
        HTTPTools.post(server.url("/").toString(), "{\"n\":1}", null);
        server.takeRequest();
        server.takeRequest();
        assertEquals("{\"n\":1}", server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8());

        String closed = server.url("/").toString();
        server.shutdown();
        HTTPTools.post(closed, "{}", userCallback());
        assertTrue(await() instanceof IOException);
    }
}
