/*
 * Declares the callbacks a coordinator listener receives: suite start and finish, test start and
 * finish with outcome and failure, the phases of a timed test, and the start and end of a time
 * shift toward the next phase.
 */
package com.belvodex.istf.exec.core.coordinator.listener;

import com.belvodex.istf.exec.core.TimedTestContext;
import com.belvodex.istf.exec.core.context.TestOutcome;
import com.belvodex.istf.exec.core.coordinator.MainCoordinator;
import com.belvodex.istf.exec.core.coordinator.phase.TimeshiftingOutcome;

import java.time.LocalDateTime;
import java.util.EventListener;

/**
 * EventListener is a marker interface and adds no methods.
 */
public interface TestCoordinatorListener extends EventListener {

    void testSuiteStarted(MainCoordinator coordinator);

    void testSuiteFinished(MainCoordinator coordinator);

    void testStarted(TimedTestContext context);

    void testFinished(TimedTestContext context, TestOutcome testOutcome, Throwable failure);
    
    void nextPhase(TimedTestContext context, LocalDateTime dateTime);

    void phaseStarted(TimedTestContext context);
    
    void timeShiftStarted(MainCoordinator coordinator, LocalDateTime nextPhase);
    
    void timeShiftFinished(MainCoordinator coordinator, LocalDateTime nextPhase, TimeshiftingOutcome outcome);
}
