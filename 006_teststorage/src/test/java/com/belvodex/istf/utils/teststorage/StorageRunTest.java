/*
 * Runs storage.xml through TestNG in this JVM with reporting to a TestStorageStub server enabled.
 * It then checks the server's dump: the run, every invocation's status, errors and known-bug data,
 * and the log and screenshot attachments. The static block starts the server and sets all
 * properties before TestNG is created. MergeRunTest reuses the server and runSuite() through their
 * package-private access.
 */
package com.belvodex.istf.utils.teststorage;

import com.belvodex.istf.stubs.TestStorageStub;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

import org.testng.TestNG;
import org.testng.annotations.AfterClass;
import org.testng.annotations.Test;

import static org.testng.Assert.*;

public class StorageRunTest {

    /**
     * If the server fails to start, the error surfaces as an UncheckedIOException during class
     * initialization.
     */
    static final TestStorageStub storage;

    static {
        try {
            storage = new TestStorageStub(0, new File("target/stored"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Every property is set here, before runSuite() creates TestNG, so code that reads them
        // while the suite runs sees these values. Storage "main" points at the server above.
        System.setProperty("storage.names.rest", "main");
        System.setProperty("storage.main.enabled", "true");
        System.setProperty("storage.main.endpoint", storage.getUrl());
        System.setProperty("project.name", "demo");
        System.setProperty("TestAnalyticsListener.runIdFilePath", "target/external_run_id.txt");
        System.setProperty("test.output", "target");
        System.setProperty("test.buglist.enabled", "true");
        System.setProperty("test.buglist", "src/test/resources/bugs.yaml");
        System.setProperty("test.repeat.maxtries", "1");
        System.setProperty("storage.screenshot.enabled", "true");
        System.setProperty("webdriver.chrome.binary", "/usr/bin/chromium");
        System.setProperty("webdriver.chrome.driver", "/usr/bin/chromedriver");
    }

    /**
     * Runs the suite to its end, then returns a snapshot of everything the server holds, including
     * runs stored earlier by seeding or other suites.
     */
    static JsonObject runSuite(String suite) {
        TestNG testng = new TestNG();
        testng.setOutputDirectory("target/suite-output");
        testng.setTestSuites(List.of("src/test/resources/suites/" + suite));
        testng.run();
        return storage.dump();
    }

    @AfterClass(alwaysRun = true)
    public void stopStorage() {
        storage.stop();
    }

    @Test
    public void runTestsErrorsBugsRetriesAndAttachmentsAreStored() throws IOException {
        JsonObject dump = runSuite("storage.xml");
        JsonObject run = dump.getAsJsonArray("runs").get(0).getAsJsonObject();
        assertEquals(run.get("status").getAsString(), "FINISHED");
        assertEquals(run.get("projectName").getAsString(), "demo");
        assertEquals(run.get("testsCount").getAsInt(), 6);
        assertTrue(run.getAsJsonObject("meters").has("PEF.GET_BROWSER"));

        Map<String, List<JsonObject>> tests = new HashMap<>();
        // Groups invocations by test name in the order they arrived, so a retried test maps to a
        // list such as [FAILED, PASSED].
        dump.getAsJsonArray("tests").forEach(t -> tests.computeIfAbsent(t.getAsJsonObject().get("name").getAsString(), n -> new ArrayList<>())
                .add(t.getAsJsonObject()));
        assertEquals(statuses(tests.get("ReportedScenario.passes")), List.of("PASSED"));
        assertEquals(tests.get("ReportedScenario.passes").get(0).get("runId").getAsString(), run.get("id").getAsString());
        assertEquals(statuses(tests.get("ReportedScenario.skipped")), List.of("SKIPPED"));
        // flaky fails on its first call, when its counter becomes 1, and passes on the second,
        // when the counter is 2.
        assertEquals(statuses(tests.get("ReportedScenario.flaky")), List.of("FAILED", "PASSED"));
        assertEquals(statuses(tests.get("ReportedScenario.fails")), List.of("FAILED", "FAILED"));
        JsonObject error = tests.get("ReportedScenario.fails").get(0).getAsJsonArray("errors").get(0).getAsJsonObject();
        assertEquals(error.get("message").getAsString(), "plain failure");

        JsonObject knownBug = tests.get("ReportedScenario.knownBug").get(0);
        // knownBug is expected once, with reason PROD and BUG-7 on its first error, even though it
        // fails just as fails does.
        assertEquals(tests.get("ReportedScenario.knownBug").size(), 1);
        assertEquals(knownBug.get("failureReason").getAsString(), "PROD");
        assertEquals(knownBug.getAsJsonArray("errors").get(0).getAsJsonObject().getAsJsonObject("bugs").get("BUG-7").getAsString(), "Total is wrong");

        Map<String, JsonObject> attachments = new HashMap<>();
        // Each key is the invocation id plus the attachment type, for example "<id>SCREENSHOT". A
        // later attachment with the same key replaces an earlier one.
        dump.getAsJsonArray("attachments").forEach(a -> attachments.put(a.getAsJsonObject().get("testInvocationId").getAsString()
                + a.getAsJsonObject().get("attachmentType").getAsString(), a.getAsJsonObject()));
        String passedId = tests.get("ReportedScenario.passes").get(0).get("id").getAsString();
        // storedFile is where the server wrote the content, unpacked if it arrived gzipped, so it
        // can be read as plain text.
        String log = FileUtils.readFileToString(new File(attachments.get(passedId + "TEST_LOG").get("storedFile").getAsString()), StandardCharsets.UTF_8);
        assertTrue(log.contains("passing test runs"), log);
        String failedId = tests.get("ReportedScenario.browserFailure").get(0).get("id").getAsString();
        assertTrue(attachments.get(failedId + "SCREENSHOT").get("uri").getAsString().endsWith("browserFailure.png"));
        assertFalse(attachments.containsKey(passedId + "SCREENSHOT"));
    }

    private static List<String> statuses(List<JsonObject> invocations) {
        return invocations.stream().map(t -> t.get("status").getAsString()).collect(Collectors.toList());
    }
}
