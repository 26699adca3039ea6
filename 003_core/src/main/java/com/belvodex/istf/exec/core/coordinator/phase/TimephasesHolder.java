/*
 * Holds the phase that is currently running, plus the upcoming phases in a map keyed and ordered
 * by start time. A start time maps to one phase, created on first request. nextTimephase removes
 * phases earliest first and discards those whose tests are all finished or that hold no test
 * contexts. The phase it returns is installed with setCurrentTimephase, which numbers it.
 * createFirstTimephase restarts the numbering at 0. Only the current start time sits in an
 * AtomicReference; the map and currentTimephase are plain fields.
 */
package com.belvodex.istf.exec.core.coordinator.phase;

import com.belvodex.istf.exec.commons.util.CollectionUtils;
import com.belvodex.istf.exec.commons.util.GenUtils;
import com.belvodex.istf.exec.commons.util.ObjectUtils;
import com.belvodex.istf.exec.core.TimedTestContext;
import com.belvodex.istf.exec.core.Utils;

import java.time.LocalDateTime;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimephasesHolder {

    private static final Logger log = LoggerFactory.getLogger(TimephasesHolder.class);

    private final PhaseCoordinatorExternalSupport externalSupport;

    /**
     * The upcoming time phases, sorted by their start time.
     */
    private final SortedMap<LocalDateTime, Timephase> nextTimephases = new TreeMap<>();

    /**
     * Holds the order number of the current phase. Example: the first phase gets 0, two switches
     * later it holds 2, and finishTimephases then reports 3 phases.
     */
    private final AtomicLong timephaseCounter = new AtomicLong();

    // current state -------------------------------------------------------------------------------------------------------------

    private Timephase currentTimephase;

    /**
     * This is written together with currentTimephase in performSettingCurrentTimephase, but the
     * pair is not updated atomically.
     */
    private final AtomicReference<LocalDateTime> currentPhaseStartTime = new AtomicReference<>();

    // ---------------------------------------------------------------------------------------------------------------------------

    public TimephasesHolder(PhaseCoordinatorExternalSupport externalSupport) {
        this.externalSupport = externalSupport;
    }

    // ---------------------------------------------------------------------------------------------------------------------------

    public void logNextTimephases() {
        long threadId = Utils.getCurrentThreadId();
        log.debug("Deferred timePhases (nextTimePhases={}, threadId={}){}", nextTimephases.size(), threadId, GenUtils.getColon(nextTimephases.keySet()));
        nextTimephases.entrySet().forEach(entry -> {
            log.debug(" - {} - {} (threadId={})", entry.getKey(), entry.getValue(), threadId);
        });
    }

    // ---------------------------------------------------------------------------------------------------------------------------

    public Timephase createFirstTimephase(LocalDateTime phaseTime) {
        timephaseCounter.set(0);

        Timephase timephase = createNewTimephase(phaseTime);
        // The first phase takes the counter value 0 without incrementing it, and it is not placed
        // in nextTimephases.
        performSettingCurrentTimephase(timephase, timephaseCounter.get());
        return timephase;
    }

    /**
     * Sets the {@link #currentTimephase} to the specified Timephase.
     */
    public void setCurrentTimephase(Timephase timephase) {
        // Because of the pre-increment, the first switch after createFirstTimephase numbers its
        // phase 1.
        performSettingCurrentTimephase(timephase, timephaseCounter.incrementAndGet());
    }

    private void performSettingCurrentTimephase(Timephase timephase, long timephaseNumber) {
        timephase.setOrderNumber(timephaseNumber);
        log.info("-------------------------------------------------------------------------------------------------");
        log.info("TimePhase ({}) is started ({})", timephase.getOrderNumber(), timephase);

        this.currentTimephase = timephase;
        this.currentPhaseStartTime.set(timephase.getPhaseStartTime());
    }

    public Timephase getAndCreateNextTimephase(LocalDateTime nextPhaseTime) {
        // the timephase is created only when it is absent for nextPhaseTime
        Supplier<Timephase> phaseSupplier = () -> createNewTimephase(nextPhaseTime);
        // If a phase already exists for nextPhaseTime, it is returned unchanged; the supplier runs
        // only for an absent key.
        return CollectionUtils.getOrCreateIfValueIsAbsent(nextTimephases, nextPhaseTime, phaseSupplier);
    }

    private Timephase createNewTimephase(LocalDateTime phaseTime) {
        long threadId = Utils.getCurrentThreadId();
        Timephase timephase = new Timephase(externalSupport, phaseTime);
        log.debug("Added new TimePhase: '{}' (threadId={}, {})", phaseTime, threadId, timephase);
        return timephase;
    }

    public boolean hasNextTimephase() {
        if (nextTimephases.isEmpty()) {
            return false;
        }

        // Timephase.isEmpty is true when the finished count equals the registered count, which
        // includes unknown tests, or when it holds no contexts. So a phase with only unknown tests
        // counts as empty.
        Predicate<Timephase> predicate = timephase -> !timephase.isEmpty();
        return nextTimephases.values().stream().anyMatch(predicate);
    }

    /**
     * Removes and returns the earliest non-empty timephase of {@link #nextTimephases}; empty ones are skipped and removed.
     *
     * @return the next timephase
     */
    public Timephase nextTimephase() {
        long threadId = Utils.getCurrentThreadId();

        Timephase nextTimephase = null;
        // Example: with an empty 10:00 phase and a non-empty 11:00 phase, both are removed, the
        // 10:00 phase is discarded, and the 11:00 phase is returned.
        while ((nextTimephase = getAndRemoveNextTimephase()) != null && nextTimephase.isEmpty()) {
            log.debug("TimePhase is skipped (threadId={}, emptyOrFinished={}, {})", threadId, nextTimephase.isEmpty(), nextTimephase);
        }

        ObjectUtils.requireNonNull(nextTimephase, "nextTimephase cannot be null (threadId=%d)", threadId);
        return nextTimephase;
    }

    private Timephase getAndRemoveNextTimephase() {
        // TreeMap.firstKey throws NoSuchElementException on an empty map. Callers therefore need
        // at least one entry, and hasNextTimephase reports whether a non-empty one remains.
        return nextTimephases.remove(nextTimephases.firstKey());
    }

    /**
     * Logs that all timephases are finished.
     */
    public void finishTimephases() {
        log.info("-------------------------------------------------------------------------------------------------");
        // One is added because numbering starts at 0.
        log.info("All TimePhases ({}) of all PEF TestContexts are finished!", timephaseCounter.get() + 1);
    }

    /**
     * Removes the testContext from all {@link #nextTimephases} and marks it as finished there.
     */
    public void removeTestContextInNextTimephases(TimedTestContext testContext) {
        Long testContextId = testContext.getOwnerThreadId();
        String logMethodName = "removeTestContextInNextTimephases";
        // In each upcoming phase, the context is removed and then marked finished.
        // finishTestContext ignores threads not registered in that phase, so such phases keep
        // their counts.
        for (Timephase timephase : nextTimephases.values()) {
            timephase.removeTestContext(testContextId, logMethodName);
            timephase.finishTestContext(testContextId, logMethodName);
        }
    }

    // ---------------------------------------------------------------------------------------------------------------------------

    public Timephase getCurrentTimephase() {
        return currentTimephase;
    }

    public LocalDateTime getCurrentPhaseStartTime() {
        return currentPhaseStartTime.get();
    }

    public long getTimephaseNumber() {
        // This is the 0-based number of the current phase, not the count of phases.
        return timephaseCounter.get();
    }

}
