package com.galrevan.android.framework.request;

import static com.galrevan.android.framework.FrameworkTestSupport.reply;
import static com.galrevan.android.framework.FrameworkTestSupport.serve;
import static com.galrevan.android.framework.FrameworkTestSupport.url;
import static com.galrevan.android.framework.FrameworkTestSupport.waitFor;
import static com.galrevan.android.framework.request.RequestCallback.RequestStatus.End;
import static com.galrevan.android.framework.request.RequestCallback.RequestStatus.Fail;
import static com.galrevan.android.framework.request.RequestCallback.RequestStatus.Finish;
import static com.galrevan.android.framework.request.RequestCallback.RequestStatus.ReceiveProcess;
import static com.galrevan.android.framework.request.RequestCallback.RequestStatus.ReceiveProcessInThread;
import static com.galrevan.android.framework.request.RequestCallback.RequestStatus.StartResponse;
import static com.galrevan.android.framework.request.RequestCallback.RequestStatus.WillRequest;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galrevan.android.framework.Commander;
import com.galrevan.android.framework.request.RequestCallback.RequestStatus;
import com.galrevan.android.framework.utility.Functions;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestHandlerTest {
    private HttpServer server;
    private final AtomicInteger hits = new AtomicInteger();
    private volatile String method;
    private volatile String query;
    private volatile String contentType;
    private volatile byte[] body;

    @Before
    public void startServer() throws Exception {
        server = serve(exchange -> {
            hits.incrementAndGet();
            method = exchange.getRequestMethod();
            query = exchange.getRequestURI().getRawQuery();
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            body = Functions.inputStream2ByteArray(exchange.getRequestBody());
            boolean bare = exchange.getRequestURI().getPath().equals("/bare");
            reply(exchange, bare ? null : "text/plain; charset=utf-8", "好 ok".getBytes(UTF_8));
        });
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static RequestHandler handler() {
        return (RequestHandler) Commander.instance().handlerWithName("fm.request");
    }

    /** Starts the request and returns the statuses seen on the main looper, repeats folded. */
    private static List<RequestStatus> start(RequestHandler handler, RequestObject request) {
        List<RequestStatus> statuses = new ArrayList<>();
        handler.request(request, (h, status) -> {
            if (status != ReceiveProcessInThread
                    && (statuses.isEmpty() || statuses.get(statuses.size() - 1) != status)) {
                statuses.add(status);
            }
        });
        return statuses;
    }

    private static List<RequestStatus> run(RequestHandler handler, RequestObject request) {
        List<RequestStatus> statuses = start(handler, request);
        waitFor(() -> statuses.contains(End));
        return statuses;
    }

    private static Map<String, String> form(String encoded) throws Exception {
        Map<String, String> fields = new HashMap<>();
        for (String pair : encoded.split("&")) {
            String[] keyValue = pair.split("=", 2);
            fields.put(keyValue[0], URLDecoder.decode(keyValue[1], "UTF-8"));
        }
        return fields;
    }

    @Test
    public void getSendsEncodedParametersAndReportsProgress() throws Exception {
        RequestHandler handler = handler();
        RequestObject request = handler.createObject();
        request.setUrl(url(server, "/get?fixed=1"));
        request.addParameter("q", "a b&c=中");

        assertEquals(asList(WillRequest, StartResponse, ReceiveProcess, Finish, End), run(handler, request));
        assertEquals("GET", method);
        assertEquals(Map.of("fixed", "1", "q", "a b&c=中"), form(query));
        assertEquals("好 ok", handler.getReceiveString());
        assertEquals(100, (int) handler.getProgress());
    }

    @Test
    public void postSendsFormOrBody() throws Exception {
        RequestObject formRequest = new RequestObject();
        formRequest.setUrl(url(server, "/form"));
        formRequest.setMethod(RequestObject.METHOD.POST);
        formRequest.addParameter("name", "王 小明&");
        assertTrue(run(handler(), formRequest).contains(Finish));
        assertEquals("POST", method);
        assertEquals("application/x-www-form-urlencoded", contentType);
        assertEquals(Map.of("name", "王 小明&"), form(new String(body, UTF_8)));

        RequestObject bodyRequest = new RequestObject();
        bodyRequest.setUrl(url(server, "/body"));
        bodyRequest.setMethod(RequestObject.METHOD.POST);
        bodyRequest.addParameter("ignored", "1");
        bodyRequest.addBody("{\"a\":\"中\"}");
        assertTrue(run(handler(), bodyRequest).contains(Finish));
        assertEquals("{\"a\":\"中\"}", new String(body, UTF_8));
    }

    @Test
    public void filePartMakesMultipartPost() throws Exception {
        RequestObject request = new RequestObject();
        request.setUrl(url(server, "/upload"));
        request.addParameter("photo", "p.bin", new ByteArrayInputStream(new byte[] {1, 2, (byte) 0xFF}));
        request.addParameter("note", "hi");

        assertTrue(run(handler(), request).contains(Finish));
        assertEquals("POST", method);
        assertTrue(contentType, contentType.startsWith("multipart/form-data; boundary="));
        String text = new String(body, ISO_8859_1);
        assertTrue(text, text.contains("name=\"photo\";filename=\"p.bin\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n\u0001\u0002\u00ff\r\n"));
        assertTrue(text, text.contains("name=\"note\"\r\n\r\nhi\r\n"));
    }

    @Test
    public void overlappingRequestsKeepTheirOwnBodies() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        HttpServer slow = serve(exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, 8);
            exchange.getResponseBody().write("AAAA".getBytes(UTF_8));
            exchange.getResponseBody().flush();
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseBody().write("aaaa".getBytes(UTF_8));
            exchange.close();
        });
        try {
            RequestHandler handler = handler();
            RequestObject first = new RequestObject();
            first.setUrl(url(slow, "/first"));
            List<RequestStatus> firstStatuses = start(handler, first);
            waitFor(() -> firstStatuses.contains(ReceiveProcess));
            RequestObject second = new RequestObject();
            second.setUrl(url(server, "/second"));
            handler.request(second);
            waitFor(() -> firstStatuses.contains(Finish)); // the listener hears both requests
            assertEquals("好 ok", handler.getReceiveString());

            release.countDown();
            waitFor(() -> firstStatuses.lastIndexOf(Finish) > firstStatuses.indexOf(Finish));
            assertEquals("AAAAaaaa", handler.getReceiveString());
        } finally {
            release.countDown();
            slow.stop(0);
        }
    }

    @Test
    public void unreachableServerOrMissingContentTypeFails() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        RequestObject unreachable = new RequestObject();
        unreachable.setUrl("http://127.0.0.1:" + closedPort + "/");
        assertEquals(asList(WillRequest, Fail, End), run(handler(), unreachable));

        RequestObject bare = new RequestObject();
        bare.setUrl(url(server, "/bare"));
        List<RequestStatus> statuses = run(handler(), bare);
        assertEquals(asList(Fail, End), statuses.subList(statuses.size() - 2, statuses.size()));
        assertFalse(statuses.contains(Finish));
    }

    @Test
    public void abortBeforeConnectEndsWithoutFinish() {
        CountDownLatch release = new CountDownLatch(1);
        InputStream heldFile = new InputStream() {
            @Override
            public int read() {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return -1;
            }
        };
        RequestHandler handler = handler();
        RequestObject request = new RequestObject();
        request.setUrl(url(server, "/upload"));
        request.addParameter("photo", "p.bin", heldFile);

        List<RequestStatus> statuses = start(handler, request);
        handler.abort();
        release.countDown();
        waitFor(() -> statuses.contains(End));
        assertEquals(asList(WillRequest, End), statuses);
        assertEquals(0, hits.get());
    }
}
