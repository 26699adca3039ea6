package com.belvodex.istf.rest.importers;

import com.belvodex.istf.exceptions.IstfException;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Writes what an imported REST description holds as the files RestServiceUtil uses, taking the
 * folder above the templates root (e.g. src/test/resources) as the resources root:
 * <ul>
 * <li>the configuration {@code config/classes/<configuration name>.json} that
 * {@code new RestServiceUtil(configurationName)} reads;</li>
 * <li>a FreeMarker body template per POST and PUT under the templates root, its fields filled
 * from the test data keys of the same names;</li>
 * <li>the class {@code <java root>/<class name>.java} with the request aliases as constants.</li>
 * </ul>
 */
abstract class AbstractImporter {

    protected static final List<String> METHODS = List.of("GET", "POST", "PUT", "DELETE");

    private final String user;
    private final String password;
    private final File templatesRoot;

    protected AbstractImporter(String user, String password, String templatesRoot) {
        this.user = user;
        this.password = password;
        this.templatesRoot = new File(templatesRoot);
    }

    /**
     * A request of the service: its method, query parameter names, body media type and body fields
     * with their JSON types.
     */
    protected static class Request {
        final String method;
        final List<String> queryParams = new ArrayList<>();
        String mediaType = "";
        final Map<String, String> bodyFields = new LinkedHashMap<>();

        Request(String method) {
            this.method = method;
        }
    }

    protected String read(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.encodeBase64String((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
            try (InputStream in = connection.getInputStream()) {
                return IOUtils.toString(in, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IstfException("Cannot read the REST description " + url, e);
        }
    }

    /**
     * @return the alias of a path, e.g. "orders_id" for "/orders/{id}"
     */
    protected static String alias(String path) {
        String alias = path.replaceAll("[{}]", "").replaceAll("[^A-Za-z0-9]+", "_").replaceAll("^_|_$", "");
        return alias.isEmpty() ? "root" : alias;
    }

    /**
     * @param resources the requests by resource path, relative to the endpoint
     */
    protected void write(String endpoint, Map<String, List<Request>> resources, String configName, String className, String source) {
        Map<String, Object> targets = new LinkedHashMap<>();
        StringBuilder constants = new StringBuilder();
        try {
            for (Map.Entry<String, List<Request>> resource : resources.entrySet()) {
                String alias = alias(resource.getKey());
                Map<String, Object> methods = new LinkedHashMap<>();
                for (Request request : resource.getValue()) {
                    String template = "";
                    if (!request.bodyFields.isEmpty()) {
                        template = configName.replace('\\', '/') + "/" + alias + "_" + request.method + ".ftl";
                        FileUtils.writeStringToFile(new File(templatesRoot, template), body(request.bodyFields), StandardCharsets.UTF_8);
                    }
                    methods.put(request.method, Map.of("queryParams", String.join("&", request.queryParams),
                            "mediaType", request.mediaType, "postTemplate", template));
                }
                targets.put(alias, Map.of("target", StringUtils.removeStart(resource.getKey(), "/"), "methods", methods));
                constants.append(String.format("    /** %1$s %2$s */%n    public static final String %3$s = \"%4$s\";%n%n",
                        resource.getValue().stream().map(r -> r.method).collect(Collectors.joining(", ")), resource.getKey(),
                        alias.toUpperCase(), alias));
            }
            Map<String, Object> configuration = Map.of("RestServiceUtil", Map.of("endpoint", endpoint, "restTargets", targets));
            File resourcesRoot = templatesRoot.getAbsoluteFile().getParentFile();
            FileUtils.writeStringToFile(new File(resourcesRoot, "config/classes/" + configName.replace('\\', '/') + ".json"),
                    new GsonBuilder().setPrettyPrinting().create().toJson(configuration), StandardCharsets.UTF_8);
            String packageName = StringUtils.substringBeforeLast(className, ".");
            String simpleName = StringUtils.substringAfterLast("." + className, ".");
            String code = (className.contains(".") ? "package " + packageName + ";\n\n" : "")
                    + "/**\n * Request aliases of the REST configuration \"" + configName + "\", imported from " + source + ".\n */\n"
                    + "public final class " + simpleName + " {\n\n    public static final String CONFIGURATION = \"" + configName + "\";\n\n"
                    + constants + "    private " + simpleName + "() {\n    }\n}\n";
            FileUtils.writeStringToFile(new File(resourcesRoot.getParentFile(), "java/" + className.replace('.', '/') + ".java"),
                    code, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IstfException("Cannot write the imported configuration " + configName, e);
        }
    }

    /**
     * @return a JSON body whose values are taken from the test data, strings quoted
     */
    private static String body(Map<String, String> fields) {
        return fields.entrySet().stream()
                .map(f -> "string".equals(f.getValue())
                        ? String.format("  \"%1$s\": \"${%1$s!}\"", f.getKey())
                        : String.format("  \"%1$s\": ${%1$s!\"null\"}", f.getKey()))
                .collect(Collectors.joining(",\n", "{\n", "\n}\n"));
    }
}
