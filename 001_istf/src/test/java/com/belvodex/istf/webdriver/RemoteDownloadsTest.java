/*
 * Runs the same download check as DownloadsTest with the browser started through a HubStub. The
 * hub's URL is set as webdriver.hub.url in a static block, before any driver is created.
 */
package com.belvodex.istf.webdriver;

import com.belvodex.istf.stubs.HubStub;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.testng.annotations.AfterClass;
import org.testng.annotations.Test;

/**
 * Runs in a JVM of its own: the browser is started through the hub stand-in.
 */
public class RemoteDownloadsTest {

    private static final HubStub hub;

    static {
        try {
            // The hub gets the absolute target/downloads directory, which the shared check clears
            // before clicking.
            hub = new HubStub(0, "/usr/bin/chromedriver", new File("target/downloads").getAbsoluteFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("webdriver.hub.url", hub.getUrl());
    }

    /**
     * alwaysRun quits the driver and stops the hub even when the test fails.
     */
    @AfterClass(alwaysRun = true)
    public void stopHub() {
        BrowserController.get().driver().quit();
        hub.stop();
    }

    @Test
    public void fileDownloadedOnTheHubIsFetchedFromIt() throws Exception {
        DownloadsTest.downloadsTheReport();
    }
}
