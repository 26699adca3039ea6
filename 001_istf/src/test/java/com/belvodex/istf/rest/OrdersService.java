/*
 * A JDK HttpServer is bound to a free loopback port and started once, when the class is first
 * used. Each request under /api/ goes to one handler. It records method, query and body in static
 * fields that tests read after a call, checks the Authorization header, then picks a response from
 * path and method. The WADL and swagger documents come from class path resources, with their base
 * and host placeholders replaced by the live port, so imported clients call back to this server.
 */
package com.belvodex.istf.rest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small REST service on 127.0.0.1 for the REST tests: orders (JSON), invoices (XML), file uploads,
 * and its own WADL and swagger.json. Every call needs Basic auth qa:qa; the last call is kept.
 */
final class OrdersService {

    /**
     * Written on the server's handler thread and read on test threads, hence volatile. They are
     * set before the auth check, so a rejected call is recorded too.
     */
    static volatile String lastMethod;
    static volatile String lastQuery;
    static volatile String lastBody;

    /**
     * Started by the static initializer, so any first use of the class, such as port(), brings the
     * server up.
     */
    private static final HttpServer server = start();

    private OrdersService() {
    }

    static int port() {
        // The server was created on port 0, so this returns the port the system actually chose.
        return server.getAddress().getPort();
    }

    static String url(String path) {
        return "http://127.0.0.1:" + port() + "/api/" + path;
    }

    private static HttpServer start() {
        try {
            // A backlog of 0 lets the system pick its default.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/api/", OrdersService::handle);
            server.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        // The context is /api/, so every path starts with it; "/api/orders/7" becomes "orders/7".
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        lastMethod = exchange.getRequestMethod();
        // Null when the request has no query string.
        lastQuery = exchange.getRequestURI().getQuery();
        lastBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Only this exact header value is accepted; any other, or none, gets 401 with an empty
        // body.
        if (!"Basic cWE6cWE=".equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, "text/plain", "");
            return;
        }
        // matches() needs the whole path: "orders/7" matches, "orders/7/x" does not.
        Matcher id = Pattern.compile("(orders|invoices)/(\\d+)").matcher(path);
        String base = "http://127.0.0.1:" + port() + "/api/";
        if (path.equals("application.wadl")) {
            send(exchange, 200, "application/xml", read("application.wadl").replace("${base}", base));
        } else if (path.equals("swagger.json")) {
            send(exchange, 200, "application/json", read("swagger.json").replace("${host}", "127.0.0.1:" + port()));
        } else if (path.equals("files") && lastMethod.equals("POST")) {
            Matcher file = Pattern.compile("filename=\"([^\"]+)\"").matcher(lastBody);
            send(exchange, 200, "application/json", "{\"file\": \"" + (file.find() ? file.group(1) : "") + "\", \"query\": \"" + lastQuery + "\"}");
        } else if (path.equals("orders") && lastMethod.equals("POST")) {
            send(exchange, 201, "application/json", lastBody);
        } else if (id.matches() && id.group(1).equals("invoices")) {
            send(exchange, 200, "application/xml", "<invoice><id>" + id.group(2) + "</id><line>a</line><line>b</line></invoice>");
        } else if (id.matches() && lastMethod.equals("GET")) {
            send(exchange, 200, "application/json", "{\"id\": " + id.group(2) + ", \"item\": \"Pen\", \"tags\": [\"a\", \"b\"]}");
        } else if (id.matches() && lastMethod.equals("PUT")) {
            // PUT echoes the body back with 200, as POST on orders does with 201.
            send(exchange, 200, "application/json", lastBody);
        } else if (id.matches() && lastMethod.equals("DELETE")) {
            send(exchange, 204, "application/json", "");
        } else {
            send(exchange, 404, "text/plain", "");
        }
    }

    private static String read(String name) throws IOException {
        return new String(OrdersService.class.getResourceAsStream("/rest/" + name).readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpServer there is no body, while 0 would mean chunked, so empty
        // bodies use -1 and nothing is written.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        // Ends the exchange even when no body stream was opened.
        exchange.close();
    }
}
