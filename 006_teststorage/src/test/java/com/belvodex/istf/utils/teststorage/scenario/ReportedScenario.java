/*
 * Six tests, one for each outcome the storage test checks: a logged pass, a plain failure, a
 * failure for the bug list to match, a skip, a test that fails once and then passes, and a browser
 * failure that leaves a page open.
 */
package com.belvodex.istf.utils.teststorage.scenario;

import com.belvodex.istf.webdriver.BrowserController;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.LoggerFactory;
import org.testng.SkipException;
import org.testng.annotations.Test;

import static org.testng.Assert.*;

/**
 * Tests of every outcome, reported to the test storage.
 */
public class ReportedScenario {

    private static final AtomicInteger flakyRuns = new AtomicInteger();

    @Test(groups = {"first", "second"})
    public void passes() {
        LoggerFactory.getLogger(ReportedScenario.class).info("passing test runs");
    }

    @Test
    public void fails() {
        fail("plain failure");
    }

    @Test
    public void knownBug() {
        fail("total is wrong: expected 3");
    }

    @Test
    public void skipped() {
        throw new SkipException("not today");
    }

    @Test
    public void flaky() {
        // The counter is static and never reset, so only the first call in the JVM sees 1 and
        // fails; every later call passes.
        assertTrue(flakyRuns.incrementAndGet() > 1, "first attempt fails");
    }

    @Test
    public void browserFailure() {
        BrowserController.get().driver().get("data:text/html,<h1>Broken page</h1>");
        fail("page is broken");
    }
}
