/*
 * Seeds the storage server that StorageRunTest owns with a finished run. It then runs merge.xml
 * in-process, with that run's id in storage.runProperties.mergeRunId and video recording on
 * through a HubStub hub, and checks the dump. All setup is in the static initializer, so it is
 * finished before TestNG creates an instance. Teardown quits the browser, then stops the hub, then
 * stops the storage server.
 */
package com.belvodex.istf.utils.teststorage;

import com.belvodex.istf.stubs.HubStub;
import com.belvodex.istf.webdriver.BrowserController;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.testng.annotations.AfterClass;
import org.testng.annotations.Test;

import static org.testng.Assert.*;

/**
 * Runs in a JVM of its own: merges into a run already stored, with its browser on a recording hub.
 */
public class MergeRunTest {

    private static final String RUN_ID = UUID.randomUUID().toString();
    private static final HubStub hub;

    static {
        try {
            hub = new HubStub(0, "/usr/bin/chromedriver", new File("target/hub-downloads"));
            // Reading StorageRunTest.storage first initializes StorageRunTest, whose static block
            // starts the storage server and sets the storage properties.
            HttpURLConnection connection = (HttpURLConnection) new URL(StorageRunTest.storage.getUrl() + "runs").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                // The seeded run has mergeCount 0 and an EARLIER meter. The test later expects
                // mergeCount 1 with EARLIER kept, so the merge adds to the stored run instead of
                // replacing it.
                out.write(("{\"id\": \"" + RUN_ID + "\", \"projectName\": \"demo\", \"suiteName\": \"first\", \"status\": \"FINISHED\", "
                        + "\"started\": 1000, \"finished\": 2000, \"testsCount\": 1, \"mergeCount\": 0, \"meters\": {\"EARLIER\": [5, 1]}}")
                        .getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(connection.getResponseCode(), 201);
        } catch (IOException e) {
            // An exception here fails class initialization, so no test of this class runs.
            throw new UncheckedIOException(e);
        }
        System.setProperty("storage.runProperties.mergeRunId", RUN_ID);
        System.setProperty("webdriver.hub.url", hub.getUrl());
        System.setProperty("webdriver.video.enabled", "true");
    }

    @AfterClass(alwaysRun = true)
    public void stop() {
        // The browser is quit first, while the hub is still there to forward the call to its
        // chromedriver.
        BrowserController.get().driver().quit();
        hub.stop();
        StorageRunTest.storage.stop();
    }

    @Test
    public void runIsMergedIntoTheStoredOneWithVideoLinks() {
        JsonObject dump = StorageRunTest.runSuite("merge.xml");
        assertEquals(dump.getAsJsonArray("runs").size(), 1);
        JsonObject run = dump.getAsJsonArray("runs").get(0).getAsJsonObject();
        assertEquals(run.get("id").getAsString(), RUN_ID);
        assertEquals(run.get("mergeCount").getAsInt(), 1);
        assertEquals(run.get("status").getAsString(), "FINISHED");
        assertTrue(run.getAsJsonObject("meters").has("EARLIER"), run.toString());

        JsonObject test = dump.getAsJsonArray("tests").get(0).getAsJsonObject();
        assertEquals(test.get("runId").getAsString(), RUN_ID);
        assertEquals(test.get("status").getAsString(), "PASSED");
        JsonObject video = null;
        for (var attachment : dump.getAsJsonArray("attachments")) {
            if (attachment.getAsJsonObject().get("attachmentType").getAsString().equals("S3_OBJECT")) {
                video = attachment.getAsJsonObject();
            }
        }
        assertNotNull(video, dump.toString());
        assertEquals(video.get("label").getAsString(), "Video");
        // Expects a uri of the form {run id}/{test id}/{word characters}.mp4. The attachment
        // checked is the last S3_OBJECT one found by the loop above.
        assertTrue(video.get("uri").getAsString().matches(RUN_ID + "/" + test.get("id").getAsString() + "/\\w+\\.mp4"), video.toString());
    }
}
