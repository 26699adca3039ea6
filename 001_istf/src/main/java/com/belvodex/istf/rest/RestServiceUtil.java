/*
 * Sends REST calls that are described by configuration. Each named configuration supplies target
 * paths, per-method query parameter names, media types and FreeMarker body templates; the
 * constructor loads these, resolves the endpoint and builds a Jersey client. prepareRequest turns
 * an alias, HTTP method and TestData into a RequestBuilder with a resolved URI, body and headers,
 * and processRequest sends it. adjustTemplate and adjustUser override values for later requests,
 * and purgeAdjustments restores the first saved originals. Run as a program, main imports a
 * Swagger or WADL description.
 */
package com.belvodex.istf.rest;

import com.belvodex.istf.config.ClassConfigurator;
import com.belvodex.istf.config.ClassConfigurator.Configurable;
import com.belvodex.istf.config.PropertyProvider;
import com.belvodex.istf.data.TestData;
import com.belvodex.istf.exceptions.IstfException;
import com.belvodex.istf.rest.importers.SwaggerImporter;
import com.belvodex.istf.rest.importers.WadlImporter;
import com.belvodex.istf.utils.meters.WaitMeters;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Scanner;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.file.FileDataBodyPart;
import org.glassfish.jersey.uri.UriTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class RestServiceUtil {
    private static final Logger LOG = LoggerFactory.getLogger(RestServiceUtil.class);

    private static final String PARAMETERS_SEPARATOR = "&";
    private static final String APP_HOST = "app.host";
    /**
     * %1$s is filled with the last path segment of the configuration name, giving keys such as
     * rest.bulletin-rs.endpoint.
     */
    private static final String ENDPOINT_TEMPLATE = "rest.%1$s.endpoint";
    private static final String PORT_TEMPLATE = "rest.%1$s.port";

    /**
     * Passed to Jersey as the client's connect timeout property; the read timeout below is passed
     * the same way.
     */
    @Configurable
    private static int CONNECT_TIMEOUT = 0;
    @Configurable
    private static int READ_TIMEOUT = 0;
    @Configurable
    private static String USR = "qa";
    @Configurable
    private static String PWD = "qa";
    @Configurable
    private static String TEMPLATES_ROOT = "rest/";
    @Configurable
    private static String UPLOAD_FILES_ROOT = "testdata/";
    @Configurable
    private static HashMap<String, String> HEADERS = new HashMap<>();

    /**
     * Instance credentials start from the static USR and PWD, which the static block has already
     * configured, and can be overridden per configuration.
     */
    @Configurable
    private String user = USR;
    @Configurable
    private String password = PWD;
    @Configurable
    private String endpoint = "";
    @Configurable
    private HashMap<String, String> headers = new HashMap<>();

    /**
     * Filled by ClassConfigurator, then rebuilt as typed holders in applyConfiguration.
     */
    @Configurable
    private HashMap<String, WebTargetHolder> restTargets = new HashMap<>();
    @Configurable
    private String jaxRsComponents = "";

    private WebTarget rootTarget;

    /**
     * For each alias and method, the template that was in place before its first adjustTemplate
     * call.
     */
    private HashMap<String, HashMap<RestMethod, String>> adjustedTemplates = new HashMap<>();
    /**
     * Holds at most one pair, the credentials in place before the first adjustUser call, because a
     * pair is added only while the set is empty.
     */
    private HashSet<String[][]> adjustedUser = new HashSet<>();

    static {
        HEADERS.put("Content-Type", "application/json");
        // default headers win over the configured ones
        HashMap<String, String> defaultHeaders = new HashMap<>();
        defaultHeaders.putAll(HEADERS);
        // Configuration can add or change HEADERS entries; keys that exist only in the
        // configuration survive the putAll below, while the default keys are written back.
        ClassConfigurator services = new ClassConfigurator(RestServiceUtil.class);
        services.applyConfiguration();
        HEADERS.putAll(defaultHeaders);
    }

    public enum RestMethod {
        GET, POST, PUT, DELETE
    }

    /**
     * queryParams is an '&'-separated list of parameter names, mediaType may be empty (JSON is
     * then used), and postTemplate first holds a resource path and, after applyConfiguration, the
     * template text.
     */
    private class MethodAttrs {
        String queryParams;
        String mediaType;
        String postTemplate;

        private MethodAttrs(String params, String mediaType, String postTemplate) {
            this.queryParams = params;
            this.mediaType = mediaType;
            this.postTemplate = postTemplate;
        }
    }

    private class WebTargetHolder {
        String target;
        HashMap<RestMethod, MethodAttrs> methods = new HashMap<>();

        // methods are given as groups of: method name, query params, media type, post template
        private WebTargetHolder(String target, String... methods) {
            this.target = target;
            for (int i = 0; i < methods.length; i += 4) {
                try {
                    // Called once to check the name, so a bad method name becomes an
                    // IllegalArgumentException that lists the allowed names.
                    RestMethod.valueOf(methods[i]);
                } catch (Exception ex) {
                    throw new IllegalArgumentException("The only possible methods name are " + Arrays.toString(RestMethod.values()), ex);
                }
                this.methods.put(RestMethod.valueOf(methods[i]), new MethodAttrs(methods[i + 1], methods[i + 2], methods[i + 3]));
            }
        }
    }

    /**
     * For multipart requests, reduces a fileName query value to its base name, so
     * fileName=docs/a.pdf is sent as fileName=a.pdf.
     */
    private class RequestFilter implements ClientRequestFilter {
        public void filter(ClientRequestContext requestContext)
                throws IOException {
            if (requestContext.getUri().getQuery() != null) {
                String[] uriParts = requestContext.getUri().getQuery().split(PARAMETERS_SEPARATOR);
                HashMap<String, String> queryParams = new HashMap<>();
                for (String param : uriParts) {
                    // A limit of -1 keeps an empty value, so "a=" splits into "a" and "".
                    String[] splitParam = param.split("=", -1);
                    queryParams.put(splitParam[0], splitParam[1]);
                }
                if (requestContext.getMediaType().equals(MediaType.MULTIPART_FORM_DATA_TYPE) && queryParams.containsKey("fileName")) {
                    requestContext.setUri(UriBuilder.fromUri(requestContext.getUri()).replaceQueryParam("fileName", new File(queryParams.get("fileName")).getName()).build());
                }
            }
        }
    }

    public static void main(String[] args) {
        if (args.length < 3) {
            System.out.println("Waiting for 3 arguments:\r\n" +
                    " WADL address       : REST service description url\r\n" +
                    " configuration name : name for configuration file to be created\r\n" +
                    " class file name    : full name for class file to be created\r\n\r\n" +
                    " Call example: \r\nmvn exec:java -Dexec.mainClass=\"com.belvodex.istf.rest.RestServiceUtil\" " +
                    "-Dexec.args=\"http://dev-app.example:8080/dgig-app/services/bulletin-rs/v1?_wadl bulletin-rs package.ClassName\"");
            return;
        }
        // A URL ending in swagger.json goes to the Swagger importer and anything else to the WADL
        // importer; both write under src/test/resources plus TEMPLATES_ROOT.
        if (args[0].toLowerCase().endsWith("swagger.json")) {
            new SwaggerImporter(USR, PWD, "src/test/resources/" + TEMPLATES_ROOT).importSwagger(args[0], args[1], args[2]);
        } else {
            new WadlImporter(USR, PWD, "src/test/resources/" + TEMPLATES_ROOT).importWadl(args[0], args[1], args[2]);
        }
    }

    public RestServiceUtil(String configName) {
        // Configuration must be applied first, because the endpoint, targets and jaxRsComponents
        // read below come from it.
        applyConfiguration(configName);

        endpoint = transformEndPoint(endpoint, configName);

        ClientConfig configuration = new ClientConfig()
                .property("jersey.config.client.connectTimeout", CONNECT_TIMEOUT)
                .property("jersey.config.client.readTimeout", READ_TIMEOUT);

        Client client = ClientBuilder.newBuilder()
                .withConfig(configuration)
                .register(new RequestFilter())
                .build();

        try {
            // jaxRsComponents is a comma-separated list of class names; empty entries are skipped,
            // and each class needs a public no-argument constructor.
            for (String className : jaxRsComponents.split(",")) {
                if (!className.isEmpty()) {
                    client.register(Class.forName(className).newInstance());
                }
            }
        } catch (Exception e) {
            // Any load or instantiation failure aborts construction with an IstfException.
            throw new IstfException("Exception during Rest Client creation", e);
        }

        rootTarget = client.target(endpoint);
    }

    /**
     * <p>
     * <b>Use this method to process REST request.</b>
     * </p>
     * <p>GET method is used by default.</p>
     *
     * @param requestAlias key alias for requested service
     * @param data         key and values are used as parameters substitution.
     * @return response object
     */
    public Response processRequest(String requestAlias, TestData data) {
        return processRequest(requestAlias, RestMethod.GET, data);
    }

    /**
     * <p>
     * <b>Use this method to process REST request.</b>
     * </p>
     *
     * @param requestAlias key alias for requested service
     * @param method       http REST method to use
     * @param data         key and values are used as parameters substitution.
     * @return response object
     */
    public Response processRequest(String requestAlias, RestMethod method, TestData data) {
        return prepareRequest(requestAlias, method, data).processRequest();
    }

    /**
     * <p>
     * <b>Reads and gathers all rest-services related configuration at one place.</b>
     * </p>
     *
     * @param configName configuration name
     * @return current RestServiceUtil instance
     */
    public RestServiceUtil applyConfiguration(String configName) {
        new ClassConfigurator(this).applyConfiguration(configName);
        Gson gson = new GsonBuilder().create();
        // The Gson round trip rebuilds whatever the configurator stored as typed WebTargetHolder
        // and MethodAttrs objects, using the explicit generic type.
        restTargets = gson.fromJson(gson.toJson(restTargets), new TypeToken<HashMap<String, WebTargetHolder>>() {
        }.getType());
        // Headers configured on the instance win; the static HEADERS only fill in missing keys.
        for (String key : HEADERS.keySet()) {
            if (!headers.containsKey(key)) {
                headers.put(key, HEADERS.get(key));
            }
        }
        for (String key : restTargets.keySet()) {
            WebTargetHolder tHolder = restTargets.get(key);
            for (RestMethod attrKey : tHolder.methods.keySet()) {
                // The meter name matches generateWaitMeterName, which prepareRequest hands to
                // RequestBuilder, so each alias and method pair gets its own meter.
                WaitMeters.register(generateWaitMeterName(key, attrKey));
                MethodAttrs attrs = tHolder.methods.get(attrKey);
                // A null template, or one whose resource is missing under TEMPLATES_ROOT, becomes
                // the empty string; otherwise the path is replaced by the file's text.
                if (attrs.postTemplate == null || RestServiceUtil.class.getClassLoader().getResource(TEMPLATES_ROOT + attrs.postTemplate) == null) {
                    attrs.postTemplate = "";
                }
                if (!attrs.postTemplate.isEmpty()) {
                    attrs.postTemplate = loadTemplateFile(TEMPLATES_ROOT + attrs.postTemplate);
                }
            }
        }
        return this;
    }

    /**
     * <b>Method to adjust REST service POST template for a single request</b>
     *
     * @param requestAlias service alias
     * @param method       REST method name
     * @param template     Freemarker template mapped with TestData
     * @return current RestServiceUtil instance
     */
    public RestServiceUtil adjustTemplate(String requestAlias, RestMethod method, String template) {
        HashMap<RestMethod, String> methodTemplate = new HashMap<>();
        methodTemplate.put(method, restTargets.get(requestAlias).methods.get(method).postTemplate);
        // Only the first adjustment for an alias and method saves the original, so
        // purgeAdjustments restores the configured template even after several adjustments.
        if (!adjustedTemplates.containsKey(requestAlias) || !adjustedTemplates.get(requestAlias).containsKey(method)) {
            adjustedTemplates.computeIfAbsent(requestAlias, alias -> new HashMap<>()).putAll(methodTemplate);
        }
        restTargets.get(requestAlias).methods.get(method).postTemplate = template;
        return this;
    }

    /**
     * <b>Method to setup the username and password</b>
     *
     * @param user     username
     * @param password password
     * @return current RestServiceUtil instance
     */
    public RestServiceUtil adjustUser(String user, String password) {
        String[][] userPwd = new String[][]{{this.user, this.password}};
        if (adjustedUser.isEmpty()) {
            adjustedUser.add(userPwd);
        }
        this.user = user;
        this.password = password;
        return this;
    }

    /**
     * <b>Purges the current post templates adjustments and returns the specified templates to their original state</b>
     *
     * @return current RestServiceUtil instance
     */
    public RestServiceUtil purgeAdjustments() {
        // The saved originals are kept after restoring, so a later adjust and purge still goes
        // back to the first saved values.
        for (String alias : adjustedTemplates.keySet()) {
            for (RestMethod method : adjustedTemplates.get(alias).keySet()) {
                restTargets.get(alias).methods.get(method).postTemplate = adjustedTemplates.get(alias).get(method);
            }
        }
        // The set holds at most one pair, so this loop restores exactly the credentials in place
        // before the first adjustUser call.
        for (String[][] el : adjustedUser) {
            this.user = el[0][0];
            this.password = el[0][1];
        }
        return this;
    }

    private String transformEndPoint(String endpoint, String configName) {
        configName = configName.replace("\\", "/");
        // Only the last path segment counts: services\bulletin-rs and services/bulletin-rs both
        // become bulletin-rs.
        configName = configName.contains("/") ? StringUtils.substringAfterLast(configName, "/") : configName;

        String host = PropertyProvider.getProperty(APP_HOST);
        String port = PropertyProvider.getProperty(String.format(PORT_TEMPLATE, configName));
        // A rest.<name>.endpoint property overrides the configured endpoint, which serves as the
        // default.
        endpoint = PropertyProvider.getProperty(String.format(ENDPOINT_TEMPLATE, configName), endpoint);

        UriBuilder uriBuilder;
        // An endpoint starting with http: or https: is taken whole; otherwise it is a path appended
        // to app.host.
        if (StringUtils.startsWithAny(endpoint.toLowerCase(), "http:", "https:")) {
            uriBuilder = UriBuilder.fromUri(endpoint);
        } else {
            uriBuilder = UriBuilder.fromUri("http://" + host + endpoint);
        }

        if (!port.isEmpty()) {
            uriBuilder.port(Integer.parseInt(port));
        }

        // toTemplate keeps any {name} placeholders unencoded for later resolution.
        return uriBuilder.toTemplate();
    }

    /**
     * <b>Prepare the request according to the request parameters to call one of the overloaded processRequest methods.</b>
     *
     * @param requestAlias key alias for requested service
     * @param method       http REST method to use
     * @param data         key and values are used as parameters substitution.
     * @return the RequestBuilder object with all data needed to call the processRequest()
     * @see RequestBuilder#processRequest()
     */
    public RequestBuilder prepareRequest(String requestAlias, RestMethod method, TestData data) {
        if (!restTargets.containsKey(requestAlias)) {
            // An unknown alias fails at once, and the message lists the registered aliases.
            throw new IllegalArgumentException(String.format("Request alias %1s is not registered for this service. See the list of available aliases below: \n %2s",
                    requestAlias, restTargets.keySet()));
        }
        WebTargetHolder tHolder = restTargets.get(requestAlias);
        WebTarget target = rootTarget.path(tHolder.target);
        HashMap<RestMethod, MethodAttrs> methods = tHolder.methods;
        MediaType methodMediaType = getMethodMediaType(requestAlias, method);

        // Only listed parameters that are present in data are added, as placeholders: with
        // queryParams "id&name" and data {id=5}, the target gets ?id={id}, which is resolved to
        // ?id=5 below.
        for (String arg : methods.get(method).queryParams.split(PARAMETERS_SEPARATOR)) {
            if (!arg.isEmpty() && data.containsKey(arg)) {
                target = target.queryParam(arg, "{" + arg + "}");
            }
        }

        // Resolves placeholders from both the path and the query; any placeholder missing from
        // data throws ProcessingException.
        target = resolveUriTemplates(target, data);

        Entity<?> entity = null;
        try (FormDataMultiPart part = new FormDataMultiPart()) {
            switch (method) {
                case POST:
                    // A multipart POST uploads the file named by data's fileName; any other POST,
                    // and every PUT, sends the rendered template.
                    if ("multipart/form-data".equals(methodMediaType.toString())) {
                        entity = Entity.entity(part.bodyPart(prepareFileBodyPart(data.getValue("fileName"))), methodMediaType);
                    } else {
                        entity = Entity.entity(resolvePostTemplates(methods.get(method).postTemplate, data), methodMediaType);
                    }
                    break;
                case PUT:
                    entity = Entity.entity(resolvePostTemplates(methods.get(method).postTemplate, data), methodMediaType);
                    break;
                default:
                    // GET and DELETE get a null body that only carries the media type, which
                    // RequestBuilder uses as the Accept header.
                    entity = Entity.entity(null, methodMediaType);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        RequestBuilder builder = new RequestBuilder(target, method, entity, generateWaitMeterName(requestAlias, method))
                .header("Authorization", ("Basic " + new String(Base64.encodeBase64((this.user + ":" + this.password).getBytes()))));
        for (String key : headers.keySet()) {
            builder.header(key, headers.get(key));
        }
        return builder;
    }

    private MediaType getMethodMediaType(String requestAlias, RestMethod method) {
        HashMap<RestMethod, MethodAttrs> methods = restTargets.get(requestAlias).methods;
        // An empty configured media type falls back to application/json.
        return (methods.get(method).mediaType.isEmpty()) ? MediaType.APPLICATION_JSON_TYPE : MediaType.valueOf(methods.get(method).mediaType);
    }

    private FileDataBodyPart prepareFileBodyPart(String fileName) {
        String shortName = new File(fileName).getName();
        // The upload is read from the classpath under UPLOAD_FILES_ROOT, while the content
        // disposition carries only the base name.
        File fullName = FileUtils.toFile(RestServiceUtil.class.getClassLoader().getResource(UPLOAD_FILES_ROOT + fileName));
        FileDataBodyPart filePart = new FileDataBodyPart("file", fullName);
        filePart.setContentDisposition(FormDataContentDisposition.name("file").fileName(shortName).build());
        return filePart;
    }

    private WebTarget resolveUriTemplates(WebTarget target, TestData data) {
        UriTemplate uriTempl = new UriTemplate(target.getUriBuilder().toTemplate());
        for (String key : uriTempl.getTemplateVariables()) {
            if (data.containsKey(key)) {
                // Passing false for encodeSlashInPath keeps slashes in a value as path separators
                // instead of encoding them.
                target = target.resolveTemplate(key, data.getValue(key), false);
            } else {
                throw new ProcessingException("Can't resolve URI template for key: " + key);
            }
        }
        return target;
    }

    private String resolvePostTemplates(String postTemplate, TestData data) {
        StringWriter sw = new StringWriter();
        Configuration configuration = new Configuration(Configuration.VERSION_2_3_23);
        configuration.setDefaultEncoding("UTF-8");
        // TestDataWrapper lets the template read TestData entries, and a new configuration is
        // built on each call.
        configuration.setObjectWrapper(new TestDataWrapper(configuration.getIncompatibleImprovements()));
        try {
            Template template = new Template("default", postTemplate, configuration);
            template.process(data, sw);
        } catch (IOException | TemplateException e) {
            throw new IstfException("Exception during template processing.", e);
        }
        return sw.toString();
    }

    private static String loadTemplateFile(String jsonFileName) {
        String config = null;
        InputStream jsonFile = RestServiceUtil.class.getClassLoader().getResourceAsStream(jsonFileName);
        try (InputStreamReader isr = new InputStreamReader(jsonFile, "UTF-8");
             Scanner scnr = new Scanner(isr)) {
            // The \A delimiter makes the whole stream a single token; an empty file, or any other
            // failure, is logged and yields the empty string.
            config = scnr.useDelimiter("\\A").next();
        } catch (Exception e) {
            LOG.error("JSON file " + jsonFileName + " can't be properly loaded.", e);
            config = "";
        }
        return config;
    }

    private String generateWaitMeterName(String requestAlias, RestMethod method) {
        // Example: alias users with POST gives users:POST.
        return requestAlias + ":" + method.name();
    }
}
