/*
 * Keeps, for one lock group, a count of its lock contexts in each LockState, plus a timestamp of
 * the last change in the number of acquired locks while any are held. updateState is called on
 * each transition, with a null oldState for a newly counted lock. It moves one count from the old
 * counter to the new one and sets or clears the timestamp, all under stateLock.
 * checkLastUpdatedTime lets timeout checks ask whether held locks have stayed unchanged too long.
 * getStateStatistics renders the counters for logs and error messages.
 */
package com.belvodex.istf.exec.core.coordinator.lock;

import com.belvodex.istf.exec.commons.time.DurationTemporalAmount;
import com.belvodex.istf.exec.core.Utils;

import java.time.temporal.TemporalAmount;
import java.util.concurrent.atomic.AtomicLong;

public class LockGroupState {

    /**
     * Zero means no acquired locks exist; the timeout check and the statistics both treat a zero
     * timestamp as undefined.
     */
    private static final long UNDEFINED_TIME_VALUE = 0;
    private static final String UNDEFINED_TIME_STR = "undefined";

    private final LockGroup<?> lockGroup;

    /**
     * Guards all counters and the timestamp together, so a transition touching two counters and
     * the time is seen as one step by getStateStatistics.
     */
    private final Object stateLock = new Object();

    private final AtomicLong registeredStateCounter = new AtomicLong();

    private final AtomicLong acquiredStateCounter = new AtomicLong();

    private final AtomicLong releasedStateCounter = new AtomicLong();

    private final AtomicLong interruptedStateCounter = new AtomicLong();

    private final AtomicLong removedStateCounter = new AtomicLong();

    /**
     * Holds a nonzero time only while the acquired counter is above zero; checkLastUpdatedTime
     * reads it without taking stateLock.
     */
    private final AtomicLong lastUpdatedTime = new AtomicLong();

    protected LockGroupState(LockGroup<?> lockGroup) {
        this.lockGroup = lockGroup;
    }

    /**
     * Example: REGISTERED→ACQUIRED taking acquired from 0 to 1 stamps the current time;
     * ACQUIRED→RELEASED taking it from 1 to 0 resets the time to zero.
     */
    public void updateState(LockState oldState, LockState newState) {
        synchronized (stateLock) {
            // A transition that neither leaves nor enters ACQUIRED cannot change the acquired
            // count, so the timestamp is left alone.
            if (oldState != LockState.ACQUIRED && newState != LockState.ACQUIRED) {
                changeStateCounters(oldState, newState);
            } else {
                long oldAcquiredCount = acquiredStateCounter.get();

                changeStateCounters(oldState, newState);

                long newAcquiredCount = acquiredStateCounter.get();

                boolean acquiredLocksExist = newAcquiredCount > 0;

                // ACQUIRED→ACQUIRED increments and then decrements the same counter, so the count
                // is unchanged and the timestamp keeps its age.
                if (acquiredLocksExist && newAcquiredCount != oldAcquiredCount) {
                    lastUpdatedTime.set(Utils.getCurrentSystemTime());
                } else if (!acquiredLocksExist && lastUpdatedTime.get() != UNDEFINED_TIME_VALUE) {
                    lastUpdatedTime.set(UNDEFINED_TIME_VALUE);
                }
            }
        }
    }

    /**
     * Increments the new state's counter before decrementing the old one; a null oldState skips
     * the decrement. If the old counter would drop below zero, an IllegalStateException carrying
     * the statistics and the group is thrown.
     */
    private void changeStateCounters(LockState oldState, LockState newState) {
        AtomicLong newStateCounter = ofCounter(newState);
        newStateCounter.incrementAndGet();

        if (oldState == null) {
            return;
        }

        AtomicLong oldStateCounter = ofCounter(oldState);
        long counterResult = oldStateCounter.decrementAndGet();

        if (counterResult < 0) {
            throw new IllegalStateException(String.format(
                    "Wrong LockGroup state (threadId=%d, oldLockState=%s, newLockState=%s, [%s], %s)",
                    Utils.getCurrentThreadId(), oldState, newState, getStateStatistics(), lockGroup));
        }
    }

    /**
     * A null state makes the enum switch throw NullPointerException; the default branch is reached
     * only by a state not listed here.
     */
    private AtomicLong ofCounter(LockState state) {
        switch (state) {
            case REGISTERED:
                return registeredStateCounter;
            case ACQUIRED:
                return acquiredStateCounter;
            case RELEASED:
                return releasedStateCounter;
            case INTERRUPTED:
                return interruptedStateCounter;
            case REMOVED:
                return removedStateCounter;
            default:
                throw new IllegalArgumentException(String.format("Unknown LockState '%s'", state));
        }
    }

    /**
     * Example: lastTime 1000 and timeout 500 give true at currentTime 1400 (400 < 500) and false
     * at 1500; with no acquired locks the result is always true.
     */
    public boolean checkLastUpdatedTime(long currentTime, long timeout) {
        long lastTime = lastUpdatedTime.get();
        return lastTime == UNDEFINED_TIME_VALUE || (currentTime - lastTime) < timeout;
    }

    /**
     * Produces text such as "active=true,registered=2,acquired=1,lastUpdatedTime=…", omitting
     * every zero counter and an undefined time.
     */
    public String getStateStatistics() {
        synchronized (stateLock) {
            long registeredCount = registeredStateCounter.get();
            long acquiredCount = acquiredStateCounter.get();
            long releasedCount = releasedStateCounter.get();
            long interruptedCount = interruptedStateCounter.get();
            long removedCount = removedStateCounter.get();

            long lastTime = lastUpdatedTime.get();

            return "active=" + (acquiredCount > 0)
                    + (registeredCount == 0L ? "" : ",registered=" + registeredCount)
                    + (acquiredCount == 0L ? "" : ",acquired=" + acquiredCount)
                    + (releasedCount == 0L ? "" : ",released=" + releasedCount)
                    + (interruptedCount == 0L ? "" : ",interrupted=" + interruptedCount)
                    + (removedCount == 0L ? "" : ",removed=" + removedCount)
                    + (lastTime == UNDEFINED_TIME_VALUE ? "" : ",lastUpdatedTime=" + getLastUpdatedTimeStr(lastTime));
        }
    }

    /**
     * Measures from the current time back to lastTime and shows the DurationTemporalAmount text in
     * quotes, followed by the raw difference with locale grouping, such as (12,345).
     */
    private String getLastUpdatedTimeStr(long lastTime) {
        if (lastTime == UNDEFINED_TIME_VALUE) {
            return UNDEFINED_TIME_STR;
        }

        long currentTime = Utils.getCurrentSystemTime();

        long diff = currentTime - lastTime;

        TemporalAmount lastTimeDuration = new DurationTemporalAmount(diff);

        return String.format("'%s' (%,d)", lastTimeDuration, diff);
    }

    /**
     * Returns the raw value, zero when no locks are acquired; LockTimeoutSupport uses it to report
     * how long a group has hung.
     */
    protected long getLastUpdatedTime() {
        return lastUpdatedTime.get();
    }

}
