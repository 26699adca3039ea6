package com.belvodex.istf.exec.core.statistics.model.snapshot;

public abstract class AbstractSnapshot {
    /**
     * -1 means the time is not set.
     */
    private long measureStartedTime = -1;
    private long measureFinishedTime = -1;

    public AbstractSnapshot(long measureStartedTime, long measureFinishedTime) {
        this.measureStartedTime = measureStartedTime;
        this.measureFinishedTime = measureFinishedTime;
    }

    /**
     * Duration of an event clipped to the measure window; -1 marks a time not yet reached.
     * Example: start 100, stop -1, measure finished 250 gives 150.
     */
    protected static long calculateEventDuration(long startEventTime, long stopEventTime, long measureFinishedTime) {
        // An event not started, or started after the measure ended, counts as zero.
        if (startEventTime == -1 || startEventTime > measureFinishedTime) {
            return 0;
        }

        // Still running, so it is measured up to the end of the measure.
        if (stopEventTime == -1) {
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
