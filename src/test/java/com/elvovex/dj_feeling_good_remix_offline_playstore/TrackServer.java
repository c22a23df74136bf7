/*
 * Serves fixed answers over HTTP on localhost, so downloads can be driven without a network. add
 * registers an answer per path and returns its URL; answer, on a cached thread pool, sends headers
 * and body, and a held answer stops after half its body until release or ten seconds pass. One
 * latch is shared, so after a release every held answer goes straight through; close releases it
 * before stopping the server.
 */
package com.elvovex.dj_feeling_good_remix_offline_playstore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on 127.0.0.1 for the tests. Each path added is answered with its code, type
 * and body; a held path sends half its body, then waits for {@link #release}.
 */
final class TrackServer implements Closeable {
    private static final class Answer {
        final int code;
        final String contentType;
        final byte[] body;
        final boolean held;

        Answer(int code, String contentType, byte[] body, boolean held) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
            this.held = held;
        }
    }

    private final HttpServer server;
    private final Map<String, Answer> answers = new ConcurrentHashMap<>();
    private final CountDownLatch released = new CountDownLatch(1);

    TrackServer(int port) throws IOException {
        // Port 0 picks a free port; add reports the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::answer);
        // A cached pool lets a held answer wait without blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * Serves {@code body} at {@code path} and returns its URL.
     */
    String add(String path, int code, String contentType, byte[] body, boolean held) {
        answers.put(path, new Answer(code, contentType, body, held));
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    String add(String path, byte[] body) {
        return add(path, 200, "audio/x-wav", body, false);
    }

    void release() {
        released.countDown();
    }

    private void answer(HttpExchange exchange) throws IOException {
        // Matches the exact path, without query; unknown paths get an empty 404.
        Answer answer = answers.get(exchange.getRequestURI().getPath());

        if (answer == null) {
            answer = new Answer(404, "text/plain", new byte[0], false);
        }
        exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        // Length -1 tells HttpExchange no body follows; otherwise a fixed length, e.g. a held
        // 10-byte body sends 5 bytes, waits, then 5.
        exchange.sendResponseHeaders(answer.code, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            int half = answer.held ? answer.body.length / 2 : answer.body.length;

            out.write(answer.body, 0, half);
            // Flushing makes the first half reach the client before the wait.
            out.flush();
            if (answer.held) {
                // The await result is ignored, so after ten seconds the rest is sent anyway.
                released.await(10, TimeUnit.SECONDS);
            }
            out.write(answer.body, half, answer.body.length - half);
        } catch (InterruptedException e) {
            // Keeps the thread's interrupt flag; the second half is then left unsent.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        // Releasing first lets held handlers finish; stop(0) does not wait for exchanges.
        release();
        server.stop(0);
    }
}
