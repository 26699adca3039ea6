/*
 * Static helpers find lock groups whose acquired locks have stayed unchanged longer than a
 * timeout, log them, and interrupt either their acquired lock contexts or the test threads
 * involved. Detection relies on LockGroupState.checkLastUpdatedTime, so a group with no acquired
 * locks never counts as timed out. The logging helpers print each group's state statistics.
 * Optionally, they also print every context and the stack of the thread holding it.
 */
package com.belvodex.istf.exec.core.coordinator.lock;

import com.belvodex.istf.exec.commons.time.DurationTemporalAmount;
import com.belvodex.istf.exec.core.Utils;
import com.belvodex.istf.exec.core.coordinator.thread.TestThread;

import java.time.temporal.TemporalAmount;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LockTimeoutSupport {

    private static final Logger log = LoggerFactory.getLogger(LockTimeoutSupport.class);

    /**
     * One instance is shared by every interrupt; its stack trace is captured once at class
     * initialization, not at the interrupt.
     */
    private static final Exception INTERRUPT_EXCEPTION = new RuntimeException("The timeout for the release of the lock is exceeded");

    /**
     * Stops at the first timed-out group; an empty collection gives false.
     */
    public static boolean checkTimeout(Collection<LockGroup<?>> lockGroups, long currentTime, long timeout) {
        Predicate<LockGroup<?>> predicate = group -> !group.getLockGroupState().checkLastUpdatedTime(currentTime, timeout);
        return lockGroups.stream().anyMatch(predicate);
    }

    /**
     * Applies the same test as checkTimeout but collects every matching group instead of stopping
     * early.
     */
    public static Collection<LockGroup<?>> getLockGroupsByTimeout(Collection<LockGroup<?>> lockGroups, long currentTime, long timeout) {
        Predicate<LockGroup<?>> predicate = group -> !group.getLockGroupState().checkLastUpdatedTime(currentTime, timeout);
        return lockGroups.stream().filter(predicate).collect(Collectors.toList());
    }

    public static void logLockGroupTimeout(LockGroup<?> lockGroup, long currentTime, long timeout) {
        // For a group returned by getLockGroupsByTimeout this time is nonzero; for a group without
        // acquired locks it is zero and diff equals currentTime.
        long lastTime = lockGroup.getLockGroupState().getLastUpdatedTime();

        long diff = currentTime - lastTime;

        TemporalAmount actualDiffDuration = new DurationTemporalAmount(diff);
        TemporalAmount timeoutDuration = new DurationTemporalAmount(timeout);

        log.warn(String.format("--- LOCK TIMEOUT (threadId=%d, actualDiffTime: %s (%,d), expectedTimeout: %s (%,d), hangingGroup: %s)",
                Utils.getCurrentThreadId(), actualDiffDuration, diff, timeoutDuration, timeout, lockGroup));
    }

    public static void logLockGroup(LockGroup<?> lockGroup, boolean showLockContexts, boolean showStackTrace) {
        log.debug(" - {} [{}]", lockGroup, lockGroup.getLockGroupState().getStateStatistics());

        if (showLockContexts) {
            lockGroup.getAllLockContexts(true).forEach(lock -> logLockContext(lock, showStackTrace));
        }
    }

    private static void logLockContext(LockContext<?> lockContext, boolean showStackTrace) {
        log.debug(" - - {}", lockContext);

        // A stack trace is printed only for an acquired context whose holding thread is known, and
        // it is a snapshot taken while logging.
        if (showStackTrace && lockContext.isAcquiredLock() && lockContext.getAcquiredThread().isPresent()) {
            Thread thread = lockContext.getAcquiredThread().get();
            log.debug(" - - - threadId={}, threadName: '{}', threadState={}", thread.getId(), thread.getName(), thread.getState());
            Arrays.stream(thread.getStackTrace()).forEach(elem -> log.debug(" - - -    {}", elem));
        }
    }

    /**
     * Every group is logged first without contexts, and only then are acquired contexts
     * interrupted with the shared exception.
     */
    public static void interruptAcquiredLocks(Collection<LockGroup<?>> lockGroups) {
        log.warn("Interrupt LockContexts for LockGroups (lockGroups={}):", lockGroups.size());
        lockGroups.forEach(group -> logLockGroup(group, false, false));
        lockGroups.forEach(lockGroup -> lockGroup.interruptAcquiredLockContexts(INTERRUPT_EXCEPTION));
    }

    public static void interruptThreads(LockCoordinatorExternalSupport externalSupport, Collection<TestThread> testThreads) {
        log.warn("Interrupt TestThreads (testThreads={}):", testThreads.size());
        testThreads.forEach(testThread -> log.debug(" - {}", testThread));
        // The interrupt is requested through externalSupport by thread id, after all threads have
        // been logged.
        testThreads.forEach(testThread -> externalSupport.interruptTestThread(testThread.getThread().getId()));
    }
}
