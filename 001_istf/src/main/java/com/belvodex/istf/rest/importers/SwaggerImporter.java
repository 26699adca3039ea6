/*
 * Reads a Swagger JSON description over the URL, with the credentials the superclass sends, and
 * turns it into the requests that write saves as configuration, body templates and an alias class.
 * The endpoint comes from schemes, host and basePath; each path's GET, POST, PUT and DELETE
 * operations become one Request each, in that order, collecting query parameter names, the body
 * media type and the body's top-level fields. Parameters declared on the path are read before the
 * operation's own.
 */
package com.belvodex.istf.rest.importers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Imports a Swagger 2.0 description (swagger.json): base path, paths, their query, body and form
 * parameters.
 */
public class SwaggerImporter extends AbstractImporter {

    public SwaggerImporter(String user, String password, String templatesRoot) {
        super(user, password, templatesRoot);
    }

    public void importSwagger(String url, String configName, String className) {
        JsonObject swagger = JsonParser.parseString(read(url)).getAsJsonObject();
        String basePath = swagger.has("basePath") ? swagger.get("basePath").getAsString() : "";
        String endpoint = basePath;
        if (swagger.has("host")) {
            String scheme = swagger.has("schemes") ? swagger.getAsJsonArray("schemes").get(0).getAsString() : "http";
            endpoint = scheme + "://" + swagger.get("host").getAsString() + basePath;
        }
        JsonObject definitions = swagger.has("definitions") ? swagger.getAsJsonObject("definitions") : new JsonObject();
        Map<String, List<Request>> resources = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> path : swagger.getAsJsonObject("paths").entrySet()) {
            List<Request> requests = new ArrayList<>();
            JsonObject operations = path.getValue().getAsJsonObject();
            for (String method : METHODS) {
                // Swagger keys operations in lower case; other operations such as patch or head
                // are skipped.
                JsonObject operation = operations.getAsJsonObject(method.toLowerCase());
                if (operation == null) {
                    continue;
                }
                Request request = new Request(method);
                // The operation's consumes overrides the global one, and only POST and PUT take
                // its first entry as the media type.
                JsonArray consumes = operation.has("consumes") ? operation.getAsJsonArray("consumes") : swagger.getAsJsonArray("consumes");
                if (consumes != null && consumes.size() > 0 && (method.equals("POST") || method.equals("PUT"))) {
                    request.mediaType = consumes.get(0).getAsString();
                }
                List<JsonElement> parameters = new ArrayList<>();
                for (JsonObject owner : new JsonObject[] {operations, operation}) {
                    if (owner.has("parameters")) {
                        owner.getAsJsonArray("parameters").forEach(parameters::add);
                    }
                }
                for (JsonElement element : parameters) {
                    JsonObject parameter = element.getAsJsonObject();
                    String in = parameter.get("in").getAsString();
                    if ("query".equals(in)) {
                        request.queryParams.add(parameter.get("name").getAsString());
                    } else if ("formData".equals(in) && "file".equals(type(parameter))) {
                        // A file upload forces multipart/form-data over any consumes value; other
                        // form fields add nothing.
                        request.mediaType = "multipart/form-data";
                    } else if ("body".equals(in)) {
                        addFields(request, parameter.getAsJsonObject("schema"), definitions);
                    }
                }
                requests.add(request);
            }
            // A path with none of the four methods still gets an entry, with no requests.
            resources.put(path.getKey(), requests);
        }
        write(endpoint, resources, configName, className, url);
    }

    private static String type(JsonObject schema) {
        // A property or parameter without a type, e.g. one given only by $ref, counts as "string",
        // so its body template field is quoted.
        return schema.has("type") ? schema.get("type").getAsString() : "string";
    }

    private static void addFields(Request request, JsonObject schema, JsonObject definitions) {
        // "#/definitions/Order" is looked up as "Order" in definitions; a missing definition gives
        // null and adds no fields.
        if (schema.has("$ref")) {
            String ref = schema.get("$ref").getAsString();
            schema = definitions.getAsJsonObject(ref.substring(ref.lastIndexOf('/') + 1));
        }
        if (schema != null && schema.has("properties")) {
            // Only top-level properties become fields; a nested object keeps its type, e.g.
            // "object", and is not expanded.
            schema.getAsJsonObject("properties").entrySet()
                    .forEach(p -> request.bodyFields.put(p.getKey(), type(p.getValue().getAsJsonObject())));
        }
    }
}
