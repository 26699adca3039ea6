/*
 * Gives test contexts a single facade over a MainCoordinator. It forwards key-value storage, phase
 * timing, job requests, thread limiting, current time and phase-start notification to the matching
 * sub-coordinator or listener. It holds nothing but the coordinator reference. Each call asks the
 * coordinator for its sub-coordinator anew rather than caching it. Any state the contexts share
 * therefore lives in the coordinator, and every context built with the same support sees the same
 * global values and phase clock.
 */
package com.belvodex.istf.exec.core.context;

import com.belvodex.istf.exec.commons.ExternalSupport;
import com.belvodex.istf.exec.core.TestContext;
import com.belvodex.istf.exec.core.TimedTestContext;
import com.belvodex.istf.exec.core.coordinator.KeyValueCoordinator;
import com.belvodex.istf.exec.core.coordinator.MainCoordinator;

import java.time.LocalDateTime;
import java.util.concurrent.Callable;

public final class TestContextExternalSupport implements ExternalSupport {
    private final MainCoordinator mainCoordinator;

    public TestContextExternalSupport(MainCoordinator mainCoordinator) {
        this.mainCoordinator = mainCoordinator;
    }

    /**
     * Calls a static method on KeyValueCoordinator, not the instance reached through
     * mainCoordinator. TestContextImpl uses it to build missing local values.
     */
    public <T> T createValue(TestContext.Key<T> key, Callable<T> valueMaker) {
        return KeyValueCoordinator.createValue(key, valueMaker);
    }

    /**
     * Returns the coordinator's lock object for the key. Every context asking with an equal key
     * gets the lock from the same coordinator, so synchronizing on it coordinates across contexts.
     */
    public Object getGlobalLock(TestContext.Key<?> key) {
        return mainCoordinator.getKeyValueCoordinator().getGlobalLock(key);
    }

    public <T> void setGlobalValue(TestContext.Key<T> key, T value) {
        mainCoordinator.getKeyValueCoordinator().setGlobalValue(key, value);
    }

    public <T> T getGlobalValue(TestContext.Key<T> key) {
        return mainCoordinator.getKeyValueCoordinator().getGlobalValue(key);
    }

    public <T> T getGlobalValue(TestContext.Key<T> key, Callable<T> valueMaker) {
        return mainCoordinator.getKeyValueCoordinator().getGlobalValue(key, valueMaker);
    }

    public <T, ST extends T> T getGlobalValue(TestContext.Key<T> key, Class<ST> valueClass) {
        return mainCoordinator.getKeyValueCoordinator().getGlobalValue(key, valueClass);
    }

    public <T> T removeGlobalValue(TestContext.Key<T> key) {
        return mainCoordinator.getKeyValueCoordinator().removeGlobalValue(key);
    }

    public LocalDateTime getGlobalStartTime() {
        return mainCoordinator.getPhaseCoordinator().getGlobalStartTime();
    }

    public LocalDateTime getPhaseStartTime() {
        return mainCoordinator.getPhaseCoordinator().getPhaseStartTime();
    }

    /**
     * The phase coordinator's number is cast to int, so it comes out unchanged only while it fits
     * the int range.
     */
    public int getGlobalPhaseNumber() {
        return (int) mainCoordinator.getPhaseCoordinator().getGlobalPhaseNumber();
    }

    public void nextPhase(TimedTestContext testContext, LocalDateTime nextPhaseTime) {
        mainCoordinator.getPhaseCoordinator().nextPhase(testContext, nextPhaseTime);
    }

    /**
     * TimedTestContextImpl calls this before and after each phase change and before each job
     * request.
     */
    public void verifyTimephaseException() {
        mainCoordinator.getPhaseCoordinator().verifyTimephaseException();
    }

    public void verifyTimeshiftControllerException() {
        mainCoordinator.getPhaseCoordinator().verifyTimeshiftControllerException();
    }

    /**
     * jobPriority may be null; the shorter executeJob overloads in TimedTestContextImpl pass null
     * here.
     */
    public boolean requestJob(String jobName, LocalDateTime jobTimestamp, Callable<Boolean> jobExecutor, boolean forceExecution, Integer jobPriority) {
        return mainCoordinator.getJobCoordinator().requestJob(jobName, jobTimestamp, jobExecutor, forceExecution, jobPriority);
    }

    public boolean moveThreadToWaitingQueue() {
        return mainCoordinator.getThreadCoordinator().getThreadLimiter().moveThreadToWaitingQueue();
    }

    public LocalDateTime getCurrentTime() {
        return mainCoordinator.getController().getCurrentTime();
    }

    /**
     * Called by a timed context after its phase change and local counter update, so listeners see
     * the new phase.
     */
    public void firePhaseStarted(TimedTestContext testContext) {
        mainCoordinator.listener().phaseStarted(testContext);
    }
}
