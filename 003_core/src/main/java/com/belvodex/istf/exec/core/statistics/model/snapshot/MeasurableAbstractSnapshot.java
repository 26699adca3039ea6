/*
 * Adds four time totals, which phase, test and suite snapshots fill in through the protected
 * setters, and percentages derived from them.
 */
package com.belvodex.istf.exec.core.statistics.model.snapshot;

public class MeasurableAbstractSnapshot extends AbstractSnapshot {
    private long totalTime; // including phases and time shifting
    private long activeTime; // time when actual executions is happening (except time shiftings)
    private long timeShiftingTime; // time when time shifting is happening
    /**
     * Phase snapshots set this to total minus time-shifting time, as they do activeTime, and test
     * and suite snapshots sum it, so for them it matches activeTime.
     */
    private long workingTime;

    public MeasurableAbstractSnapshot(long measureStartedTime, long measureFinishedTime) {
        super(measureStartedTime, measureFinishedTime);
    }

    public long getTotalTime() {
        return totalTime;
    }

    protected void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public long getActiveTime() {
        return activeTime;
    }

    protected void setActiveTime(long activeTime) {
        this.activeTime = activeTime;
    }

    public long getTimeShiftingTime() {
        return timeShiftingTime;
    }

    protected void setTimeShiftingTime(long timeShiftingTime) {
        this.timeShiftingTime = timeShiftingTime;
    }

    public long getWorkingTime() {
        return workingTime;
    }

    protected void setWorkingTime(long workingTime) {
        this.workingTime = workingTime;
    }

    public double getActiveTimeTotalPercentage() {
        return getTotalPercentage(activeTime);
    }

    public double getTimeShiftingTimeTotalPercentage() {
        return getTotalPercentage(timeShiftingTime);
    }

    public double getActiveTimeWorkingPercentage() {
        return getWorkingPercentage(activeTime);
    }

    /**
     * Returns 0 instead of dividing when totalTime is 0 or negative; otherwise, for example,
     * activeTime 750 and totalTime 1000 give 75.0.
     */
    private double getTotalPercentage(long value) {
        return totalTime > 0 ? (double) value / totalTime * 100 : 0;
    }

    /**
     * Same rule applied against workingTime, so a snapshot with no working time reports 0 rather
     * than NaN or infinity.
     */
    private double getWorkingPercentage(long value) {
        return workingTime > 0 ? (double) value / workingTime * 100 : 0;
    }
}
