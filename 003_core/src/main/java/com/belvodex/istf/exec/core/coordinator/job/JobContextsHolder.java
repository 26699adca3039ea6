/*
 * Keeps one JobContext per JobKey in a TreeMap, so iteration follows JobKey order, and guards
 * every read and write with a single private monitor. Callers create or look up contexts by key,
 * test or pick contexts by timestamp, and finally drop all contexts of a timestamp. The selection
 * method filters contexts by timestamp, by their requested state and by the thread ids they may
 * serve, then keeps the highest-priority candidate. Removal unregisters each matching context's
 * locks before taking it out of the map.
 */
package com.belvodex.istf.exec.core.coordinator.job;

import com.belvodex.istf.exec.commons.job.JobKey;
import com.belvodex.istf.exec.commons.util.CollectionUtils;
import com.belvodex.istf.exec.core.Utils;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holding all necessary {@link JobContext}.
 */
public class JobContextsHolder {

    private static final Logger log = LoggerFactory.getLogger(JobContextsHolder.class);
    /**
     * Callbacks for the get-or-create helper; both ignore the key and only log the context at
     * debug level.
     */
    private static final BiConsumer<JobKey, JobContext> CONSUMER_IF_CONTEXT_IS_ADDED = (k, v) -> log.debug("JobContext is created ({})", v);
    private static final BiConsumer<JobKey, JobContext> CONSUMER_IF_CONTEXT_IS_NOT_ADDED = (k, v) -> log.debug("JobContext: {}", v);

    /**
     * Contexts lock.
     */
    private final Object jobContextsLock = new Object();

    /**
     * All existing contexts.
     */
    private final Map<JobKey, JobContext> jobContexts = new TreeMap<>();

    /**
     * The whole lookup-and-insert runs while jobContextsLock is held, so no other method of this
     * holder sees the map mid-update; the supplier, when the helper calls it, also runs inside the
     * lock.
     */
    public JobContext getOrCreateJobContext(JobKey jobKey, Supplier<JobContext> jobContextSupplier) {
        synchronized (jobContextsLock) {
            return CollectionUtils.getOrCreateIfValueIsAbsent(jobContexts, jobKey, jobContextSupplier,
                    CONSUMER_IF_CONTEXT_IS_ADDED, CONSUMER_IF_CONTEXT_IS_NOT_ADDED);
        }
    }

    public boolean doesJobContextExist(JobKey jobKey) {
        synchronized (jobContextsLock) {
            return jobContexts.containsKey(jobKey);
        }
    }

    /**
     * Returns null when no context is stored under the key, as Map.get does.
     */
    public JobContext getJobContext(JobKey jobKey) {
        synchronized (jobContextsLock) {
            return jobContexts.get(jobKey);
        }
    }

    /**
     * Logs nothing at all for an empty map; otherwise it logs a header with the count and one line
     * per context, each tagged with the caller's thread id.
     */
    public void logJobContexts() {
        synchronized (jobContextsLock) {
            if (jobContexts.isEmpty()) {
                return;
            }
            long threadId = Utils.getCurrentThreadId();
            log.debug("all jobContexts (jobContexts={}, threadId={}):", jobContexts.size(), threadId);
            jobContexts.values().forEach(jc -> log.debug(" - {} (threadId={})", jc, threadId));
        }
    }

    /**
     * True when at least one stored context matches the timestamp; the empty check only skips
     * building the stream.
     */
    public boolean doJobContextsExist(LocalDateTime timestamp) {
        synchronized (jobContextsLock) {
            if (jobContexts.isEmpty()) {
                return false;
            }

            Predicate<JobContext> predicate = (jc) -> jc.isEqualToTimestamp(timestamp);
            return jobContexts.values().stream().anyMatch(predicate);
        }
    }

    /**
     * Returns the best unrequested context for the timestamp together with the client job it would
     * serve, or null when none qualifies. threadIds may be null; it is passed unchanged to each
     * context's getClientJobForRequesting.
     */
    public JobContextResult getJobContextForRequesting(LocalDateTime timestamp, Set<Long> threadIds) {
        synchronized (jobContextsLock) {
            JobContext selectedJobContext = null;
            ClientJob selectedClientJob = null;

            // Contexts are visited in key order, so a later context replaces the current pick only
            // when hasFirstPriority says so; otherwise the earlier one stays.
            for (JobContext jc : jobContexts.values()) {
                if (!jc.isEqualToTimestamp(timestamp)) {
                    continue;
                }

                if (jc.isJobContextRequested()) {
                    continue;
                }

                ClientJob clientJob = jc.getClientJobForRequesting(threadIds);
                if (clientJob == null) {
                    continue;
                }

                // Example: with A already requested, and B and C both offering a client job, A is
                // skipped, B is taken as first candidate, and C replaces B only if
                // hasFirstPriority(C's job, B's job, C's active thread id, C's priority flag) is
                // true.
                if (selectedJobContext == null || ClientJobsHolder.hasFirstPriority(clientJob,
                        selectedClientJob, jc.getActiveThreadId(), jc.isJobEnablePriorities())) {
                    selectedJobContext = jc;
                    selectedClientJob = clientJob;
                }
            }

            if (selectedJobContext == null) {
                return null;
            }

            return new JobContextResult(selectedJobContext, selectedClientJob);
        }
    }

    /**
     * The thread id and predicates are built outside the lock so the locked section only touches
     * the map.
     */
    public void removeJobContexts(LocalDateTime timestamp) {
        long threadId = Utils.getCurrentThreadId();
        Predicate<JobContext> predicate = (jc) -> jc.isEqualToTimestamp(timestamp);
        Consumer<JobContext> unregisterConsumer = (jc) -> jc.unregisterAllLocks();

        synchronized (jobContextsLock) {
            int oldSize = jobContexts.size();
            // Locks are unregistered first, while the contexts are still reachable through the
            // map; once removeIf has run they can no longer be found here.
            jobContexts.values().stream().filter(predicate).forEach(unregisterConsumer);
            jobContexts.values().removeIf(predicate);

            int newSize = jobContexts.size();
            // Example: 5 contexts, 3 with this timestamp, gives "removed: 3 of 5" and then "all
            // jobContexts: 2".
            if (newSize != oldSize) {
                int removedCount = oldSize - newSize;
                log.debug("jobContexts are removed: {} of {} (threadId={}, timestamp='{}')",
                        removedCount, oldSize, threadId, timestamp);
            }
            if (oldSize != 0) {
                log.debug("all jobContexts: {} (threadId={})", newSize, threadId);
            }

            // Warns whenever anything is left after removal, including contexts that belong to
            // other timestamps.
            if (!jobContexts.isEmpty()) {
                log.warn("jobContexts were not removed ({}, threadId={}):", newSize, threadId);
                jobContexts.values().forEach(jc -> log.warn(" - threadId={}, {}", threadId, jc));
            }
        }
    }

    public int getJobContextsSize() {
        synchronized (jobContextsLock) {
            return jobContexts.size();
        }
    }
}
