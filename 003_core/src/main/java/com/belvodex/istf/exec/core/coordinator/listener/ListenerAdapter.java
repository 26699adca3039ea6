/*
 * Wraps another TestCoordinatorListener so each callback is forwarded to it, while any Throwable
 * it throws, Errors included, is caught and logged instead of reaching the caller. Every
 * overridden method follows the same pattern. It calls the delegate with the same arguments, and
 * on failure hands the Throwable to reportError. Equality and hash code depend on the delegate
 * alone, so two adapters around the same listener compare equal and hash alike.
 */
package com.belvodex.istf.exec.core.coordinator.listener;

import com.belvodex.istf.exec.commons.util.ObjectUtils;
import com.belvodex.istf.exec.core.TimedTestContext;
import com.belvodex.istf.exec.core.context.TestOutcome;
import com.belvodex.istf.exec.core.coordinator.MainCoordinator;
import com.belvodex.istf.exec.core.coordinator.phase.TimeshiftingOutcome;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ListenerAdapter implements TestCoordinatorListener {
    private static final Logger log = LoggerFactory.getLogger(ListenerAdapter.class);
    /**
     * The only state. It is set once and never null, because the constructor checks it with
     * requireNonNull before assigning it.
     */
    private final TestCoordinatorListener delegateListener;

    public ListenerAdapter(TestCoordinatorListener delegateListener) {
        ObjectUtils.requireNonNull(delegateListener, "delegateListener cannot be null");
        this.delegateListener = delegateListener;
    }
    
    /**
     * Logs at error level with the delegate's class name rather than rethrowing, so one failing
     * listener never stops the caller from going on.
     */
    private void reportError(Throwable t) {
        log.error(String.format("The listener '%s' threw exception", delegateListener.getClass().getName()), t);
    }

    @Override
    public void testSuiteStarted(MainCoordinator coordinator) {
        try {
            delegateListener.testSuiteStarted(coordinator);
        } catch (Throwable t) {
            reportError(t);
        }
    }

    @Override
    public void testSuiteFinished(MainCoordinator coordinator) {
        try {
            delegateListener.testSuiteFinished(coordinator);
        } catch (Throwable t) {
            reportError(t);
        }
    }

    @Override
    public void testStarted(TimedTestContext context) {
        try {
            delegateListener.testStarted(context);
        } catch (Throwable t) {
            reportError(t);
        }
    }

    @Override
    public void nextPhase(TimedTestContext context, LocalDateTime dateTime) {
        try {
            delegateListener.nextPhase(context, dateTime);
        } catch (Throwable t) {
            reportError(t);
        }
    }

    @Override
    public void phaseStarted(TimedTestContext context) {
        try {
            delegateListener.phaseStarted(context);
        } catch (Throwable t) {
            reportError(t);
        }
    }

    @Override
    public void testFinished(TimedTestContext context, TestOutcome testOutcome, Throwable failure) {
        try {
            delegateListener.testFinished(context, testOutcome, failure);
        } catch (Throwable t) {
            reportError(t);
        }
    }

    @Override
    public void timeShiftStarted(MainCoordinator coordinator, LocalDateTime nextPhase) {
        try {
            delegateListener.timeShiftStarted(coordinator, nextPhase);
        } catch (Throwable t) {
            reportError(t);
        }
    }

    @Override
    public void timeShiftFinished(MainCoordinator coordinator, LocalDateTime nextPhase, TimeshiftingOutcome outcome) {
        try {
            delegateListener.timeShiftFinished(coordinator, nextPhase, outcome);
        } catch (Throwable t) {
            reportError(t);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing exact classes keeps equals symmetric: an object of any other listener type is
        // never equal to an adapter.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ListenerAdapter other = (ListenerAdapter) obj;
        return ObjectUtils.equal(delegateListener, other.delegateListener);
    }

    @Override
    public int hashCode() {
        // Matches equals, since both use only the delegate.
        return ObjectUtils.hashCode(delegateListener);
    }
}
