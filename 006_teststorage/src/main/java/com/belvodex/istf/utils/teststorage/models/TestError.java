/*
 * Records one error raised by a test invocation: its message, stack trace, multi-assertion flag,
 * ordering position and linked bugs. addBugs derives the failure reason from the linked bugs by
 * keeping the most severe one. That reason is transient, so default Java serialization drops it
 * while the bug map is kept.
 */
package com.belvodex.istf.utils.teststorage.models;

import com.belvodex.istf.utils.buglist.Bug;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.collections4.ComparatorUtils;

public class TestError extends AbstractEntity implements HasFailureReason {

    // Run causality
    private UUID testInvocationId;

    private String message;
    private String stackTrace;

    private boolean isMulti;

    private int order = 0;

    private Map<String, String> bugs = new HashMap<>();

    private transient FailureReason failureReason;

    public TestError() {
        super();
    }

    public UUID getTestInvocationId() {
        return testInvocationId;
    }

    public void setTestInvocationId(UUID id) {
        this.testInvocationId = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public boolean isMultiAssertion() {
        return isMulti;
    }

    public void setMultiAssertion(boolean isMultiAssertion) {
        this.isMulti = isMultiAssertion;
    }

    /**
     * Bugs are keyed by id, so a repeated id overwrites its summary. Reasons are merged with max
     * under FailureReason.comparator, starting from any value already set; e.g. from null, a bug
     * with AUTO and then one with ENV leaves AUTO, since null ranks below everything and ENV (0)
     * below AUTO (1). An unrecognised bug reason counts as PROD.
     */
    public void addBugs(Set<Bug> bugs) {
        for (Bug bug : bugs) {
            this.bugs.put(bug.getId(), bug.getSummary());
            FailureReason bugReason = FailureReason.fromString(bug.getFailureReason());
            failureReason = ComparatorUtils.max(failureReason, bugReason, FailureReason.comparator);
        }
    }

    public Map<String, String> getBugs() {
        return new HashMap<>(bugs);
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getOrder() {
        return order;
    }

    @Override
    public FailureReason getFailureReason() {
        return failureReason;
    }

    @Override
    public void setFailureReason(FailureReason failureReason) {
        this.failureReason = failureReason;
    }
}
