package com.valrotra.OmarAbdullah;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the app's remote side (podcast feed, remote and episode audio files, a live
 * stream's status page): a small HTTP server on this machine, built on the JDK's own server. It
 * serves the files under stubs/www by path, on localhost at PORT, which the shipped data names.
 * A path under /slow/ serves the same file 1 KB at a time, 100 ms apart, like a slow network, so
 * that a download can be cancelled half way. Tests and the start command start it; it is not
 * part of the app.
 */
public class LocalServer {

    public static final int PORT = 8089;
    public static final String BASE_URL = "http://localhost:" + PORT;

    private static HttpServer server;

    /** Starts the server once per process; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", LocalServer::serve);
        server.start();
    }

    private static void serve(HttpExchange exchange) throws IOException {
        File root = new File(System.getProperty("localserver.root", "stubs/www"));
        String path = exchange.getRequestURI().getPath();
        boolean slow = path.startsWith("/slow/");
        File file = new File(root, slow ? path.substring("/slow".length()) : path);
        try {
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                int chunk = slow ? 1024 : body.length;
                for (int offset = 0; offset < body.length; offset += chunk) {
                    out.write(body, offset, Math.min(chunk, body.length - offset));
                    if (slow) {
                        out.flush();
                        pause(100);
                    }
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".xml") || name.endsWith(".rss")) return "application/rss+xml";
        if (name.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }
}
