/*
 * Enumerates the lock groups, each with the name used to register it and look it up in
 * LockCoordinator, plus the class of its lock keys; only TIMESHIFT uses Boolean keys.
 */
package com.belvodex.istf.exec.core.coordinator.lock;

public enum LockGroupType {

    THREAD_LIMITER("THREAD_LIMITER", Long.class),

    TEST_PHASE("TEST_PHASE", Long.class),

    TIMESHIFT("TIMESHIFT", Boolean.class),

    JOB_REQUEST("JOB_REQUEST", Long.class),

    JOB_EXECUTION("JOB_EXECUTION", Long.class);

    private final String lockGroupName;

    private final Class<?> lockKeyType;

    private final String description;

    LockGroupType(String lockGroupName, Class<?> lockKeyType) {
        this.lockGroupName = lockGroupName;
        this.lockKeyType = lockKeyType;
        // Derived from the name, so JOB_REQUEST describes itself as "job_request".
        this.description = lockGroupName.toLowerCase();
    }

    public String getLockGroupName() {
        return lockGroupName;
    }

    public Class<?> getLockKeyType() {
        return lockKeyType;
    }

    public String getDescription() {
        return description;
    }
}
