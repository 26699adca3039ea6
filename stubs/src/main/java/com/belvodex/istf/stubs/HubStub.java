/*
 * STAND-IN: a small remote WebDriver hub for trying and testing the remote mode of the web
 * controls (001_istf, webdriver.hub.url) on a machine without Selenoid or a Selenium Grid. It starts
 * a local chromedriver, hands every WebDriver call under /wd/hub on to it, and serves the browser's
 * download folder, given at its start, as /download/{session}/ (a file listing) and
 * /download/{session}/{file}.
 * Start: java -cp stubs/target/classes com.belvodex.istf.stubs.HubStub [port] [chromedriver] [download folder]
 */
package com.belvodex.istf.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class HubStub {

    private final HttpServer server;
    private final Process chromeDriver;
    private final int chromeDriverPort;
    private final File downloads;

    public HubStub(int port, String chromeDriverPath, File downloads) throws IOException {
        this.downloads = downloads;
        try (ServerSocket socket = new ServerSocket(0)) {
            chromeDriverPort = socket.getLocalPort();
        }
        chromeDriver = new ProcessBuilder(chromeDriverPath, "--port=" + chromeDriverPort)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Every /wd/hub call here goes to the one chromedriver this class started, so all sessions
        // share one driver process. A Selenium Grid hub instead hands each new session to one of
        // its registered nodes.
        server.createContext("/wd/hub", this::forward);
        server.createContext("/download/", this::download);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        HubStub hub = new HubStub(args.length > 0 ? Integer.parseInt(args[0]) : 4444,
                args.length > 1 ? args[1] : "/usr/bin/chromedriver", new File(args.length > 2 ? args[2] : "downloads"));
        Runtime.getRuntime().addShutdownHook(new Thread(hub::stop));
        System.out.println("Hub stand-in listening on " + hub.getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/wd/hub";
    }

    public void stop() {
        server.stop(0);
        chromeDriver.destroy();
    }

    private void forward(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath().substring("/wd/hub".length());
        HttpURLConnection connection = null;
        for (int attempt = 0; connection == null; attempt++) {
            try {
                connection = (HttpURLConnection) new URL("http://127.0.0.1:" + chromeDriverPort + path).openConnection();
                connection.setRequestMethod(exchange.getRequestMethod());
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] body = exchange.getRequestBody().readAllBytes();
                if (body.length > 0) {
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body);
                    }
                }
                connection.getResponseCode();
            } catch (IOException e) {
                connection = null;
                if (attempt == 50) {
                    throw e;
                }
                sleep();
            }
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        byte[] reply = in == null ? new byte[0] : in.readAllBytes();
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, connection.getResponseCode(), reply);
    }

    private void download(HttpExchange exchange) throws IOException {
        // The session segment of the path is ignored, so every session sees the same folder,
        // unlike Selenoid, which serves the downloads of the named session's browser.
        String[] parts = exchange.getRequestURI().getPath().split("/", 4);
        String name = parts.length > 3 ? parts[3] : "";
        File file = new File(downloads, name);
        if (name.isEmpty()) {
            StringBuilder listing = new StringBuilder("<html><body>\n");
            String[] names = downloads.list();
            for (String each : names == null ? new String[0] : names) {
                listing.append("<a href=\"").append(each).append("\">").append(each).append("</a>\n");
            }
            send(exchange, 200, listing.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
        } else if (file.isFile() && file.getParentFile().equals(downloads)) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static void sleep() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
