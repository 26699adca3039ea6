/*
 * Records timing for one phase of a test: its local and global phase numbers, a wall-clock start,
 * and scheduled, started and finished times held as longs. The times stay at
 * TestStatusUtil.UNDEFINED_TIME until something sets them. A TestStatus keeps these records in
 * order, and closePhase fills in the end of a phase. toXML writes the record, with any attached
 * TimeShiftStatus nested one level deeper.
 */
package com.belvodex.istf.exec.core.statistics.model;

import static com.belvodex.istf.exec.core.statistics.model.TestStatusUtil.addProperty;
import static com.belvodex.istf.exec.core.statistics.model.TestStatusUtil.endObject;
import static com.belvodex.istf.exec.core.statistics.model.TestStatusUtil.startObject;

import java.io.Serializable;
import java.time.LocalDateTime;

public class TestPhaseStatus implements Cloneable, Serializable {

	private static final long serialVersionUID = 2842500209919941788L;

	private LocalDateTime phaseStartTime;
	private int localPhaseNumber;
	private int globalPhaseNumber;

	/**
	 * Each time stays -1 (UNDEFINED_TIME) until a setter or closePhase assigns it, so -1 is how
	 * callers tell "not yet" from a real value.
	 */
	private long startedTime = TestStatusUtil.UNDEFINED_TIME;
	private long finishedTime = TestStatusUtil.UNDEFINED_TIME;
	private long scheduledTime = TestStatusUtil.UNDEFINED_TIME;
	/**
	 * May be null; toXML then writes no timeShift element.
	 */
	private TimeShiftStatus timeShiftStatus;

	public LocalDateTime getPhaseStartTime() {
		return phaseStartTime;
	}

	public void setPhaseStartTime(LocalDateTime phaseStartTime) {
		this.phaseStartTime = phaseStartTime;
	}

	public int getLocalPhaseNumber() {
		return localPhaseNumber;
	}

	public void setLocalPhaseNumber(int localPhaseNumber) {
		this.localPhaseNumber = localPhaseNumber;
	}

	public int getGlobalPhaseNumber() {
		return globalPhaseNumber;
	}

	public void setGlobalPhaseNumber(int globalPhaseNumber) {
		this.globalPhaseNumber = globalPhaseNumber;
	}

	public long getStartedTime() {
		return startedTime;
	}

	public void setStartedTime(long startedTime) {
		this.startedTime = startedTime;
	}

	public long getFinishedTime() {
		return finishedTime;
	}

	public void setFinishedTime(long finishedTime) {
		this.finishedTime = finishedTime;
	}

	public long getScheduledTime() {
		return scheduledTime;
	}

	public void setScheduledTime(long scheduledTime) {
		this.scheduledTime = scheduledTime;
	}

	public TimeShiftStatus getTimeShiftStatus() {
		return timeShiftStatus;
	}

	public void setTimeShiftStatus(TimeShiftStatus timeShiftStatus) {
		this.timeShiftStatus = timeShiftStatus;
	}

	/**
	 * Object.clone copies fields shallowly, so the copy refers to the same TimeShiftStatus object
	 * as the original: replacing it through setTimeShiftStatus on one leaves the other alone, but
	 * changes inside that shared object show in both.
	 */
	public TestPhaseStatus copy() {
		try {
			return (TestPhaseStatus) this.clone();
		} catch (CloneNotSupportedException e) {
			// The class implements Cloneable, so clone does not throw here; the catch only
			// satisfies the checked exception.
			throw new IllegalStateException("This exception should never happen", e);
		}
	}

	@Override
	public String toString() {
		return "TestPhaseStatus{" + 
				"localPhaseNumber=" + localPhaseNumber +
				",globalPhaseNumber=" + globalPhaseNumber +
				",phaseStartTime=" + phaseStartTime +
				",scheduled=" + scheduledTime +
				",timeShiftStatus=" + timeShiftStatus +
				",started=" + startedTime +
				",finished=" + finishedTime + 
				'}';
	}

	/**
	 * Marks the phase finished at endTime. A phase that was scheduled but never started is treated
	 * as starting at endTime, so it shows zero length: scheduled 100, started -1, closePhase(500)
	 * gives started 500 and finished 500. A phase that was never scheduled keeps started at -1.
	 */
	public void closePhase(long endTime) {
		if((scheduledTime != TestStatusUtil.UNDEFINED_TIME) && (startedTime == TestStatusUtil.UNDEFINED_TIME)) {
			setStartedTime(endTime);
		}
		
		setFinishedTime(endTime);
	}

    /**
     * Writes a testPhase element at indent level shift, with its properties one level deeper
     * through addProperty, and any time shift as a nested element at shift + 1. Undefined times
     * appear as -1, and a null phaseStartTime appears as the text null.
     */
    public void toXML(int shift, StringBuilder builder) {
    	startObject(builder,shift, "testPhase");
    	addProperty(builder, shift, "localPhaseNumber", localPhaseNumber);
    	addProperty(builder, shift, "globalPhaseNumber", globalPhaseNumber);
    	addProperty(builder, shift, "phaseStartTime", phaseStartTime);
    	addProperty(builder, shift, "scheduled", scheduledTime);
    	addProperty(builder, shift, "started", startedTime);
    	addProperty(builder, shift, "finished", finishedTime);
    	if(timeShiftStatus != null) {
    		timeShiftStatus.toXML(shift + 1, builder);
    	}
    	endObject(builder, shift, "testPhase");
	}

}
