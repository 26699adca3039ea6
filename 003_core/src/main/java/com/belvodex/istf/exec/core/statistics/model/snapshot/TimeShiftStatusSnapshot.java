/*
 * Records one time shift of the suite and its duration, measured from the shift's start to its
 * end, or to the window's finish if it has not ended.
 */
package com.belvodex.istf.exec.core.statistics.model.snapshot;

import com.belvodex.istf.exec.core.coordinator.phase.TimeshiftingOutcome;
import com.belvodex.istf.exec.core.statistics.model.TimeShiftStatus;

import java.time.LocalDateTime;

public class TimeShiftStatusSnapshot extends AbstractSnapshot {
    private final TimeShiftStatus timeShiftStatus;
    private final long shiftingTime;

    public TimeShiftStatusSnapshot(TimeShiftStatus timeShiftStatus, long measureStartedTime, long measureFinishedTime) {
        super(measureStartedTime, measureFinishedTime);
        this.timeShiftStatus = timeShiftStatus;

        // Example: a shift that started at 200 and has not ended, with the window finishing at
        // 500, gives 300; a shift starting after 500 gives 0.
        shiftingTime = calculateEventDuration(timeShiftStatus.getTimeShiftStartTime(), timeShiftStatus.getTimeShiftEndTime(), measureFinishedTime);
    }

    public TimeShiftStatus getTimeShiftStatus() {
        return timeShiftStatus;
    }

    public LocalDateTime getStartDateTime() {
        return timeShiftStatus.getStartTime();
    }

    public TimeshiftingOutcome getOutcome() {
        return timeShiftStatus.getOutcome();
    }

    public long getShiftingTime() {
        return shiftingTime;
    }
}
