/*
 * Holds the measurement window that every snapshot type is measured against, and the one rule for
 * turning a pair of event times into a duration. Subclasses pass the window's finish into
 * calculateEventDuration, so events still open when the window closes are cut off at that finish.
 */
package com.belvodex.istf.exec.core.statistics.model.snapshot;

import com.belvodex.istf.exec.core.statistics.model.TestStatusUtil;

public abstract class AbstractSnapshot {
    /**
     * UNDEFINED_TIME means the time is not set.
     */
    private long measureStartedTime = TestStatusUtil.UNDEFINED_TIME;
    private long measureFinishedTime = TestStatusUtil.UNDEFINED_TIME;

    public AbstractSnapshot(long measureStartedTime, long measureFinishedTime) {
        this.measureStartedTime = measureStartedTime;
        this.measureFinishedTime = measureFinishedTime;
    }

    /**
     * For example, with measureFinishedTime 250: start 100 and stop undefined gives 150, start 100
     * and stop 180 gives 80, and start 300 gives 0.
     */
    protected static long calculateEventDuration(long startEventTime, long stopEventTime, long measureFinishedTime) {
        if (startEventTime == TestStatusUtil.UNDEFINED_TIME || startEventTime > measureFinishedTime) {
            return 0;
        }

        if (stopEventTime == TestStatusUtil.UNDEFINED_TIME) {
            return measureFinishedTime - startEventTime;
        } else {
            return stopEventTime - startEventTime;
        }
    }

    public long getMeasureStartedTime() {
        return measureStartedTime;
    }

    protected void setMeasureStarted(long measureStartedTime) {
        this.measureStartedTime = measureStartedTime;
    }

    public long getMeasureFinishedTime() {
        return measureFinishedTime;
    }

    protected void setMeasureFinishedTime(long measureFinishedTime) {
        this.measureFinishedTime = measureFinishedTime;
    }
}
