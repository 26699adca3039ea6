/*
 * Drives RestServiceUtil against OrdersService through the "orders" configuration and checks
 * results with CustomAssertions. The static block publishes the service's port and the closing
 * peer's port as system properties before any RestServiceUtil is built. The ports picked at run
 * time are therefore in place when configurations are read. Covered are GET with path and query
 * values, body templates for POST and PUT, multipart upload, a failing HTTPS endpoint, request
 * metering, and comparing JSON and XML responses with expected files.
 */
package com.belvodex.istf.rest;

import com.belvodex.istf.data.TestData;
import com.belvodex.istf.data.impl.SimpleDataProvider;
import com.belvodex.istf.rest.RestServiceUtil.RestMethod;
import com.belvodex.istf.utils.meters.WaitMeters;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.testng.annotations.Test;

import static com.belvodex.istf.verification.CustomAssertions.assertThat;
import static org.testng.Assert.*;

public class RestServiceTest {

    /**
     * Takes one connection on 127.0.0.1 and closes it at once, so a TLS handshake with it fails.
     */
    private static final ServerSocket closingPeer = closingPeer();

    static {
        // Calling OrdersService.port() also starts the server.
        System.setProperty("rest.orders.port", String.valueOf(OrdersService.port()));
        System.setProperty("rest.secure.port", String.valueOf(closingPeer.getLocalPort()));
    }

    /**
     * Instance fields are set after the static block, so the port properties already exist here.
     */
    private final RestServiceUtil orders = new RestServiceUtil("orders");

    private static ServerSocket closingPeer() {
        try {
            // Port 0 picks a free port; backlog 1 and loopback only.
            ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            Thread closer = new Thread(() -> {
                // Accepts once and closes at once through try-with-resources; the exception is
                // ignored since only the close matters.
                try (Socket ignored = peer.accept()) {
                } catch (IOException e) {
                }
            });
            // Daemon, so a closer still waiting does not keep the JVM alive.
            closer.setDaemon(true);
            closer.start();
            return peer;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void getWithPathAndQueryParametersAndBasicAuth() {
        // prepareRequest gives a request that can take extra headers before it is sent.
        Response response = orders.prepareRequest("order", RestMethod.GET, new SimpleDataProvider(Map.of("id", "7", "q", "pen")))
                .header("X-Trace", "1").processRequest();
        assertThat(response).hasStatus(200).hasReason("OK").hasMediaType(MediaType.APPLICATION_JSON_TYPE)
                .pathValueIs("$.item", "Pen").pathCountIs("$.tags[*]", 2).pathExists("$.id").pathDoesNotExist("$.price");
        assertEquals(OrdersService.lastQuery, "q=pen");
        // Requests are metered under request name and method, here "order:GET".
        assertEquals(WaitMeters.getAllTotals().get("order:GET").getCount().longValue(), 1L);
        // An empty value is still sent, as "q=".
        assertEquals(orders.processRequest("order", new SimpleDataProvider(Map.of("id", "7", "q", ""))).getStatus(), 200);
        assertEquals(OrdersService.lastQuery, "q=");
        // adjustUser changes the credentials for following calls, and the server answers 401.
        // purgeAdjustments restores them for later tests on this shared instance.
        assertEquals(orders.adjustUser("qa", "wrong").processRequest("order", new SimpleDataProvider(Map.of("id", "7"))).getStatus(), 401);
        orders.purgeAdjustments();
    }

    @Test
    public void postAndPutRenderTheBodyTemplateDeleteSendsNone() {
        // id fills the path, while item, qty and the tags list are rendered into the body.
        TestData order = new SimpleDataProvider(Map.of("id", "8", "item", "Ink", "qty", "2", "tags", List.of("x", "y")));
        Response created = orders.processRequest("orders", RestMethod.POST, order);
        assertThat(created).hasStatus(201).pathValueIs("$.item", "Ink").pathValueIs("$.qty", "2").pathCountIs("$.tags[*]", 2);
        assertEquals(orders.processRequest("order", RestMethod.PUT, order).getStatus(), 200);
        // Exact body: qty is an unquoted number, tags a JSON array, and the template ends with a
        // newline.
        assertEquals(OrdersService.lastBody, "{\"item\": \"Ink\", \"qty\": 2, \"tags\": [\"x\", \"y\"]}\n");
        // The server answers DELETE on orders/N with 204 and no body.
        assertEquals(orders.processRequest("order", RestMethod.DELETE, order).getStatus(), 204);
        assertEquals(OrdersService.lastMethod, "DELETE");
    }

    @Test
    public void httpsEndpointIsTakenWhole() {
        // The secure endpoint points at the closing peer, so the TLS handshake fails. This comes
        // out as ProcessingException with an SSLException cause.
        ProcessingException e = expectThrows(ProcessingException.class,
                () -> new RestServiceUtil("secure").processRequest("order", new SimpleDataProvider(Map.of("id", "7"))));
        assertTrue(e.getCause() instanceof SSLException, String.valueOf(e.getCause()));
    }

    @Test
    public void multipartUploadSendsTheFile() {
        // fileName reaches both the query and the multipart part; the uploaded content must
        // contain "uploaded text".
        Response response = orders.processRequest("files", RestMethod.POST, new SimpleDataProvider(Map.of("fileName", "upload.txt")));
        assertThat(response).hasStatus(200).pathValueIs("$.file", "upload.txt").pathValueIs("$.query", "fileName=upload.txt");
        assertTrue(OrdersService.lastBody.contains("uploaded text"));
    }

    @Test
    public void responsesAreComparedWithFilesAndRead() {
        Response json = orders.processRequest("order", new SimpleDataProvider(Map.of("id", "7")));
        // order.json is rendered with the given data before comparison, so id 7 matches and id 9
        // fails.
        assertThat(json).hasSameContentAs("order.json", new SimpleDataProvider(Map.of("id", "7")));
        expectThrows(AssertionError.class, () -> assertThat(json).hasSameContentAs("order.json", new SimpleDataProvider(Map.of("id", "9"))));
        // adjusted sets $.id to 9 in the response before comparing, so the id 9 rendering then
        // matches.
        assertThat(json).adjusted("$.id", 9).hasSameContentAs("order.json", new SimpleDataProvider(Map.of("id", "9")));
        // The response body read as TestData; values come back as strings.
        assertEquals(assertThat(json).getDocumentData().getValue("id"), "7");

        Response xml = orders.processRequest("invoice", new SimpleDataProvider(Map.of("id", "7")));
        // XML responses are checked with XPath expressions instead of JSON paths.
        assertThat(xml).hasStatus(200).pathValueIs("/invoice/id", "7").pathCountIs("/invoice/line", 2).hasSameContentAs("invoice.xml");
        expectThrows(AssertionError.class, () -> assertThat(xml).pathValueIs("/invoice/id", "8"));
    }
}
