/*
 * Tracks each live test thread by thread id and counts the threads that have left, guarding both
 * with one lock so that registration, removal, state changes and the all-waiting check see a
 * consistent picture. Threads enter through registerTestThread, change state through
 * setTestThreadState or interruptTestThread, and leave through removeTestThread or
 * removeAllTestThreads; each removal adds to the finished count. isAllTestThreadsWaiting weighs
 * the live map plus that count against an expected total, and getJobWaitingThreadIds picks out
 * threads blocked in job waiting.
 */
package com.belvodex.istf.exec.core.coordinator.thread;

import com.belvodex.istf.exec.commons.util.CollectionUtils;
import com.belvodex.istf.exec.core.TimedTestContext;
import com.belvodex.istf.exec.core.Utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestThreadsHolder {
    private static final Logger log = LoggerFactory.getLogger(TestThreadsHolder.class);


    /**
     * Reused to copy the live threads into a new list that is handed to callers.
     */
    private static final Collector<TestThread, ?, List<TestThread>> TO_TEST_THREAD_LIST_COLLECTOR =
            Collectors.toList();

    /**
     * Collects the Java thread ids of the streamed TestThreads into a new HashSet; it is marked
     * UNORDERED because a set has no order to keep.
     */
    private static final Collector<TestThread, ?, Set<Long>> TO_THREAD_ID_SET_COLLECTOR =
            Collector.of(
                    HashSet::new,
                    (resCollection, testThread) -> resCollection.add(testThread.getThread().getId()),
                    CollectionUtils.getCollectionCombiner(),
                    Collector.Characteristics.UNORDERED);


    /**
     * Single monitor for both testThreads and finishedTestThreads; every public method takes it,
     * so the map and the counter always change together.
     */
    private final Object testThreadsLock = new Object();

    // All non-finished TestThreads
    // [{key=threadId, value=TestThread}]
    private final Map<Long, TestThread> testThreads;

    // Number of finished TestThreads
    private int finishedTestThreads;


    public TestThreadsHolder() {
        // A TreeMap keeps entries sorted by thread id, so logging and the returned list follow
        // ascending id order.
        testThreads = new TreeMap<>();
    }


    public void registerTestThread(Thread thread, TimedTestContext testContext) {
        Long threadId = thread.getId();
        synchronized (testThreadsLock) {
            // A duplicate registration is ignored with a warning, leaving the existing TestThread
            // and its state untouched.
            if (testThreads.containsKey(threadId)) {
                log.warn("Test thread was registered earlier (threadId={})", threadId);
                return;
            }

            TestThread testThread = new TestThread(thread, testContext);
            testThreads.put(threadId, testThread);

            log.debug("Test thread is registered (testThreads={}, finishedTestThreads={}, threadId={}, threadName='{}', testContext: {})",
                    testThreads.size(), finishedTestThreads, threadId, thread.getName(), testContext);
        }
    }

    public void removeTestThread(Long threadId) {
        synchronized (testThreadsLock) {
            // An unknown id only logs a warning and leaves the finished count alone, so removing
            // the same id twice counts it once.
            if (!testThreads.containsKey(threadId)) {
                log.warn("Test thread does not exist (threadId={}, method='removeTestThread')", threadId);
                return;
            }

            TestThread testThread = testThreads.remove(threadId);
            // The thread moves from the live map to the finished count, so live plus finished
            // always equals the number of successful registrations, which isAllTestThreadsWaiting
            // depends on.
            finishedTestThreads++;

            log.debug("Test thread is removed (testThreads={}, finishedTestThreads={}, threadId={}, threadName='{}', testContext: {})",
                    testThreads.size(), finishedTestThreads, threadId, testThread.getThread().getName(), testThread.getTestContext());
        }
    }

    /**
     * Remove all TestThreads (for example, when Thread Coordinator is stopping)
     */
    public void removeAllTestThreads() {
        synchronized (testThreadsLock) {
            if (testThreads.isEmpty()) {
                return;
            }

            // The caller's thread id is used only to tag the log lines.
            long threadId = Utils.getCurrentThreadId();
            int removingTestThreads = testThreads.size();

            log.debug("Removing test threads (testThreads={}, threadId={}):", removingTestThreads, threadId);
            testThreads.values().forEach(testThread -> {
                log.debug("Test thread is removed ({}, threadId={})", testThread, threadId);
            });

            testThreads.clear();
            // Cleared threads are added to the finished count, keeping live plus finished equal to
            // the number registered.
            finishedTestThreads += removingTestThreads;
        }
    }

    public TestThreadState getTestThreadState(Long threadId) {
        synchronized (testThreadsLock) {
            if (!testThreads.containsKey(threadId)) {
                log.warn("Test thread does not exist (threadId={}, method='getTestThreadState')", threadId);
                // Returns null for an id that was never registered or has already been removed, so
                // callers must handle a missing state.
                return null;
            }

            TestThread testThread = testThreads.get(threadId);
            return testThread.getTestThreadState();
        }
    }

    public void setTestThreadState(Long threadId, TestThreadState newState) {
        synchronized (testThreadsLock) {
            if (!testThreads.containsKey(threadId)) {
                log.warn("Test thread does not exist (threadId={}, method='setTestThreadState')", threadId);
                return;
            }

            TestThread testThread = testThreads.get(threadId);
            // The TestThread may still store INTERRUPTED instead of newState if its thread's
            // interrupt flag is set.
            testThread.setTestThreadState(newState);
        }
    }

    public void interruptTestThread(Long threadId) {
        synchronized (testThreadsLock) {
            if (!testThreads.containsKey(threadId)) {
                log.warn("Test thread does not exist (threadId={}, method='interruptTestThread')", threadId);
                return;
            }

            TestThread testThread = testThreads.get(threadId);
            // The state is set before the interrupt, so once the thread wakes it already reads
            // INTERRUPTED. Its later state requests keep INTERRUPTED while its flag stays set.
            testThread.setTestThreadState(TestThreadState.INTERRUPTED);
            testThread.getThread().interrupt();
        }
    }

    public void logAllTestThreads() {
        synchronized (testThreadsLock) {
            if (testThreads.isEmpty()) {
                return;
            }

            long threadId = Utils.getCurrentThreadId();

            log.debug("All TestThreads (testThreads={}, threadId={}):", testThreads.size(), threadId);
            testThreads.values().forEach(testThread -> {
                log.debug(" - {} (threadId={})", testThread, threadId);
            });
        }
    }

    public Collection<TestThread> getAllTestThreads() {
        synchronized (testThreadsLock) {
            // Returns a new list copied under the lock, so callers can iterate it while threads
            // register or leave; the TestThread objects inside it are shared, not copied.
            return testThreads.values().stream().collect(TO_TEST_THREAD_LIST_COLLECTOR);
        }
    }

    /**
     * Returns 'true' if all actual TestThreads are waiting
     */
    public boolean isAllTestThreadsWaiting(long threadId, int registeredTestThreads) {
        // With a positive expected count, live plus finished must reach it exactly before waiting
        // is judged. For example, with 3 expected, 1 live plus 1 finished gives 2 and returns
        // false, while a sum of 4 throws. With zero or less, only the live threads are checked.
        synchronized (testThreadsLock) {
            log.trace("TestThreadsHolder.isAllTestThreadsWaiting BEG (registeredThreads={}, testThreads={}, finishedThreads={}, threadId={}):",
                    registeredTestThreads, testThreads.size(), finishedTestThreads, threadId);

            if (registeredTestThreads > 0) {
                int actualThreads = testThreads.size() + finishedTestThreads;
                if (actualThreads > registeredTestThreads) {
                    throw new RuntimeException(String.format("Number of actualThreads is more than number of registeredThreads (registeredThreads=%d, actualThreads=%d, testThreads=%d, finishedThreads=%d, threadId=%d)",
                            registeredTestThreads, actualThreads, testThreads.size(), finishedTestThreads, threadId));
                }

                if (actualThreads < registeredTestThreads) {
                    log.trace("TestThreadsHolder.isAllTestThreadsWaiting END (number of actualThreads is not equal to the number of registeredThreads) (registeredThreads={}, actualThreads={}, testThreads={}, finishedThreads={}, threadId={})",
                            registeredTestThreads, actualThreads, testThreads.size(), finishedTestThreads, threadId);
                    return false;
                }
            }

            Predicate<TestThread> predicate =
                    testThread -> {
                        // The caller's own thread counts as waiting whatever its state, so the
                        // thread asking does not block the answer. With an empty live map,
                        // allMatch returns true, e.g. when every expected thread has finished.
                        boolean result = testThread.isTestWaiting() || (testThread.getThread().getId() == threadId);
                        log.trace(" - (result={}, testThread={}, threadId={})", result, testThread, threadId);
                        return result;
                    };

            boolean allMatch = testThreads.values().stream().allMatch(predicate);
            log.trace("TestThreadsHolder.isAllTestThreadsWaiting END (allMatch={}, threadId={})", allMatch, threadId);
            return allMatch;
        }
    }

    public Set<Long> getJobWaitingThreadIds() {
        synchronized (testThreadsLock) {
            // Only BLOCKED_BY_JOB_WAITING threads qualify, and their ids are returned in a new
            // set.
            Predicate<TestThread> predicate =
                    testThread -> testThread.isJobWaiting();

            return testThreads.values().stream()
                    .filter(predicate).collect(TO_THREAD_ID_SET_COLLECTOR);
        }
    }
}
