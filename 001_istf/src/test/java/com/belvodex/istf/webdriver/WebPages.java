/*
 * Starts a single HTTP server on a loopback port when the class loads, and serves files from
 * src/test/resources/web. It answers 404 for any path that is not a regular file. open builds the
 * URL from the bound port and loads it in the current browser, so every test page goes through
 * this server.
 */
package com.belvodex.istf.webdriver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Serves the pages of src/test/resources/web on 127.0.0.1; a path under /download/ is sent as an
 * attachment.
 */
public final class WebPages {

    private static final HttpServer server = start();

    private WebPages() {
    }

    private static HttpServer start() {
        try {
            // Port 0 lets the system choose a free port; open reads the actual port back from the
            // server.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // The leading slash and an optional "download/" are stripped, so
                // "/download/report.csv" and "/report.csv" read the same file.
                String name = exchange.getRequestURI().getPath().replaceFirst("^/(download/)?", "");
                Path file = Paths.get("src/test/resources/web", name);
                if (!Files.isRegularFile(file)) {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                byte[] bytes = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html" : "application/octet-stream");
                if (exchange.getRequestURI().getPath().startsWith("/download/")) {
                    exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
                }
                // The byte count is known before sending, so the response goes out with a fixed
                // Content-Length.
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            server.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void open(String page) {
        BrowserController.get().driver().get("http://127.0.0.1:" + server.getAddress().getPort() + "/" + page);
    }
}
