/*
 * A loopback HTTP server with one handler for every path. A GET is served from the files map, or
 * gets a 404 with the body "missing" if the path is absent. A POST body is kept in posted and
 * answered with postStatus and postAnswer, which tests may change between requests. Every request
 * path is recorded, whatever the method or outcome, so count can tell how often a file was
 * fetched.
 */
package com.briterex.myet8;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A loopback HTTP server for lesson files and uploads that counts the requests it gets. */
final class TestServer implements AutoCloseable {
    final HttpServer server;
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final List<String> requests = new CopyOnWriteArrayList<>();
    final List<byte[]> posted = new CopyOnWriteArrayList<>();
    volatile int postStatus = 200;
    volatile String postAnswer = "1";

    TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Recorded before the request is served, so 404s and POSTs are counted too.
            requests.add(path);
            byte[] body;
            int status;
            if (exchange.getRequestMethod().equals("POST")) {
                posted.add(exchange.getRequestBody().readAllBytes());
                status = postStatus;
                body = postAnswer.getBytes();
            } else {
                body = files.get(path);
                status = body == null ? 404 : 200;
                body = body == null ? "missing".getBytes() : body;
            }
            // The body is complete before the headers are sent, so its exact length is given
            // instead of chunked output.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    long count(String path) {
        return requests.stream().filter(path::equals).count();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
