/*
 * Records one test invocation within a run: its identity, parameters, suite location, timing,
 * status, failure classification, linked test case ids and groups, and the errors it raised. The
 * id comes from the constructor and is stamped onto each TestError passed to addErrors, which
 * links those errors back to this invocation. Errors are then exposed only as a copy. The
 * invocation number is transient, so it is kept in memory but skipped by default Java
 * serialization.
 */
package com.belvodex.istf.utils.teststorage.models;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public class Test extends AbstractEntity implements HasFailureReason {

    public static enum TestStatus {
        PASSED,
        FAILED,
        SKIPPED,
        UNSTABLE,
    }

    // Run causality
    private UUID runId;

    private String name;
    private String params;
    private String groupName;
    private String suitePath;

    private Timestamp started;
    private Timestamp finished;

    private TestStatus status;

    private List<String> testCaseId = new ArrayList<>();
    private String description;

    private String component;
    private String uiError;

    private FailureReason failureReason;

    private long effectiveDuration;

    private List<TestError> errors = new ArrayList<>();

    private Boolean isMerging;

    private List<String> testGroups = new ArrayList<>();

    private transient Integer invocation;

    /**
     * The caller supplies the id, and addErrors stamps this same value onto each error.
     */
    public Test(UUID id) {
        super(id);
    }

    public UUID getRunId() {
        return runId;
    }

    public void setRunId(UUID runId) {
        this.runId = runId;
    }

    public String getGroupName() {
        return this.groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParams() {
        return this.params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public TestStatus getStatus() {
        return status;
    }

    public void setStatus(TestStatus status) {
        this.status = status;
    }

    public List<String> getTestCaseId() {
        return testCaseId;
    }

    /**
     * Arrays.asList gives a fixed-size list backed by the given array, so adding to the list from
     * getTestCaseId after this call throws UnsupportedOperationException, unlike the initial
     * ArrayList. Calling with no arguments yields an empty list.
     */
    public void setTestCaseId(String... ids) {
        this.testCaseId = Arrays.asList(ids);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSuitePath() {
        return suitePath;
    }

    public void setSuitePath(String path) {
        this.suitePath = path;
    }

    public Timestamp getStarted() {
        return started;
    }

    public void setStarted(long started) {
        this.started = new Timestamp(started);
    }

    public Timestamp getFinished() {
        return finished;
    }

    public void setFinished(long finished) {
        this.finished = new Timestamp(finished);
    }

    public Integer getInvocation() {
        return invocation;
    }

    public void setInvocation(Integer invocation) {
        this.invocation = invocation;
    }

    /**
     * Boolean rather than boolean, so this returns null until it is set.
     */
    public Boolean getIsMerging() {
        return isMerging;
    }

    public void setIsMerging(Boolean isMerging) {
        this.isMerging = isMerging;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public String getUiError() {
        return uiError;
    }

    public void setUiError(String uiErrorDetected) {
        this.uiError = uiErrorDetected;
    }

    @Override
    public FailureReason getFailureReason() {
        return failureReason;
    }

    @Override
    public void setFailureReason(FailureReason failureReason) {
        this.failureReason = failureReason;
    }

    public void setEffectiveDuration(long effectiveDuration) {
        this.effectiveDuration = effectiveDuration;
    }

    public long getEffectiveDuration() {
        return effectiveDuration;
    }

    /**
     * Sets each error's invocation id to this test's id before storing it, so the passed objects
     * are changed in place. Order is kept and duplicates are not filtered.
     */
    public void addErrors(Collection<TestError> errors) {
        for (TestError error : errors) {
            error.setTestInvocationId(getId());
            this.errors.add(error);
        }
    }

    /**
     * Shallow copy: the list cannot be changed from outside, but the TestError objects are shared.
     */
    public List<TestError> getErrors() {
        return new ArrayList<TestError>(errors);
    }

    /**
     * Returns the live list, unlike getErrors, so a caller's changes affect this test.
     */
    public List<String> getTestGroups() {
        return testGroups;
    }

    public void setTestGroups(List<String> testGroups) {
        this.testGroups = testGroups;
    }

}
