/*
 * STAND-IN: a small time-setter service for trying and testing the time-setter client (005_client)
 * on a machine that has no real one. It keeps a virtual clock as an offset from real time and
 * answers the client's GET requests with the HTML form fields the client reads.
 * Start: java -cp stubs/target/classes com.belvodex.istf.stubs.TimeSetterStub [port]
 */
package com.belvodex.istf.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;

public class TimeSetterStub {

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    private final HttpServer server;
    private volatile Duration offset = Duration.ZERO;

    public TimeSetterStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        TimeSetterStub stub = new TimeSetterStub(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Time-setter stand-in listening on " + stub.getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/timesetter";
    }

    public LocalDateTime now() {
        return LocalDateTime.now().plus(offset);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String error = "";
        if ("set".equals(query.get("date_change"))) {
            try {
                if (query.containsKey("desired_datetime")) {
                    LocalDateTime desired = LocalDateTime.parse(query.get("desired_datetime"), FORMAT);
                    offset = Duration.between(LocalDateTime.now(), desired);
                } else if (query.containsKey("desired_timeshift")) {
                    offset = Duration.ofSeconds(Long.parseLong(query.get("desired_timeshift")));
                }
            } catch (DateTimeParseException | NumberFormatException e) {
                error = "Cannot change the time: " + e.getMessage();
            }
        }
        String body = "<html><body><form>"
                + "<input name=\"response_datetime\" value=\"" + (error.isEmpty() ? now().format(FORMAT) : "") + "\">"
                + "<input name=\"response_errmsg\" value=\"" + error.replace("\"", "&quot;") + "\">"
                + "</form></body></html>";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                result.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return result;
    }
}
