/*
 * STAND-IN: a small in-memory test-storage service for trying and testing the reporting listener
 * (006_teststorage) on a machine without the real one. It keeps runs, test invocations and
 * attachments, writes attached files (gzipped ones unpacked) to a folder given at its start, and
 * shows what it holds at GET {base}/_dump.
 * Start: java -cp stubs/target/classes:<gson jar> com.belvodex.istf.stubs.TestStorageStub [port] [folder]
 */
package com.belvodex.istf.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class TestStorageStub {

    private static final String BASE = "/storage/";

    private final HttpServer server;
    private final File folder;
    private final Map<String, JsonObject> runs = new LinkedHashMap<>();
    private final JsonArray tests = new JsonArray();
    private final JsonArray attachments = new JsonArray();

    public TestStorageStub(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(BASE, this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        TestStorageStub stub = new TestStorageStub(args.length > 0 ? Integer.parseInt(args[0]) : 8091,
                new File(args.length > 1 ? args[1] : "attachments"));
        System.out.println("Test-storage stand-in listening on " + stub.getUrl());
    }

    /**
     * @return the endpoint to configure as storage.&lt;name&gt;.endpoint
     */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * @return the runs, tests and attachments stored so far
     */
    public synchronized JsonObject dump() {
        JsonObject dump = new JsonObject();
        JsonArray runList = new JsonArray();
        runs.values().forEach(runList::add);
        dump.add("runs", runList);
        dump.add("tests", tests.deepCopy());
        dump.add("attachments", attachments.deepCopy());
        return dump;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath().substring(BASE.length());
        String method = exchange.getRequestMethod();
        Matcher run = Pattern.compile("runs/([^/]+)(/raw)?").matcher(path);
        String text = new String(body, StandardCharsets.UTF_8);
        if (method.equals("GET") && path.equals("_dump")) {
            send(exchange, 200, new Gson().toJson(dump()));
        } else if (method.equals("POST") && path.equals("runs")) {
            JsonObject json = JsonParser.parseString(text).getAsJsonObject();
            runs.put(json.get("id").getAsString(), json);
            send(exchange, 201, "");
        } else if (run.matches() && !runs.containsKey(run.group(1))) {
            send(exchange, 404, "Unknown run " + run.group(1));
        } else if (run.matches() && method.equals("PUT") && run.group(2) == null) {
            runs.put(run.group(1), JsonParser.parseString(text).getAsJsonObject());
            send(exchange, 200, "");
        } else if (run.matches() && method.equals("GET") && run.group(2) != null) {
            send(exchange, 200, runs.get(run.group(1)).toString());
        } else if (method.equals("POST") && path.equals("tests/invocations")) {
            tests.add(JsonParser.parseString(text));
            send(exchange, 201, "");
        } else if (method.equals("POST") && path.equals("attachments")) {
            storeAttachment(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            send(exchange, 201, "");
        } else {
            send(exchange, 404, "");
        }
    }

    /**
     * Reads a multipart/form-data body: the part "data" holds the attachment as JSON, the optional
     * part "file" its content.
     */
    private void storeAttachment(String contentType, byte[] body) throws IOException {
        String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        JsonObject attachment = null;
        byte[] file = null;
        for (String part : raw.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            byte[] content = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"data\"")) {
                attachment = JsonParser.parseString(new String(content, StandardCharsets.UTF_8)).getAsJsonObject();
            } else if (headers.contains("name=\"file\"")) {
                file = content;
            }
        }
        if (attachment == null) {
            throw new IOException("No data part");
        }
        if (file != null) {
            boolean gzipped = file.length > 1 && (file[0] & 0xff) == 0x1f && (file[1] & 0xff) == 0x8b;
            if (gzipped) {
                file = new GZIPInputStream(new ByteArrayInputStream(file)).readAllBytes();
            }
            File target = new File(folder, attachment.get("id").getAsString() + "-" + new File(attachment.get("uri").getAsString()).getName());
            folder.mkdirs();
            Files.write(target.toPath(), file);
            attachment.addProperty("storedFile", target.getPath());
            attachment.addProperty("gzipped", gzipped);
        }
        attachments.add(attachment);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
