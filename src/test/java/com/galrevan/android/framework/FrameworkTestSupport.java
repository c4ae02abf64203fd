package com.galrevan.android.framework;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

/**
 * Waiting for replies posted to the main looper, and a local HTTP server for the framework tests.
 */
public final class FrameworkTestSupport {
    private FrameworkTestSupport() {
    }

    /** Idles the main looper until the condition holds (at most 5 s). */
    public static void waitFor(BooleanSupplier condition) {
        // 200 rounds of 25 ms sleeps bound the wait at about 5 s. Each round idles the main looper
        // so that replies posted there get delivered.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last check after the loop, so a condition met in the final round still passes.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Starts a server on 127.0.0.1 and a free port; stop it with stop(0). */
    public static HttpServer serve(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port; url() reads it back. A backlog of 0 means the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Replies 200 with a Content-Length; no Content-Type header when type is null. */
    public static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        // HttpServer treats a length of 0 as chunked, so an empty body is sent without a
        // Content-Length.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
