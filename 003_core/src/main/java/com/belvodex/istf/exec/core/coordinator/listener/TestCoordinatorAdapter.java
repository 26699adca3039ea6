/*
 * Implements every TestCoordinatorListener callback as an empty method, so a subclass can override
 * just the events it needs and inherit no-op behaviour for the rest.
 */
package com.belvodex.istf.exec.core.coordinator.listener;

import com.belvodex.istf.exec.core.TimedTestContext;
import com.belvodex.istf.exec.core.context.TestOutcome;
import com.belvodex.istf.exec.core.coordinator.MainCoordinator;
import com.belvodex.istf.exec.core.coordinator.phase.TimeshiftingOutcome;

import java.time.LocalDateTime;

/**
 * Stateless and not final, so it can be extended freely; an instance used as is receives every
 * event and ignores it.
 */
public class TestCoordinatorAdapter implements TestCoordinatorListener {

    @Override
    public void testSuiteStarted(MainCoordinator coordinator) {

    }

    @Override
    public void testSuiteFinished(MainCoordinator coordinator) {

    }

    @Override
    public void testStarted(TimedTestContext context) {

    }

    @Override
    public void nextPhase(TimedTestContext context, LocalDateTime dateTime) {

    }

    @Override
    public void phaseStarted(TimedTestContext context) {

    }

    @Override
    public void testFinished(TimedTestContext context, TestOutcome testOutcome, Throwable failure) {

    }

    @Override
    public void timeShiftStarted(MainCoordinator coordinator, LocalDateTime nextPhase) {

    }

    @Override
    public void timeShiftFinished(MainCoordinator coordinator, LocalDateTime nextPhase, TimeshiftingOutcome outcome) {

    }

}
