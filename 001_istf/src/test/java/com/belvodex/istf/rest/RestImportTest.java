/*
 * Generates REST client configuration from OrdersService's WADL and swagger documents. It then
 * makes real calls through what was generated. Each importer writes body templates under
 * TEMPLATES, a configuration and a constants class. callsThroughTheImport checks the result with
 * GET, POST and DELETE.
 */
package com.belvodex.istf.rest;

import com.belvodex.istf.data.TestData;
import com.belvodex.istf.data.impl.SimpleDataProvider;
import com.belvodex.istf.rest.RestServiceUtil.RestMethod;
import com.belvodex.istf.rest.importers.SwaggerImporter;
import com.belvodex.istf.rest.importers.WadlImporter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.testng.annotations.Test;

import static com.belvodex.istf.verification.CustomAssertions.assertThat;
import static org.testng.Assert.*;

/**
 * Imports into target/test-classes, which is on the class path, then calls the service through what
 * was written.
 */
public class RestImportTest {

    /**
     * Under target/test-classes, so files written at run time are found as class path resources.
     */
    private static final String TEMPLATES = "target/test-classes/rest/";

    /**
     * Request names such as orders_id are those the importer generated, as the ORDERS_ID constant
     * in the WADL test shows.
     */
    private static void callsThroughTheImport(String configName) {
        RestServiceUtil service = new RestServiceUtil(configName);
        // No method is given; only a GET on orders/N yields 200 with item Pen, so the call went
        // out as GET. id fills the path and q becomes the query.
        assertThat(service.processRequest("orders_id", new SimpleDataProvider(Map.of("id", "7", "q", "pen"))))
                .hasStatus(200).pathValueIs("$.item", "Pen");
        assertEquals(OrdersService.lastQuery, "q=pen");
        TestData order = new SimpleDataProvider(Map.of("item", "Ink", "qty", "2"));
        // The server echoes POST bodies, so "$.qty" being "2" shows that the generated template
        // filled qty.
        assertThat(service.processRequest("orders", RestMethod.POST, order)).hasStatus(201).pathValueIs("$.item", "Ink").pathValueIs("$.qty", "2");
        assertEquals(service.processRequest("orders_id", RestMethod.DELETE, new SimpleDataProvider(Map.of("id", "7"))).getStatus(), 204);
    }

    @Test
    public void wadlImportWritesConfigurationTemplatesAndClass() throws Exception {
        // Arguments are user, password and template folder, then document URL, configuration name
        // and class name. The class source lands under target/java.
        new WadlImporter("qa", "qa", TEMPLATES).importWadl(OrdersService.url("application.wadl"), "wadl/orders", "gen.WadlOrders");
        String code = FileUtils.readFileToString(new File("target/java/gen/WadlOrders.java"), StandardCharsets.UTF_8);
        assertTrue(code.contains("public static final String ORDERS_ID = \"orders_id\";"), code);
        assertTrue(code.contains("public static final String CONFIGURATION = \"wadl/orders\";"), code);
        assertTrue(new File(TEMPLATES + "wadl/orders/orders_POST.ftl").isFile());
        callsThroughTheImport("wadl/orders");
    }

    @Test
    public void swaggerImportWritesConfigurationTemplatesAndClass() throws Exception {
        new SwaggerImporter("qa", "qa", TEMPLATES).importSwagger(OrdersService.url("swagger.json"), "swagger-orders", "gen.SwaggerOrders");
        // The configuration is written as JSON under config/classes, and the upload operation
        // keeps its multipart media type.
        String configuration = FileUtils.readFileToString(new File("target/test-classes/config/classes/swagger-orders.json"), StandardCharsets.UTF_8);
        assertTrue(configuration.contains("\"mediaType\": \"multipart/form-data\""), configuration);
        // String fields are quoted with an empty default, and numbers are unquoted with a "null"
        // default, so a missing qty renders as null.
        assertEquals(FileUtils.readFileToString(new File(TEMPLATES + "swagger-orders/orders_POST.ftl"), StandardCharsets.UTF_8),
                "{\n  \"item\": \"${item!}\",\n  \"qty\": ${qty!\"null\"}\n}\n");
        callsThroughTheImport("swagger-orders");
    }
}
