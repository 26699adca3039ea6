/*
 * Wraps one registered test thread together with its timed test context and a volatile state that
 * other threads can read without locking. Every state change goes through setTestThreadState,
 * which forces INTERRUPTED while the thread's interrupt flag is set and logs only real
 * transitions. The two waiting queries classify the current state for the holder's checks.
 */
package com.belvodex.istf.exec.core.coordinator.thread;

import com.belvodex.istf.exec.core.TimedTestContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestThread {
    private static final Logger log = LoggerFactory.getLogger(TestThread.class);

    private final Thread thread;
    private final TimedTestContext testContext;

    /**
     * Volatile so that getters and waiting checks running on other threads see the latest write;
     * it starts as TEST_ACTIVITY.
     */
    private volatile TestThreadState testThreadState;


    public TestThread(Thread thread, TimedTestContext testContext) {
        this.thread = thread;
        this.testContext = testContext;

        this.testThreadState = TestThreadState.TEST_ACTIVITY;
    }


    public Thread getThread() {
        return thread;
    }

    public TimedTestContext getTestContext() {
        return testContext;
    }

    public TestThreadState getTestThreadState() {
        return testThreadState;
    }

    public void setTestThreadState(TestThreadState newState) {
        TestThreadState oldState = this.testThreadState;
        // While the thread's interrupt flag is set, any requested state is stored as INTERRUPTED,
        // e.g. a request for TEST_ACTIVITY on an interrupted thread still leaves INTERRUPTED.
        if (thread.isInterrupted()) {
            newState = TestThreadState.INTERRUPTED;
        }
        if (newState != oldState) {
            this.testThreadState = newState;

            log.debug("Test thread state is updated (threadId={}, testThreadState: '{}' -> '{}')",
                    thread.getId(), oldState.getDescription(), newState.getDescription());
        }
    }

    /**
     * Blocked by the next phase or by job waiting counts as waiting, and so do finished and
     * interrupted. Other blocked states, such as BLOCKED_BY_TIMESHIFT or
     * BLOCKED_BY_THREAD_LIMITER, return false.
     */
    public boolean isTestWaiting() {
        return ((this.testThreadState == TestThreadState.BLOCKED_BY_NEXT_PHASE)
                || (this.testThreadState == TestThreadState.BLOCKED_BY_JOB_WAITING)
                || (this.testThreadState == TestThreadState.FINISHED)
                || (this.testThreadState == TestThreadState.INTERRUPTED));
    }

    public boolean isJobWaiting() {
        return (this.testThreadState == TestThreadState.BLOCKED_BY_JOB_WAITING);
    }

    @Override
    public String toString() {
        return "TestThread{"
                + "threadId=" + thread.getId()
                + ",threadName='" + thread.getName() + "'"
                + ",testThreadState=" + testThreadState.getDescription()
                + "," + testContext
                + '}';
    }
}
