/*
 * Starts a local HTTP server whose single root handler records every request and answers from
 * per-path reply queues, with a built-in token endpoint. Tests queue replies, point a real client
 * at url() through client(), then inspect the recorded requests. captureOut separately swaps
 * System.out to capture printed output.
 */
package com.mivetix;

import com.mivetix.service.MagicalAuth;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A fake verification API for the tests: it records each request and answers what a test queued
 * for its path; the token endpoint hands out token-1, token-2, ... unless a test queued a reply.
 */
class FakeApi implements AutoCloseable {
    record Request(String method, String path, String authorization, String body) {
    }

    final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Deque<String[]>> replies = new ConcurrentHashMap<>();
    private final HttpServer server;
    /**
     * Incremented before use by each default token reply.
     */
    private int tokens;

    FakeApi() throws IOException {
        // Port 0 lets the system pick a free port, which url() then reports.
        this(0);
    }

    FakeApi(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** Queues a reply for a path; the last one queued answers every later request. */
    FakeApi reply(String path, int status, String body) {
        replies.computeIfAbsent(path, p -> new ArrayDeque<>()).add(new String[] {String.valueOf(status), body});
        return this;
    }

    MagicalAuth client() {
        return new GlideClient(new Config("id", "secret", url())).magicalAuth;
    }

    List<Request> requests(String path) {
        return requests.stream().filter(r -> r.path().equals(path)).toList();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(new Request(exchange.getRequestMethod(), path,
                exchange.getRequestHeaders().getFirst("Authorization"), body));
        Deque<String[]> queue = replies.get(path);
        String[] reply;
        if (queue != null) {
            // For queued A then B, the requests get A, B, B and so on, because the last element is
            // peeked rather than removed.
            reply = queue.size() > 1 ? queue.poll() : queue.peek();
        } else if (path.equals("/oauth2-cc/token")) {
            reply = new String[] {"200", "{\"access_token\":\"token-" + (++tokens) + "\",\"expires_in\":3600}"};
        } else {
            // Unqueued paths get a 500 with a body naming the path.
            reply = new String[] {"500", "no reply queued for " + path};
        }
        byte[] bytes = reply[1].getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpServer there is no body, since 0 would mean chunked output of
        // unknown length.
        exchange.sendResponseHeaders(Integer.parseInt(reply[0]), bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** What the action printed to System.out. */
    static String captureOut(Runnable action) {
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush with UTF-8, so the buffer holds everything printed once the action returns.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            // Restored in finally so that an exception in the action does not leave System.out
            // redirected for later tests.
            System.setOut(original);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }
}
