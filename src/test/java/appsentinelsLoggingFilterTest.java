/*
 * Runs appsentinelsLoggingFilter inside embedded Jetty in front of EchoServlet, and checks both
 * what reaches the client and the JSON record the filter posts to a local JDK HttpServer. That
 * server starts once per class and appends each path and body it receives to the static posted
 * queue, which nextRecord drains and parses. Jetty starts per test through startJetty and
 * stopJetty stops it after each test, so every test must call startJetty first. The queue is never
 * cleared, so records are matched to requests by order alone.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublisher;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class appsentinelsLoggingFilterTest {
    /**
     * Seven bytes of UTF-8, under the maxSupportedPayloadSize of 20 set in startJetty, which is
     * why X-As-Content-Length is expected to read 7.
     */
    private static final String BODY = "{\"a\":1}";
    /**
     * Unbounded and shared by all tests; the controller's handler thread adds to it and nextRecord
     * takes from it.
     */
    private static final BlockingQueue<String> posted = new LinkedBlockingQueue<>();
    /**
     * Pinned to HTTP/1.1 because HTTP/2 has no chunked transfer encoding, which the chunked-mode
     * test relies on.
     */
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private static HttpServer controller;
    private Server jetty;
    private int port;

    // Writes the request body back, as the app behind the filter; fails on /fail.
    public static class EchoServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
            // The thrown exception reaches Jetty, which answers 500, as the first test expects.
            if (request.getRequestURI().equals("/fail")) {
                throw new ServletException("the app failed");
            }
            response.setContentType("application/json");
            // Copying the raw request bytes makes the response body equal the sent body, so logged
            // request and response can both be compared with one string.
            response.getOutputStream().write(request.getInputStream().readAllBytes());
        }
    }

    // Wraps the request, as an earlier filter of the app may.
    public static class WrappingFilter implements Filter {
        @Override
        public void init(FilterConfig filterConfig) {
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            chain.doFilter(new HttpServletRequestWrapper((HttpServletRequest) request), response);
        }

        @Override
        public void destroy() {
        }
    }

    @BeforeAll
    static void startController() throws IOException {
        // Port 0 lets the system pick a free port; startJetty reads it back through getAddress.
        controller = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        controller.createContext("/", exchange -> {
            // Stored as the request URI, one space, then the body; nextRecord splits them again at
            // the /logs prefix.
            posted.add(exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        controller.start();
    }

    @AfterAll
    static void stopController() {
        controller.stop(0);
    }

    @AfterEach
    void stopJetty() throws Exception {
        // Throws NullPointerException if the test never assigned jetty.
        jetty.stop();
    }

    // Starts Jetty with the filter as web.xml registers it; overrides are name, value pairs.
    private void startJetty(String... overrides) throws Exception {
        // Defaults the tests rely on: controllerUri logs gives the /logs prefix nextRecord checks,
        // threadPoolSize 1 keeps records in request order, and maxSupportedPayloadSize 20 sits
        // between the 7-byte BODY and the 33-byte body of the truncation test.
        String[] params = {"logLevel", "OFF", "controllerHost", "localhost",
                "controllerPort", String.valueOf(controller.getAddress().getPort()), "scheme", "http",
                "controllerUri", "logs", "pluginVersion", "1.0", "sensorHostname", "test-host",
                "sensorInstanceName", "test-sensor", "threadPoolSize", "1", "maxSupportedPayloadSize", "20",
                "supportedContentTypes", "application/json,text/plain", "bypassMethods", "OPTIONS,PUT",
                "chunkedModeSupport", "false", "maxTotalConnectionsInConnectionPool", "10",
                "maxConnectionsPerRouteInConnectionPool", "5"};
        FilterHolder filter = new FilterHolder(appsentinelsLoggingFilter.class);
        // Overrides are set after the defaults, so a pair with the same name replaces the default;
        // an odd-length overrides array throws ArrayIndexOutOfBoundsException.
        for (String[] pairs : new String[][] {params, overrides}) {
            for (int i = 0; i < pairs.length; i += 2) {
                filter.setInitParameter(pairs[i], pairs[i + 1]);
            }
        }
        ServletContextHandler context = new ServletContextHandler();
        context.addFilter(WrappingFilter.class, "/wrapped/*", EnumSet.of(DispatcherType.REQUEST));
        context.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(EchoServlet.class, "/*");
        jetty = new Server(0);
        jetty.setHandler(context);
        jetty.start();
        // The port chosen for Jetty's port 0 is only known after start.
        port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
    }

    private HttpResponse<String> send(String method, String pathAndQuery, String contentType, BodyPublisher body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + pathAndQuery))
                .method(method, body).header("Content-Type", contentType).build();
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }

    private HttpResponse<String> send(String method, String pathAndQuery, String contentType, String body) throws Exception {
        return send(method, pathAndQuery, contentType, BodyPublishers.ofString(body));
    }

    private static JsonNode nextRecord() throws Exception {
        // The record arrives on the controller's own thread, so this waits up to ten seconds, and
        // the null from a timeout fails the assertion below.
        String record = posted.poll(10, TimeUnit.SECONDS);
        assertNotNull(record, "no record reached the controller");
        assertTrue(record.startsWith("/logs "), record);
        // Strips the path and the space to leave the JSON body.
        return new ObjectMapper().readTree(record.substring("/logs ".length()));
    }

    private static String decode(JsonNode body64) {
        return new String(Base64.getDecoder().decode(body64.asText()), StandardCharsets.UTF_8);
    }

    @Test
    void postsCapturedCallToControllerAndPassesItThrough() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Asia/Kolkata is five and a half hours off UTC, so a started_at built from local
        // wall-clock time rather than epoch milliseconds would fall outside the before and after
        // bracket; the finally block restores the default.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            startJetty();
            long before = System.currentTimeMillis();
            HttpResponse<String> response = send("POST", "/api/items?x=1", "application/json", BODY);
            long after = System.currentTimeMillis();
            assertEquals(200, response.statusCode());
            assertEquals(BODY, response.body());

            JsonNode record = nextRecord();
            JsonNode request = record.get("request");
            assertEquals("POST", request.get("method").asText());
            assertEquals("/api/items?x=1", request.get("uri").asText());
            assertEquals("application/json", request.get("headers").get("Content-Type").asText());
            // The client connects through localhost, so the filter is expected to report the IPv4
            // loopback address.
            assertEquals("127.0.0.1", request.get("headers").get("X-Client-IP").asText());
            assertEquals(BODY, decode(request.get("body64")));
            JsonNode loggedResponse = record.get("response");
            assertEquals(200, loggedResponse.get("status").asInt());
            assertEquals(BODY, decode(loggedResponse.get("body64")));
            JsonNode headers = loggedResponse.get("headers");
            assertEquals("test-sensor", headers.get("X-As-Sensor-Instance").asText());
            assertEquals("test-host", headers.get("X-As-Sensor-Hostname").asText());
            assertEquals("1.0", headers.get("X-As-Plugin-Version").asText());
            assertTrue(headers.get("X-As-Content-Type").asText().startsWith("application/json"));
            assertEquals("7", headers.get("X-As-Content-Length").asText());
            long startedAt = record.get("started_at").asLong();
            // before and after bracket the whole call, so an epoch-millisecond start time must lie
            // between them.
            assertTrue(before <= startedAt && startedAt <= after, "started_at is not the epoch time: " + startedAt);
            assertTrue(record.get("latencies").get("request").asLong() >= 0);
            assertTrue(record.get("client_port").asInt() > 0);
            assertEquals(port, record.get("server_port").asInt());

            // A request an earlier filter wrapped, a binary body and a failing app pass through too.
            assertEquals(BODY, send("POST", "/wrapped/items", "application/json", BODY).body());
            // The wrapped request's body must still be logged whole, not only passed on to the
            // servlet.
            assertEquals(BODY, decode(nextRecord().get("request").get("body64")));
            // 0x89 and 0xFF cannot stand alone in UTF-8, so the byte-array comparison shows the
            // body passed through unchanged; this request sets no Content-Type, and no record is
            // read for it or for /fail.
            byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xFF};
            HttpRequest binary = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/static/logo.png"))
                    .POST(BodyPublishers.ofByteArray(png)).build();
            assertArrayEquals(png, client.send(binary, HttpResponse.BodyHandlers.ofByteArray()).body());
            assertEquals(500, send("POST", "/fail", "application/json", BODY).statusCode());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void marksBodiesOverMaxSupportedPayloadSizeAsTruncated() throws Exception {
        startJetty();
        // 33 bytes, over the limit of 20 set in startJetty.
        String large = "{\"text\":\"more than twenty bytes\"}";
        HttpResponse<String> response = send("POST", "/api/items", "application/json", large);
        assertEquals(large, response.body());

        JsonNode record = nextRecord();
        assertEquals("true", record.get("request").get("headers").get("X-As-Req-Truncated-Body").asText());
        // hasNonNull fails both when body64 is missing and when it is JSON null.
        assertFalse(record.get("request").hasNonNull("body64"));
        assertEquals("true", record.get("response").get("headers").get("X-As-Resp-Truncated-Body").asText());
        assertFalse(record.get("response").hasNonNull("body64"));
    }

    @Test
    void leavesOutSkippedExtensionsBypassMethodsAndUnsupportedContentTypes() throws Exception {
        startJetty();
        // The three requests try, in order, a skipped extension, a method listed in bypassMethods
        // and a Content-Type missing from supportedContentTypes.
        assertEquals(BODY, send("POST", "/static/site.css", "application/json", BODY).body());
        assertEquals(BODY, send("PUT", "/api/items", "application/json", BODY).body());
        assertEquals("abc", send("POST", "/api/image", "image/png", "abc").body());

        // With one thread the records arrive in order: the first is that of the last request.
        JsonNode record = nextRecord();
        assertFalse(record.has("request"), "a request of an unsupported content type was logged");
        assertEquals("abc", decode(record.get("response").get("body64")));
    }

    @Test
    void logsChunkedRequestBodyOnlyWithChunkedModeSupport() throws Exception {
        // Runs twice in one test, so Jetty is stopped at the end of each pass and stopped again by
        // stopJetty afterwards.
        for (String chunkedModeSupport : new String[] {"false", "true"}) {
            startJetty("chunkedModeSupport", chunkedModeSupport);
            // A body of unknown length goes out with Transfer-Encoding: chunked.
            BodyPublisher chunked = BodyPublishers.ofInputStream(() -> new ByteArrayInputStream(BODY.getBytes(StandardCharsets.UTF_8)));
            assertEquals(BODY, send("POST", "/api/items", "application/json", chunked).body());

            JsonNode request = nextRecord().get("request");
            // With support off, the body is expected to be marked truncated and left out, as an
            // oversized one is.
            if (Boolean.parseBoolean(chunkedModeSupport)) {
                assertEquals(BODY, decode(request.get("body64")));
            } else {
                assertEquals("true", request.get("headers").get("X-As-Req-Truncated-Body").asText());
                assertFalse(request.hasNonNull("body64"));
            }
            jetty.stop();
        }
    }

    @Test
    void initTakesLowerCaseLogLevelTurnsUnknownOneOffAndFailsOnABadSetting() throws Exception {
        // The filter is expected to set the level of the java.util.logging logger named after its
        // class, which the asserts read back.
        Logger logger = Logger.getLogger(appsentinelsLoggingFilter.class.getName());
        startJetty("logLevel", "fine");
        assertEquals(Level.FINE, logger.getLevel());
        jetty.stop();
        startJetty("logLevel", "verbose");
        // verbose is no Level name, and the filter is expected to turn it into OFF rather than
        // fail.
        assertEquals(Level.OFF, logger.getLevel());
        jetty.stop();
        // A threadPoolSize that is not a number must make start fail; any Exception type is
        // accepted.
        assertThrows(Exception.class, () -> startJetty("threadPoolSize", "four"));
    }

    @Test
    void destroyStopsTheThreadPool() throws Exception {
        startJetty();
        send("POST", "/api/items", "application/json", BODY);
        nextRecord();
        jetty.stop();
        // Threads from the default Executors thread factory are named pool-N-thread-M, so this
        // checks each such thread in the JVM, giving each five seconds to end.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("pool-")) {
                thread.join(5000);
                assertFalse(thread.isAlive(), thread.getName() + " still runs after destroy()");
            }
        }
    }
}
