/*
 * Gives the thread limiter narrow access to the lock coordinator through one LockHandler over the
 * THREAD_LIMITER group, keyed by thread id. Through it the limiter registers per-thread locks,
 * blocks a thread and wakes it. Blocking goes back through ThreadCoordinator.lockThread, which
 * marks the thread BLOCKED_BY_THREAD_LIMITER while it waits and TEST_ACTIVITY afterwards.
 */
package com.belvodex.istf.exec.core.coordinator.thread;

import com.belvodex.istf.exec.commons.ExternalSupport;
import com.belvodex.istf.exec.core.coordinator.lock.LockCoordinator;
import com.belvodex.istf.exec.core.coordinator.lock.LockGroupType;
import com.belvodex.istf.exec.core.coordinator.lock.LockHandler;
import com.belvodex.istf.exec.core.report.WaitMeter;

public final class ThreadCoordinatorExternalSupport implements ExternalSupport {
    private final ThreadCoordinator threadCoordinator;

    private final LockHandler<Long> threadLimiterLockHandler;


    protected ThreadCoordinatorExternalSupport(ThreadCoordinator threadCoordinator, LockCoordinator lockCoordinator) {
        this.threadCoordinator = threadCoordinator;

        this.threadLimiterLockHandler = new LockHandler<>(lockCoordinator, LockGroupType.THREAD_LIMITER);
    }


    public void registerThreadLimiterLockGroup() {
        threadLimiterLockHandler.registerLockGroup();
    }

    public void registerThreadLimiterThreadLock(Long lockKey) {
        threadLimiterLockHandler.registerLock(lockKey);
    }

    public void unregisterThreadLimiterThreadLock(Long lockKey) {
        threadLimiterLockHandler.unregisterLock(lockKey);
    }

    public void lockThreadLimiterThread(Long lockKey) {
        // All three limiter flags are false, so blocking inside the limiter never calls
        // releaseThread or acquireThread again, and no extra log arguments are passed.
        threadCoordinator.lockThread(threadLimiterLockHandler, lockKey,
                TestThreadState.BLOCKED_BY_THREAD_LIMITER, TestThreadState.TEST_ACTIVITY,
                false, false, false, WaitMeter.THREAD_LIMITER, null);
    }

    public void awakeThreadLimiterThread(Long lockKey) {
        threadCoordinator.awakeThread(threadLimiterLockHandler, lockKey, true);
    }
}
