/*
 * Checks four behaviours. WaitMeters timings and the ReportingContext test id are kept per thread,
 * while meter totals and the run id are seen across threads. CustomLogger's per-test log gets only
 * lines from its own thread while a test name is set. TestNameExtractor builds short and full
 * names of a data-driven TestNG test.
 */
package com.belvodex.istf.metrics;

import com.belvodex.istf.utils.logging.CustomLogger;
import com.belvodex.istf.utils.meters.Measurement;
import com.belvodex.istf.utils.meters.WaitMeters;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.io.FileUtils;
import org.slf4j.LoggerFactory;
import org.testng.ITestResult;
import org.testng.annotations.Test;

import static org.testng.Assert.*;

public class MetersAndContextTest {

    /**
     * Starts a test with the given id on the calling thread, clears its meter totals and times one
     * sleep under the given meter. It then activates and captures an unregistered name, and
     * returns this thread's total over names matching "meter.*".
     */
    private static Measurement measure(String name, long sleep, UUID testId) throws InterruptedException {
        ReportingContext.get().methodStarted(null, testId);
        WaitMeters.resetThreadTotals();
        WaitMeters.activate(name);
        Thread.sleep(sleep);
        WaitMeters.capture(name);
        // A name never registered; getAllTotals below must list only meter.a and meter.b.
        WaitMeters.activate("never.registered");
        WaitMeters.capture("never.registered");
        assertEquals(ReportingContext.get().getTestId(), testId);
        return WaitMeters.getThreadTotal("meter.*");
    }

    @Test
    public void metersAndTestIdsArePerThreadAndTotalsPerRun() throws Exception {
        WaitMeters.register("meter.a");
        WaitMeters.register("meter.b");
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        // The other thread sleeps 300 ms on meter.b while this one sleeps 50 ms on meter.a.
        CompletableFuture<Measurement> other = CompletableFuture.supplyAsync(() -> {
            try {
                return measure("meter.b", 300, second);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        Measurement mine = measure("meter.a", 50, first);
        Measurement theirs = other.get();

        assertEquals(mine.getCount().longValue(), 1L);
        // Count 1 and a total under 300 ms show that the other thread's meter.b sleep is not in
        // this thread's total.
        assertTrue(mine.getMillis() >= 50 && mine.getMillis() < 300, mine.toString());
        assertTrue(theirs.getMillis() >= 300, theirs.toString());
        // Still the first id after the other thread set its own, so test ids are per thread.
        assertEquals(ReportingContext.get().getTestId(), first);

        // Totals cover both threads and are keyed by meter name only.
        Map<String, Measurement> totals = WaitMeters.getAllTotals();
        assertEquals(totals.keySet(), Map.of("meter.a", 0, "meter.b", 0).keySet());
        // Clearing the returned map must leave the stored totals in place.
        totals.clear();
        assertFalse(WaitMeters.getAllTotals().isEmpty());
        // A meter never timed on this thread reports 0 millis.
        assertEquals(WaitMeters.getThreadTotal("PEF.GET_BROWSER").getMillis().longValue(), 0L);

        // Finishing the method clears this thread's test id.
        ReportingContext.get().methodFinished(null);
        assertNull(ReportingContext.get().getTestId());
        UUID run = UUID.randomUUID();
        ReportingContext.get().resetRunId(run);
        // The run id set here is seen from another pool thread, unlike the test id.
        assertEquals(CompletableFuture.supplyAsync(() -> ReportingContext.get().getRunId()).get(), run);
    }

    @Test
    public void testLogHoldsTheLinesOfItsTestOnly() throws Exception {
        // A unique name so each run gets a log file of its own.
        CustomLogger.setTestMethodName("MetersAndContextTest.log_" + UUID.randomUUID());
        String path = CustomLogger.getCurrentLogFilePath();
        LoggerFactory.getLogger(getClass()).info("inside the test");
        // Logged from another thread while the name is set; it must not reach the file.
        CompletableFuture.runAsync(() -> LoggerFactory.getLogger(getClass()).info("other thread")).get();
        // A null name ends the per-test log, so getCurrentLogFilePath then returns null and later
        // lines go elsewhere.
        CustomLogger.setTestMethodName(null);
        LoggerFactory.getLogger(getClass()).info("after the test");

        assertNull(CustomLogger.getCurrentLogFilePath());
        String log = FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
        assertTrue(log.contains("inside the test"), log);
        assertFalse(log.contains("other thread"), log);
        assertFalse(log.contains("after the test"), log);
    }

    /**
     * Run by the nested TestNG below with one data row ("a", 1).
     */
    public static class Named {
        @org.testng.annotations.DataProvider
        public Object[][] rows() {
            return new Object[][] {{"a", 1}};
        }

        @Test(dataProvider = "rows")
        public void withRow(String s, int i) {
        }
    }

    @Test
    public void testNamesCarryClassMethodAndParameters() {
        java.util.List<String> names = new java.util.ArrayList<>();
        // false turns off TestNG's default listeners, so the nested run adds no reports.
        org.testng.TestNG testng = new org.testng.TestNG(false);
        testng.setTestClasses(new Class<?>[] {Named.class});
        testng.addListener(new org.testng.ITestListener() {
            @Override
            public void onTestSuccess(ITestResult result) {
                names.add(TestNameExtractor.getTestName(result) + " " + TestNameExtractor.getFullTestName(result));
            }
        });
        testng.run();
        // The short name is Class.method; the full name adds the parameters in parentheses.
        assertEquals(names, java.util.List.of("Named.withRow Named.withRow(a, 1)"));
    }
}
