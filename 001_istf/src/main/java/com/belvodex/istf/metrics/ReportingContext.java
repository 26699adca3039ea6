package com.belvodex.istf.metrics;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.testng.ITestResult;

/**
 * What the reports of a run share: the run id and its tags for the whole JVM, and the id of the test
 * that each thread is running.
 */
public final class ReportingContext {

    private static final ReportingContext INSTANCE = new ReportingContext();

    private volatile UUID runId = UUID.randomUUID();
    private final ThreadLocal<UUID> testId = new ThreadLocal<>();
    private final Map<String, String> tags = new ConcurrentHashMap<>();

    private ReportingContext() {
    }

    public static ReportingContext get() {
        return INSTANCE;
    }

    public UUID getRunId() {
        return runId;
    }

    public void resetRunId(UUID runId) {
        this.runId = runId;
    }

    /**
     * @return the id of the test running on this thread, null between tests
     */
    public UUID getTestId() {
        return testId.get();
    }

    public void methodStarted(ITestResult testResult, UUID testId) {
        this.testId.set(testId);
    }

    public void methodFinished(ITestResult testResult) {
        testId.remove();
    }

    /**
     * Sets the tag to the given value, e.g. the time phase the run is in.
     */
    public void addTag(String name, String value) {
        tags.put(name, value);
    }

    public Map<String, String> getTags() {
        return tags;
    }
}
