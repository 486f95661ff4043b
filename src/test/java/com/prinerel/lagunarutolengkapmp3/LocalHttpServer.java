/*
 * Wraps the JDK's com.sun.net.httpserver.HttpServer, bound to a free loopback port. Each serve()
 * call registers a handler that answers 200 with a fixed Content-Type and body. For /slow the
 * handler instead writes half the body, flushes, runs the midway hook and then writes the rest,
 * which gives a test a point to act while a client is mid-read. midway is volatile because tests
 * set it on their own thread while the server's dispatcher thread reads it. url() builds addresses
 * from the bound port, and close() stops the server.
 */
package com.prinerel.lagunarutolengkapmp3;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** A test HTTP server on 127.0.0.1 serving fixed bodies by path; 404 for any other path. */
final class LocalHttpServer implements AutoCloseable {
    private final HttpServer server;
    /** Run by /slow between the two halves of its body. */
    volatile Runnable midway = () -> { };

    LocalHttpServer() throws IOException {
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
    }

    LocalHttpServer serve(String path, String contentType, byte[] body) {
        // No executor is set, so handlers run on the server's own dispatcher thread, not the test
        // thread.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // A fixed length sends a Content-Length of body.length, which FileDownloaderTest sees
            // as the total size.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/slow")) {
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    // The flush puts the first half, 1500 bytes of a 3000-byte body, on the wire
                    // before the hook runs, so the client can be receiving it meanwhile.
                    midway.run();
                    out.write(body, body.length / 2, body.length - body.length / 2);
                } else {
                    out.write(body);
                }
            } catch (IOException ignored) {
                // the client went away
            }
        });
        return this;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }
}
