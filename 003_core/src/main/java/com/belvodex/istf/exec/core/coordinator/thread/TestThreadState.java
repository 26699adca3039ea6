/*
 * Lists the states a test thread moves through, each carrying its lower-cased name as a log
 * description, e.g. BLOCKED_BY_TIMESHIFT logs as "blocked_by_timeshift".
 */
package com.belvodex.istf.exec.core.coordinator.thread;

/**
 * TestThread states (testThreadState)
 */
public enum TestThreadState {
    TEST_ACTIVITY,
    BLOCKED_BY_NEXT_PHASE,
    BLOCKED_BY_TIMESHIFT,
    BLOCKED_BY_JOB_WAITING,
    BLOCKED_BY_JOB_REQUESTING,
    BLOCKED_BY_JOB_EXECUTION,
    BLOCKED_BY_THREAD_LIMITER,
    JOB_ACTIVITY,
    FINISHED,
    INTERRUPTED
    ;

    private final String description;


    TestThreadState() {
        this.description = name().toLowerCase();
    }


    public String getDescription() {
        return description;
    }
}
