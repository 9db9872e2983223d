/*
 * Serves in-memory byte arrays over HTTP on the loopback address for the tests, answers Range
 * requests from the requested offset and counts every request. serve registers a body and returns
 * its URL. waitFor lets a test poll a condition while pumping Robolectric's main looper.
 */
package com.fenrelor.video.downloader;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** A local HTTP server for the tests: serves byte arrays by path, with Range and an optional pace. */
public class TestServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Milliseconds to wait after each 1 KiB that is sent, so a test can act mid-download. */
    public volatile int pauseMillisPerKiB;
    public final AtomicInteger requests = new AtomicInteger();

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back. With no executor set,
        // the handler runs on the server's own thread, one exchange at a time.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Counted before the lookup, so 404 answers count too.
            requests.incrementAndGet();
            byte[] body = files.get(exchange.getRequestURI().getPath());
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Only the start of a Range header is used and the rest of the body is sent: for a
            // 3000-byte body, bytes=1024- gives status 206 and length 1976.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = from; i < body.length; i += 1024) {
                    out.write(body, i, Math.min(1024, body.length - i));
                    out.flush();
                    // At 10 ms per KiB a 200 KiB body takes about two seconds, which leaves a test
                    // time to pause it.
                    if (pauseMillisPerKiB > 0) Thread.sleep(pauseMillisPerKiB);
                }
            } catch (IOException | InterruptedException e) {
                // the client stopped reading
            }
            exchange.close();
        });
        server.start();
    }

    public String serve(String path, byte[] body) {
        files.put(path, body);
        return url(path);
    }

    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each idle, so a condition that is already true returns
        // at once; the 10 ms sleep lets other threads make progress.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
