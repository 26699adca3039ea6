/*
 * Records one time shift: its outcome, the wall-clock time it starts from, and start and end times
 * held as longs that stay at -1 until set. A TestSuiteStatus lists these records, and a
 * TestPhaseStatus may point to one. toXML writes the record as a timeShift element.
 */
package com.belvodex.istf.exec.core.statistics.model;

import static com.belvodex.istf.exec.core.statistics.model.TestStatusUtil.addProperty;
import static com.belvodex.istf.exec.core.statistics.model.TestStatusUtil.endObject;
import static com.belvodex.istf.exec.core.statistics.model.TestStatusUtil.startObject;

import com.belvodex.istf.exec.core.coordinator.phase.TimeshiftingOutcome;

import java.io.Serializable;
import java.time.LocalDateTime;

public class TimeShiftStatus implements Cloneable, Serializable {

	private static final long serialVersionUID = 226880230201433950L;

	private TimeshiftingOutcome outcome;
	/**
	 * TestSuiteStatus.copy sorts its copied time shifts by this value.
	 */
	private LocalDateTime startTime;

	private long timeShiftStartTime = TestStatusUtil.UNDEFINED_TIME;
	private long timeShiftEndTime = TestStatusUtil.UNDEFINED_TIME;

	public TimeshiftingOutcome getOutcome() {
		return outcome;
	}

	public void setOutcome(TimeshiftingOutcome outcome) {
		this.outcome = outcome;
	}

	public LocalDateTime getStartTime() {
		return startTime;
	}

	public void setStartTime(LocalDateTime startTime) {
		this.startTime = startTime;
	}

	public long getTimeShiftStartTime() {
		return timeShiftStartTime;
	}

	public void setTimeShiftStartTime(long timeShiftStartTime) {
		this.timeShiftStartTime = timeShiftStartTime;
	}

	public long getTimeShiftEndTime() {
		return timeShiftEndTime;
	}

	public void setTimeShiftEndTime(long timeShiftEndTime) {
		this.timeShiftEndTime = timeShiftEndTime;
	}

	/**
	 * The shallow clone copies the two longs by value and shares the outcome and the immutable
	 * LocalDateTime with the original.
	 */
	public TimeShiftStatus copy() {
		try {
			return (TimeShiftStatus)this.clone();
		} catch(CloneNotSupportedException x) {
			throw new IllegalStateException("Unexpected exception", x);
		}
	}

	@Override
	public String toString() {
		return "TimeShiftStatus{" +
				"outcome=" + outcome +
				",phaseStartTime=" + startTime +
				",timeShiftStartTime=" + timeShiftStartTime +
				",timeShiftEndTime=" + timeShiftEndTime +
				'}';
	}

	/**
	 * The outcome is written last, through its toString, and a null outcome or startTime appears
	 * as the text null.
	 */
	public void toXML(int shift, StringBuilder builder) {
    	startObject(builder, shift, "timeShift");
    	addProperty(builder, shift, "startTime", startTime);
    	addProperty(builder, shift, "timeShiftStartTime", timeShiftStartTime);
    	addProperty(builder, shift, "timeShiftEndTime", timeShiftEndTime);
    	addProperty(builder, shift, "outcome", outcome);
		endObject(builder, shift, "timeShift");
	}
}
