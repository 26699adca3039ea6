/*
 * Puts the test thread registry and a thread limiter behind one component and funnels every block
 * through lockThread. lockThread nests its steps: it sets the caller's blocking state, optionally
 * releases the limiter, activates a wait meter and blocks on the lock. It then undoes them in
 * reverse order in finally blocks: it captures the meter, optionally reacquires the limiter and
 * sets the release state. awakeThread is the other side, releasing the lock a blocked thread waits
 * on. start registers the limiter's lock group only when the limiter is enabled, and stop drops
 * all tracked threads.
 */
package com.belvodex.istf.exec.core.coordinator.thread;

import com.belvodex.istf.exec.commons.Component;
import com.belvodex.istf.exec.commons.time.DurationTemporalAmount;
import com.belvodex.istf.exec.core.TimedTestContext;
import com.belvodex.istf.exec.core.Utils;
import com.belvodex.istf.exec.core.config.CoreConfig;
import com.belvodex.istf.exec.core.coordinator.MainCoordinator;
import com.belvodex.istf.exec.core.coordinator.lock.LockCoordinator;
import com.belvodex.istf.exec.core.coordinator.lock.LockHandler;
import com.belvodex.istf.exec.core.report.WaitMeter;
import com.belvodex.istf.exec.core.report.WaitMetersSupport;

import java.time.temporal.TemporalAmount;
import java.util.Collection;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadCoordinator implements Component {
    private static final Logger log = LoggerFactory.getLogger(ThreadCoordinator.class);


    private final ThreadCoordinatorExternalSupport externalSupport;

    private final TestThreadsHolder testThreadsHolder;
    private final ThreadLimiter threadLimiter;


    public ThreadCoordinator(LockCoordinator lockCoordinator,
                             boolean limiterIsOn, boolean methodMode, int maxLimit, boolean priorityIsOn, int defaultPriority) {
        // The support object is built first because the ThreadLimiter constructor receives it.
        this.externalSupport = new ThreadCoordinatorExternalSupport(this, lockCoordinator);

        this.testThreadsHolder = new TestThreadsHolder();
        this.threadLimiter = new ThreadLimiter(externalSupport,
                limiterIsOn, methodMode, maxLimit, priorityIsOn, defaultPriority);
    }

    public ThreadCoordinator(MainCoordinator mainCoordinator) {
        // All limiter settings are read from the CoreConfig singleton, and the lock coordinator
        // comes from the main coordinator.
        this(
                mainCoordinator.getLockCoordinator(),
                CoreConfig.getInstance().isThreadLimiterIsOn(),
                CoreConfig.getInstance().isThreadLimiterMethodMode(),
                CoreConfig.getInstance().getThreadLimiterMax(),
                CoreConfig.getInstance().isThreadLimiterEnablePriorities(),
                CoreConfig.getInstance().getThreadLimiterDefaultPriority());
    }


    @Override
    public void start() {
        log.debug("ThreadCoordinator.start");

        // The THREAD_LIMITER lock group is registered only when the limiter is enabled.
        if (threadLimiter.isEnabled()) {
            externalSupport.registerThreadLimiterLockGroup();
        }
    }

    @Override
    public void stop() {
        log.debug("ThreadCoordinator.stop");

        // Remaining threads are moved into the finished count rather than discarded.
        testThreadsHolder.removeAllTestThreads();
    }


    // Services for 'TestThreadsHolder'

    public void registerTestThread(Thread thread, TimedTestContext testContext) {
        testThreadsHolder.registerTestThread(thread, testContext);
    }

    public void removeTestThread(Long threadId) {
        testThreadsHolder.removeTestThread(threadId);
    }

    public TestThreadState getTestThreadState(Long threadId) {
        return testThreadsHolder.getTestThreadState(threadId);
    }

    public void setTestThreadState(Long threadId, TestThreadState newState) {
        testThreadsHolder.setTestThreadState(threadId, newState);
    }

    public boolean isAllTestThreadsWaiting(long threadId, int registeredTestThreads) {
        return testThreadsHolder.isAllTestThreadsWaiting(threadId, registeredTestThreads);
    }

    public Set<Long> getJobWaitingThreadIds() {
        return testThreadsHolder.getJobWaitingThreadIds();
    }

    public Collection<TestThread> getAllTestThreads() {
        return testThreadsHolder.getAllTestThreads();
    }

    public void logAllTestThreads() {
        testThreadsHolder.logAllTestThreads();
    }

    /**
     * Interrupt TestThread
     */
    public void interruptTestThread(Long threadId) {
        testThreadsHolder.interruptTestThread(threadId);
        // The holder first marks the thread INTERRUPTED and interrupts it; only then is the
        // limiter given the same id.
        threadLimiter.interruptThread(threadId);
    }


    // Services for 'ThreadLimiter'

    public ThreadLimiter getThreadLimiter() {
        return threadLimiter;
    }


    /**
     * Blocks the calling thread on lockKey. A null lockThreadState or releaseThreadState skips
     * that state change. Because of the nested finally blocks, the release state, the limiter
     * reacquire and the meter capture all still run when acquireLock throws.
     */
    public <T> void lockThread(LockHandler<T> lockHandler, T lockKey, TestThreadState lockThreadState, TestThreadState releaseThreadState,
                               boolean hasReleaseThreadLimiter, boolean hasAcquireThreadLimiter, boolean useHighPriorityQueue,
                               WaitMeter waitMeter, String logArgs) {
        Long currentThreadId = Utils.getCurrentThreadId();

        if (lockThreadState != null) {
            // Setting the state before blocking lets isAllTestThreadsWaiting see this thread as
            // waiting while it sits in acquireLock, provided the state is one it counts.
            testThreadsHolder.setTestThreadState(currentThreadId, lockThreadState);
        }

        try {
            lockThreadWithThreadLimiter(lockHandler, lockKey, currentThreadId,
                    hasReleaseThreadLimiter, hasAcquireThreadLimiter, useHighPriorityQueue,
                    waitMeter, logArgs);
        } finally {
            if (releaseThreadState != null) {
                // If the thread was interrupted, the holder stores INTERRUPTED instead of
                // releaseThreadState.
                testThreadsHolder.setTestThreadState(currentThreadId, releaseThreadState);
            }
        }
    }

    private <T> void lockThreadWithThreadLimiter(LockHandler<T> lockHandler, T lockKey, Long currentThreadId,
                                                 boolean hasReleaseThreadLimiter, boolean hasAcquireThreadLimiter, boolean useHighPriorityQueue,
                                                 WaitMeter waitMeter, String logArgs) {
        // The release happens before the wait and the reacquire after it, in finally, so the pair
        // stays balanced even if the wait fails. useHighPriorityQueue affects only that reacquire.
        if (hasReleaseThreadLimiter) {
            threadLimiter.releaseThread();
        }

        try {
            lockThreadWithWaitMeters(lockHandler, lockKey, currentThreadId, waitMeter, logArgs);
        } finally {
            if (hasAcquireThreadLimiter) {
                threadLimiter.acquireThread(useHighPriorityQueue);
            }
        }
    }

    private <T> void lockThreadWithWaitMeters(LockHandler<T> lockHandler, T lockKey, Long currentThreadId, WaitMeter waitMeter, String logArgs) {
        if (waitMeter != null) {
            // The meter is activated before the wait and captured in finally, so failed waits are
            // measured too.
            WaitMetersSupport.activate(waitMeter);
        }

        try {
            performLockingThread(lockHandler, lockKey, currentThreadId, logArgs);
        } finally {
            if (waitMeter != null) {
                WaitMetersSupport.capture(waitMeter);
            }
        }
    }

    private <T> void performLockingThread(LockHandler<T> lockHandler, T lockKey, Long currentThreadId, String logArgs) {
        // Only the time around acquireLock is measured, e.g. system times 1000 and 1250 give a
        // waiting duration built from 250.
        long startTime = Utils.getCurrentSystemTime();

        if (logArgs == null) {
            // A null logArgs becomes empty so the log lines do not print "null".
            logArgs = "";
        }
        String lockHandlerName = lockHandler.getLockGroupDescription();

        log.debug("Thread ({}) is waiting... (threadId={}, lockKey={}{})",
                lockHandlerName, currentThreadId, lockKey, logArgs);

        // Allows external classes to lock Threads using 'LockHandlers'
        lockHandler.acquireLock(lockKey);

        long endTime = Utils.getCurrentSystemTime();
        TemporalAmount waitingTime = new DurationTemporalAmount(endTime - startTime);

        log.debug("Thread ({}) is resumed (threadId={}, lockKey={}, waiting: {}{})",
                lockHandlerName, currentThreadId, lockKey, waitingTime, logArgs);
    }

    public <T> void awakeThread(LockHandler<T> lockHandler, T lockKey, boolean keyIsThread) {
        long threadId = Utils.getCurrentThreadId();
        String lockHandlerName = lockHandler.getLockGroupDescription();
        // keyIsThread changes only the log label; releaseLock receives lockKey either way.
        String param = keyIsThread ? "awakenedThreadId" : "lockKey";

        log.debug("Thread ({}) is awakened (threadId={}, {}={})",
                lockHandlerName, threadId, param, lockKey);

        // Allows external classes to awake Threads using 'LockHandlers'
        lockHandler.releaseLock(lockKey);
    }
}
