/*
 * Measures one test phase inside the suite's window. The constructor takes time-shifting time from
 * the phase's scheduled-to-started span and total time from its scheduled-to-finished span, and
 * sets active and working time to their difference. It also links the phase to a time-shift
 * snapshot from the list the suite built, choosing the one whose start date-time equals the
 * phase's time shift.
 */
package com.belvodex.istf.exec.core.statistics.model.snapshot;

import com.belvodex.istf.exec.core.statistics.model.TestPhaseStatus;
import com.belvodex.istf.exec.core.statistics.model.TestStatusUtil;
import com.belvodex.istf.exec.core.statistics.model.TimeShiftStatus;

import java.time.LocalDateTime;
import java.util.List;
import java.util.function.Predicate;

public class TestPhaseStatusSnapshot extends MeasurableAbstractSnapshot {
    private final TestPhaseStatus phaseStatus;
    private final TimeShiftStatusSnapshot timeshiftSnapshot;

    public TestPhaseStatusSnapshot(TestPhaseStatus phaseStatus, List<TimeShiftStatusSnapshot> timeshiftSnapshots, long measureStartedTime, long measureFinishedTime) {
        super(measureStartedTime, measureFinishedTime);
        this.phaseStatus = phaseStatus;
        // Null when the phase has no time shift, or when no snapshot in the list matches it.
        this.timeshiftSnapshot = getTimeShiftStatusSnapshot(phaseStatus.getTimeShiftStatus(), timeshiftSnapshots);

        // Without a time shift the shifting time keeps its default of 0, so active time equals
        // total time.
        if (phaseStatus.getTimeShiftStatus() != null) {
            long eventDuration = calculateEventDuration(phaseStatus.getScheduledTime(), phaseStatus.getStartedTime(), measureFinishedTime);
            setTimeShiftingTime(eventDuration);
        }
        long eventDuration = calculateEventDuration(phaseStatus.getScheduledTime(), phaseStatus.getFinishedTime(), measureFinishedTime);
        setTotalTime(eventDuration);
        // Example: scheduled 100, started 160 and finished 400, with a time shift, gives shifting
        // 60, total 300, and active and working 240.
        setActiveTime(getTotalTime() - getTimeShiftingTime());
        setWorkingTime(getTotalTime() - getTimeShiftingTime());
    }

    private TimeShiftStatusSnapshot getTimeShiftStatusSnapshot(TimeShiftStatus timeshift, List<TimeShiftStatusSnapshot> timeshiftSnapshots) {
        if (timeshift == null) {
            return null;
        }
        Predicate<TimeShiftStatusSnapshot> predicate = timeshiftSnapshot -> timeshiftSnapshot.getStartDateTime().equals(timeshift.getStartTime());
        return timeshiftSnapshots.stream().filter(predicate).findFirst().orElse(null);
    }

    public TestPhaseStatus getPhaseStatus() {
        return phaseStatus;
    }

    public LocalDateTime getStartDateTime() {
        return phaseStatus.getPhaseStartTime();
    }

    /**
     * A phase that has not started yet reports the window's finish time here, just as
     * getFinishTime does for an unfinished phase.
     */
    public long getStartTime() {
        if (phaseStatus.getStartedTime() == TestStatusUtil.UNDEFINED_TIME) {
            return getMeasureFinishedTime();
        } else {
            return phaseStatus.getStartedTime();
        }
    }

    public long getFinishTime() {
        if (phaseStatus.getFinishedTime() == TestStatusUtil.UNDEFINED_TIME) {
            return getMeasureFinishedTime();
        } else {
            return phaseStatus.getFinishedTime();
        }
    }

    public int getLocalPhaseNumber() {
        return phaseStatus.getLocalPhaseNumber();
    }

    public int getGlobalPhaseNumber() {
        return phaseStatus.getGlobalPhaseNumber();
    }

    public TimeShiftStatusSnapshot getTimeShiftStatusSnapshot() {
        return timeshiftSnapshot;
    }
}
