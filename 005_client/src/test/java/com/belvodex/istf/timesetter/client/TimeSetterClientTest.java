/*
 * Checks the time-setter client over HTTP against a TimeSetterStub server that is started once for
 * the class; the clients learn its URL only through system properties. Each test sets, reads or
 * resets the server clock through a client and allows three seconds of slack, because real time
 * moves on between a call and its check. All tests share that one clock, so the tests that move it
 * end with adjustTime(), which brings it back near real time.
 */
package com.belvodex.istf.timesetter.client;

import com.belvodex.istf.stubs.TimeSetterStub;
import com.belvodex.istf.timesetter.client.config.ClientConfigImpl;
import com.belvodex.istf.timesetter.client.service.http.HttpTimeSetterAdapter;
import com.belvodex.istf.timesetter.client.service.http.HttpTimeSetterAdapterConfig;

import java.time.Duration;
import java.time.LocalDateTime;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import static org.testng.Assert.*;

public class TimeSetterClientTest {

    private static final LocalDateTime TARGET = LocalDateTime.of(2030, 1, 2, 3, 4, 5);

    private TimeSetterStub stub;

    @BeforeClass
    public void startStub() throws Exception {
        // Port 0 lets the system pick a free port, and getUrl() reports the port actually bound.
        stub = new TimeSetterStub(0);
        // These are set before any test builds a client, so configs that read properties point at
        // this server rather than at local time.
        System.setProperty("timesetter.client.use-local-time", "false");
        System.setProperty("timesetter.url", stub.getUrl());
    }

    @AfterClass(alwaysRun = true)
    public void stopStub() {
        stub.stop();
    }

    private static void assertNear(LocalDateTime actual, LocalDateTime expected) {
        // For example, with 03:04:05 expected, an actual 03:04:07 passes (2 seconds) and 03:04:09
        // fails (4 seconds).
        assertTrue(Math.abs(Duration.between(expected, actual).getSeconds()) <= 3, actual + " is not near " + expected);
    }

    @Test
    public void setsGetsAndAdjustsTheServerTime() {
        for (TimeSetterClient client : new TimeSetterClient[] {new TimeSetterClient(), new ConcurrentTimeSetterClient()}) {
            client.setTime(TARGET);
            assertNear(stub.now(), TARGET);
            assertNear(client.getTimeWithoutCache(), TARGET);
            client.adjustTime();
            assertNear(stub.now(), LocalDateTime.now());
            assertNear(client.getTime(), LocalDateTime.now());
        }
    }

    @Test
    public void cachedTimeIsKeptUntilForcedRead() {
        TimeSetterClient client = new TimeSetterClient();
        LocalDateTime cached = client.getTime();
        // A second client moves the server clock. The first client keeps returning its cached
        // value until getTimeWithoutCache() asks the server, and that read also refreshes
        // getCachedTime().
        new TimeSetterClient().setTime(TARGET);
        assertEquals(client.getTime(), cached);
        assertNear(client.getTimeWithoutCache(), TARGET);
        assertNear(client.getCachedTime(), TARGET);
        client.adjustTime();
    }

    @Test
    public void localModeLeavesTheServerAlone() {
        ClientConfigImpl config = new ClientConfigImpl();
        config.initFromProperties();
        // Only this config turns local mode on, after initFromProperties() has read it as false.
        config.setUseLocalTime(true);
        TimeSetterClient client = new TimeSetterClient(config);
        client.setTime(TARGET);
        assertNear(stub.now(), LocalDateTime.now());
        assertNear(client.getTimeWithoutCache(), LocalDateTime.now());
    }

    @Test
    public void errorReplyFailsTheCall() {
        HttpTimeSetterAdapterConfig config = new HttpTimeSetterAdapterConfig();
        config.initFromProperties();
        // TimeSetterStub parses dates only as yyyy-MM-dd_HH-mm-ss, so a day.month.year value makes
        // it reply with response_errmsg instead of a time.
        config.setRequestDateTimePattern("dd.MM.yyyy");
        ClientConfigImpl clientConfig = new ClientConfigImpl();
        clientConfig.initFromProperties();
        TimeSetterClient client = new TimeSetterClient(clientConfig, new HttpTimeSetterAdapter(config));
        RuntimeException e = expectThrows(RuntimeException.class, () -> client.setTime(TARGET));
        // The client wraps the failure, and the cause's message carries the server's error text
        // after the ResponseErrMsg prefix.
        assertTrue(e.getCause().getMessage().startsWith("HTTP ResponseErrMsg: Cannot change the time"), e.getCause().getMessage());
    }
}
