package com.belvodex.istf.exec.core.coordinator.phase;

import com.belvodex.istf.exec.commons.util.GenUtils;
import com.belvodex.istf.exec.core.TestCoordinatorException;
import com.belvodex.istf.exec.core.TimedTestContext;
import com.belvodex.istf.exec.core.Utils;

import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The group of {@link TimedTestContext}s with the same <code>phaseTime</code>
 */
public class Timephase {

    /**
     * Holds the contexts of one phase start time and counts registered and finished test threads
     * so the coordinator can tell when the phase is done. Contains no synchronization of its own.
     */
    private static final Logger log = LoggerFactory.getLogger(Timephase.class);

    /**
     * Shared by all instances, so timePhaseId is unique within the JVM and increases in creation
     * order.
     */
    private static final AtomicLong idGen = new AtomicLong();

    private final PhaseCoordinatorExternalSupport externalSupport;

    // time phase values ---------------------------------------------------------------------------------------------------------

    private final long timePhaseId;

    /** The start time of this time phase */
    private final LocalDateTime phaseStartTime;

    /**
     * Null until the holder makes this the current timephase; then 0 for the first phase and
     * counter values after that.
     */
    private Long orderNumber;

    // testContexts --------------------------------------------------------------------------------------------------------------

    /**
     * {@link TimedTestContext}s of this timePhase, keyed by their owner thread id.<br>
     * Note the possibility of deferred registration of {@link TimedTestContext}s via {@link #unknownTestsCount}.
     */
    private final Map<Long, TimedTestContext> testContexts = new LinkedHashMap<>();

    /**
     * Unlike testContexts, entries are never removed, so a thread that was removed still counts as
     * registered and can still be finished.
     */
    private final Set<Long> registeredTestThreads = new HashSet<>();

    /**
     * Always a subset of registeredTestThreads, because finishTestContext ignores unregistered
     * threads.
     */
    private final Set<Long> finishedTestThreads = new HashSet<>();

    /** Increments in {@link #registerUnknownTests} and decrements in {@link #registerTestContext}. */
    private int unknownTestsCount;

    public Timephase(PhaseCoordinatorExternalSupport externalSupport, LocalDateTime phaseStartTime) {
        this.externalSupport = externalSupport;
        this.timePhaseId = idGen.incrementAndGet();
        this.phaseStartTime = phaseStartTime;
    }

    /**
     * Adds the given count of {@link TimedTestContext}s of this timePhase which will be registered later.
     */
    public void registerUnknownTests(int testsCount, String logMethodName) {
        int oldUnknownTestsCount = unknownTestsCount;
        // The count is not checked, so a negative testsCount lowers the pending count.
        unknownTestsCount += testsCount;

        if (log.isTraceEnabled()) {
            log.trace("Timephase.registerUnknownTests (method='{}', threadId={}, testsCount={}, unknownTests: {} -> {}, allRegisteredTests={}, {})",
                    logMethodName, Utils.getCurrentThreadId(), testsCount, oldUnknownTestsCount, unknownTestsCount, getRegisteredTestsCount(), this);
        }
    }

    /**
     * Registers the testContext; returns <code>false</code> if its thread is registered and not yet finished.<br>
     * The count of unknown {@link TimedTestContext}s will be decremented in case of successful registration.
     */
    public boolean registerTestContext(TimedTestContext testContext) {
        Long contextThreadId = testContext.getOwnerThreadId();
        // A second context for a registered thread that has not finished is rejected and leaves the
        // unknown count unchanged. A thread that has finished in this phase and starts another
        // test is counted again, so the phase waits for that test too.
        if (registeredTestThreads.contains(contextThreadId) && !finishedTestThreads.remove(contextThreadId)) {
            return false;
        }

        registeredTestThreads.add(contextThreadId);
        testContexts.put(contextThreadId, testContext);

        // Registering more contexts than were announced as unknown leaves the count at zero
        // instead of making it negative.
        if (unknownTestsCount > 0) {
            unknownTestsCount--;
        }

        log.trace("Timephase.registerTestContext (contextThreadId={}, registeredTests={}, testContexts={} {}, {}, {})",
                contextThreadId, registeredTestThreads.size(), testContexts.size(), testContexts.keySet(), this, testContext);

        return true;
    }

    /**
     * Removes the testContext of the given thread, if present.
     */
    public void removeTestContext(Long contextThreadId, String logMethodName) {
        // Only the context is dropped; the thread stays registered, so it still has to be finished
        // before isFinished returns true.
        if (!testContexts.containsKey(contextThreadId)) {
            return;
        }

        testContexts.remove(contextThreadId);

        log.trace("Timephase.removeTestContext (method='{}', contextThreadId={}, registeredTests={}, testContexts={} {}, {}, {})",
                logMethodName, contextThreadId, registeredTestThreads.size(), testContexts.size(), testContexts.keySet(), this);
    }

    /**
     * Marks that a registered testContext is finished in this timephase; repeated calls are ignored.
     */
    public void finishTestContext(Long contextThreadId, String logMethodName) {
        // A finish for a thread that never registered is ignored, so the finished count cannot
        // include strangers.
        if (!registeredTestThreads.contains(contextThreadId)) {
            return;
        }
        if (finishedTestThreads.contains(contextThreadId)) {
            return;
        }
        finishedTestThreads.add(contextThreadId);

        log.trace("Timephase.finishTestContext (method='{}', contextThreadId={}, finishedTests={}, allRegisteredTests={}, testContexts={} {}, {})",
                logMethodName, contextThreadId, finishedTestThreads.size(), getRegisteredTestsCount(), testContexts.size(), testContexts.keySet(), this);
    }

    /**
     * Awakens waiting {@link TimedTestContext}s of this Timephase.
     */
    public void awakeTestContexts() {
        long threadId = Utils.getCurrentThreadId();
        log.debug("Timephase.awakeTestContexts (threadId={}, {})", threadId, this);

        log.debug("PEF TestContexts (testContexts={}, threadId={}){}", testContexts.size(), threadId, GenUtils.getColon(testContexts.values()));
        testContexts.values().forEach(testContext -> awakeTestContext(threadId, testContext));
    }

    private void awakeTestContext(long currentThreadId, TimedTestContext testContext) {
        Long contextThreadId = testContext.getOwnerThreadId();
        // Each context is awakened on its own, so a failure for one is logged and the loop still
        // awakens the rest.
        try {
            log.info("Awakening of PEF TestContext (threadId={}, contextThreadId={}, phaseTime: '{}', testContext: '{}')",
                    currentThreadId, contextThreadId, phaseStartTime, testContext.getName());
            externalSupport.awakeThreadForNextPhase(contextThreadId);
        } catch (Exception e) {
            log.error(String.format("Timephase. Failed to awake the PEF TestContext (threadId=%d, contextThreadId=%s, %s, %s)",
                    currentThreadId, contextThreadId, this, testContext), e);
        }
    }

    /**
     * @return true if all testContexts are finished
     */
    public boolean isFinished() {
        // Includes unknownTestsCount; with 2 registered threads and 1 announced unknown test, 3
        // finishes are needed.
        int registeredTestsCount = getRegisteredTestsCount();
        // By the guard in finishTestContext this can only happen if unknownTestsCount goes
        // negative.
        if (finishedTestThreads.size() > registeredTestsCount) {
            throw new TestCoordinatorException(String.format("The number of finishedPhaseTests is more than the number of registeredPhaseTests (threadId=%d, finishedPhaseTests=%d, registeredPhaseTests=%d, %s)",
                    Utils.getCurrentThreadId(), finishedTestThreads.size(), registeredTestsCount, this));
        }
        return finishedTestThreads.size() == registeredTestsCount;
    }

    /**
     * @return true if all registered tests are finished or there are no testContexts
     */
    public boolean isEmpty() {
        // Also true when there are no contexts at all, for example a phase that only had unknown
        // tests announced or had all contexts removed; the holder skips such phases.
        return finishedTestThreads.size() == getRegisteredTestsCount() || testContexts.isEmpty();
    }

    public LocalDateTime getPhaseStartTime() {
        return phaseStartTime;
    }

    public Long getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(Long orderNumber) {
        this.orderNumber = orderNumber;
    }

    public int getRegisteredTestsCount() {
        return registeredTestThreads.size() + unknownTestsCount;
    }

    public int getFinishedTestsCount() {
        return finishedTestThreads.size();
    }

    @Override
    public String toString() {
        return "TimePhase{"
                + "timePhaseId=" + timePhaseId
                + ",orderNumber=" + orderNumber
                + ",phaseTime='" + phaseStartTime + "'"
                + ",pefTestContexts" + "=" + testContexts.size()
                + ((unknownTestsCount != 0) ? (",unknownTests=" + unknownTestsCount) : "")
                + ",registeredTests=" + getRegisteredTestsCount()
                + ",finishedTests=" + finishedTestThreads.size()
                + "}";
    }

}
