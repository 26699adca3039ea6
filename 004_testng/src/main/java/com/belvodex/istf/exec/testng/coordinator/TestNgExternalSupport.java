/*
 * Relays the TestNG runner's lifecycle and thread-control calls to a MainCoordinator. It looks up
 * the test, phase or thread coordinator on every call and keeps no state of its own beyond that
 * reference. Test events go to the test coordinator, the global start time comes from the phase
 * coordinator, and thread calls go to the thread coordinator's ThreadLimiter. Executors create a
 * PEF context through beforeTest, may request a thread, and later hand the context back to
 * afterTest before releasing and unregistering.
 */
package com.belvodex.istf.exec.testng.coordinator;

import com.belvodex.istf.exec.commons.ExternalSupport;
import com.belvodex.istf.exec.core.TimedTestContext;
import com.belvodex.istf.exec.core.context.TestOutcome;
import com.belvodex.istf.exec.core.coordinator.MainCoordinator;
import com.belvodex.istf.exec.core.coordinator.thread.ThreadLimiter;

import java.time.LocalDateTime;

/**
 * An external interface is needed to listen to events fired from internal PEF classes (core + commons).
 * This delegating class is used by TestNG runner (specific to the test engine) to implement these events and
 * send them internally.
 */
public final class TestNgExternalSupport implements ExternalSupport {

    /**
     * Main Coordinator: delegating events to its (Phase, Thread, Test) coordinators.
     */
    private final MainCoordinator mainCoordinator;

    /**
     * The class is final, so a protected constructor can only be called from within this package.
     */
    protected TestNgExternalSupport(MainCoordinator mainCoordinator) {
        this.mainCoordinator = mainCoordinator;
    }

    // Main Coordinator

    public void startMainCoordinator() {
        mainCoordinator.start();
    }

    public void stopMainCoordinator() {
        mainCoordinator.stop();
    }

    // Test Coordinator

    public void beforeAllTests(int testsCount) {
        mainCoordinator.getTestCoordinator().beforeAllTests(testsCount);
    }

    public void afterAllTests() {
        mainCoordinator.getTestCoordinator().afterAllTests();
    }

    /**
     * The returned context must be kept by the caller and passed back to afterTest.
     */
    public TimedTestContext beforeTest(String testContextName) {
        return mainCoordinator.getTestCoordinator().beforeTest(testContextName);
    }

    public void afterTest(TimedTestContext testContext, TestOutcome testOutcome, Throwable failure) {
        mainCoordinator.getTestCoordinator().afterTest(testContext, testOutcome, failure);
    }

    /**
     * The executors pass only the extra count here, for example 4 for a method invoked 5 times.
     * They never pass zero, because expandTestContexts returns early in that case.
     */
    public void expandTests(String testContextName, int testsCount) {
        mainCoordinator.getTestCoordinator().expandTests(testContextName, testsCount);
    }

    public LocalDateTime getGlobalStartTime() {
        return mainCoordinator.getPhaseCoordinator().getGlobalStartTime();
    }

    // Thread Coordinator

    public boolean isStandardMode() {
        return mainCoordinator.getThreadCoordinator().getThreadLimiter().isStandardMode();
    }

    public boolean isMethodMode() {
        return mainCoordinator.getThreadCoordinator().getThreadLimiter().isMethodMode();
    }

    public void acquireRequestedThread() {
        mainCoordinator.getThreadCoordinator().getThreadLimiter().acquireRequestedThread();
    }

    /**
     * The priority is used only to register a thread that is not yet registered; once the thread
     * is registered, later priorities are ignored until unregisterThread runs.
     */
    public void requestToAcquireThread(Integer threadPriority) {
        ThreadLimiter threadLimiter = mainCoordinator.getThreadCoordinator().getThreadLimiter();
        if (!threadLimiter.isRegisteredThread()) {
            // The current thread is registered on its first request.
            threadLimiter.registerThread(threadPriority);
        }
        threadLimiter.requestToAcquireThread(false);
    }

    /**
     * This registers the thread the same way as requestToAcquireThread but calls the limiter's
     * acquireThread instead of only requesting it.
     */
    public void acquireThread(Integer threadPriority) {
        ThreadLimiter threadLimiter = mainCoordinator.getThreadCoordinator().getThreadLimiter();
        if (!threadLimiter.isRegisteredThread()) {
            threadLimiter.registerThread(threadPriority);
        }
        threadLimiter.acquireThread(false);
    }

    public void releaseThread() {
        mainCoordinator.getThreadCoordinator().getThreadLimiter().releaseThread();
    }

    /**
     * finishTestContext calls this after releaseThread, so the thread's next request registers it
     * again with whatever priority it then supplies.
     */
    public void unregisterThread() {
        mainCoordinator.getThreadCoordinator().getThreadLimiter().unregisterThread();
    }

}
