/*
 * Gathers the collaborators that job contexts need: the thread coordinator, the test coordinator,
 * the timeshift controller and two lock handlers. The handlers cover the JOB_REQUEST and
 * JOB_EXECUTION lock groups and are keyed by Long. Lock keys are registered and unregistered in
 * both groups together. Lock and awake calls go through the thread coordinator with the handler
 * for the matching group.
 */
package com.belvodex.istf.exec.core.coordinator.job;

import com.belvodex.istf.exec.commons.ExternalSupport;
import com.belvodex.istf.exec.commons.job.Job;
import com.belvodex.istf.exec.commons.timeshift.TimeshiftController;
import com.belvodex.istf.exec.core.coordinator.lock.LockCoordinator;
import com.belvodex.istf.exec.core.coordinator.lock.LockGroupType;
import com.belvodex.istf.exec.core.coordinator.lock.LockHandler;
import com.belvodex.istf.exec.core.coordinator.test.TestCoordinator;
import com.belvodex.istf.exec.core.coordinator.thread.TestThreadState;
import com.belvodex.istf.exec.core.coordinator.thread.ThreadCoordinator;
import com.belvodex.istf.exec.core.report.WaitMeter;

import java.util.Set;

/**
 * The constructor is protected, so only this package or subclasses create it; JobCoordinator
 * creates one per instance.
 */
public final class JobCoordinatorExternalSupport implements ExternalSupport {

    private final ThreadCoordinator threadCoordinator;
    private final TestCoordinator testCoordinator;
    private final TimeshiftController timeshiftController;

    /**
     * Both handlers use the same lock coordinator but belong to different groups, so one key can
     * be locked for request and for execution separately.
     */
    private final LockHandler<Long> jobRequestLockHandler;
    private final LockHandler<Long> jobExecutionLockHandler;

    protected JobCoordinatorExternalSupport(LockCoordinator lockCoordinator, ThreadCoordinator threadCoordinator,
                                            TestCoordinator testCoordinator, TimeshiftController timeshiftController) {
        this.threadCoordinator = threadCoordinator;
        this.testCoordinator = testCoordinator;
        this.timeshiftController = timeshiftController;

        this.jobRequestLockHandler = new LockHandler<>(lockCoordinator, LockGroupType.JOB_REQUEST);
        this.jobExecutionLockHandler = new LockHandler<>(lockCoordinator, LockGroupType.JOB_EXECUTION);
    }

    /**
     * Does nothing when no timeshift controller was supplied.
     */
    public void requestJob(Job job) {
        if (timeshiftController == null) {
            return;
        }
        timeshiftController.requestJob(job);
    }

    /**
     * Returns 0 without a test coordinator, so the waiting check then receives a registered count
     * of 0.
     */
    public int getRegisteredTests() {
        if (testCoordinator == null) {
            return 0;
        }
        return testCoordinator.getRegisteredTestsCount();
    }

    /**
     * The thread coordinator is used without a null check here and in the methods below, so it
     * must be supplied.
     */
    public void setTestThreadState(Long currentThreadId, TestThreadState testThreadState) {
        threadCoordinator.setTestThreadState(currentThreadId, testThreadState);
    }

    public boolean isAllTestThreadsAreWaiting(long currentThreadId, int registeredTestThreads) {
        return threadCoordinator.isAllTestThreadsWaiting(currentThreadId, registeredTestThreads);
    }

    public Set<Long> getJobWaitingThreadIds() {
        return threadCoordinator.getJobWaitingThreadIds();
    }

    public void interruptTestThread(Long threadId) {
        threadCoordinator.interruptTestThread(threadId);
    }

    public void registerLockGroups() {
        jobRequestLockHandler.registerLockGroup();
        jobExecutionLockHandler.registerLockGroup();
    }

    /**
     * The same key goes into both groups; unregisterJobLocks removes it from both in the same
     * order.
     */
    public void registerJobLocks(Long lockKey) {
        jobRequestLockHandler.registerLock(lockKey);
        jobExecutionLockHandler.registerLock(lockKey);
    }

    public void unregisterJobLocks(Long lockKey) {
        jobRequestLockHandler.unregisterLock(lockKey);
        jobExecutionLockHandler.unregisterLock(lockKey);
    }

    public void acquireThreadLimiterThread() {
        threadCoordinator.getThreadLimiter().acquireThread(true);
    }

    public void lockThreadForJobRequest(Long lockKey, TestThreadState lockThreadState, boolean hasReleaseThreadLimiter,
                                        boolean hasAcquireThreadLimiter, ClientJob clientJob) {
        // Context appended to the lock log lines, prefixed with ", ".
        String logArgs = String.format(", %s", clientJob);
        // Unlike the execution variant, this passes the caller's thread state, TEST_ACTIVITY, both
        // thread-limiter flags, true and the EXECUTE_JOB wait meter. The execution variant passes
        // null or false for each of these.
        threadCoordinator.lockThread(jobRequestLockHandler, lockKey, lockThreadState,
                TestThreadState.TEST_ACTIVITY, hasReleaseThreadLimiter, hasAcquireThreadLimiter,
                true, WaitMeter.EXECUTE_JOB, logArgs);
    }

    public void awakeThreadForJobRequest(Long lockKey) {
        // Wakes the thread locked under this key in the request group, passing false.
        threadCoordinator.awakeThread(jobRequestLockHandler, lockKey, false);
    }

    public void lockThreadForJobExecution(Long lockKey, ClientJob clientJob) {
        String logArgs = String.format(", %s", clientJob);
        threadCoordinator.lockThread(jobExecutionLockHandler, lockKey,
                null, null, false, false,
                false, null, logArgs);
    }

    /**
     * Counterpart of lockThreadForJobExecution, waking the thread locked under this key in the
     * execution group.
     */
    public void awakeThreadForJobExecution(Long lockKey) {
        threadCoordinator.awakeThread(jobExecutionLockHandler, lockKey, false);
    }
}
