/*
 * Top of the status tree for one test suite: suite-level times, name, url, the TestStatus of each
 * test and the TimeShiftStatus of each time shift. copy takes a deep snapshot in which time shifts
 * are ordered by start time. toXml turns the whole tree into indented XML text, with tests and
 * time shifts nested one level below the suite.
 */
package com.belvodex.istf.exec.core.statistics.model;

import static com.belvodex.istf.exec.core.statistics.model.TestStatusUtil.addProperty;
import static com.belvodex.istf.exec.core.statistics.model.TestStatusUtil.endObject;
import static com.belvodex.istf.exec.core.statistics.model.TestStatusUtil.startObject;

import com.belvodex.istf.exec.commons.util.ObjectUtils;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TestSuiteStatus implements Cloneable, Serializable {

	private static final long serialVersionUID = -690878473403173682L;
	/**
	 * Orders time shifts by their LocalDateTime start time; only copy uses it.
	 */
	private static final Comparator<TimeShiftStatus> TIMESHIFT_STATUS_COMPARATOR = (o1, o2) -> {
		return ObjectUtils.compare(o1.getStartTime(), o2.getStartTime());
	};
	private long startedTime = TestStatusUtil.UNDEFINED_TIME;
	private long finishedTime = TestStatusUtil.UNDEFINED_TIME;
	private LocalDateTime startTime;
	private String name;
	private String url;
	private List<TestStatus> tests = new ArrayList<>();
	private List<TimeShiftStatus> timeShifts = new ArrayList<>();
	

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

	public LocalDateTime getStartTime() {
		return startTime;
	}

	public void setStartTime(LocalDateTime startTime) {
		this.startTime = startTime;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Returns the live list; setTests replaces it, so addTest after setTests appends to the list
	 * that was passed in.
	 */
	public List<TestStatus> getTests() {
		return tests;
	}

	public void setTests(List<TestStatus> tests) {
		this.tests = tests;
	}

	public void addTest(TestStatus testStatus) {
		tests.add(testStatus);
	}

	public void addTimeShift(TimeShiftStatus timeShiftStatus) {
		timeShifts.add(timeShiftStatus);
	}

	/**
	 * Tests and time shifts are copied one by one, so the snapshot does not change when the
	 * original does. Only the copy's time shifts are sorted by start time; the original list keeps
	 * insertion order. Phases in the copied tests still refer to the original TimeShiftStatus
	 * objects, not to the copies held in timeShifts.
	 */
	public TestSuiteStatus copy() {
		try {
			TestSuiteStatus copy = (TestSuiteStatus)this.clone();
			copy.tests = new ArrayList<>(tests.size());
			tests.forEach(test -> copy.tests.add(test.copy()));
			copy.timeShifts = new ArrayList<>(timeShifts.size());
			timeShifts.forEach(timeShift -> copy.timeShifts.add(timeShift.copy()));
			Collections.sort(copy.timeShifts, TIMESHIFT_STATUS_COMPARATOR);
			return copy;
		}catch (CloneNotSupportedException x) {
			throw new IllegalStateException("Unexpected exception", x);
		}
	}

	public List<TimeShiftStatus> getTimeShifts() {
		return timeShifts;
	}

	public void setTimeShifts(List<TimeShiftStatus> timeShifts) {
		this.timeShifts = timeShifts;
	}

	@Override
	public String toString() {
		return "TestSuiteStatus{" + 
				"startTime=" + startTime +
				",name='" + name + '\'' +
				",tests=" + tests + 
				",timeShifts=" + timeShifts + 
				'}';
	}
	
	/**
	 * Starts at shift 0: the suite tag has no indent, its properties four spaces, each test tag
	 * four spaces and each phase tag eight. No XML declaration is written.
	 */
	public String toXml() {
		StringBuilder builder = new StringBuilder();
		toXML(0, builder);
		return builder.toString();
	}

	/**
	 * All tests are written before all time shifts, each in list order.
	 */
	public void toXML(int shift, StringBuilder builder) {
    	startObject(builder, shift, "testSuite");
    	addProperty(builder, shift, "name", name);
    	addProperty(builder, shift, "startTime", startTime);
    	addProperty(builder, shift, "url", url);
    	addProperty(builder, shift, "started", startedTime);
    	addProperty(builder, shift, "finished", finishedTime);
    	for (TestStatus test : tests) {
    		test.toXML(shift + 1, builder);
    	}
    	for (TimeShiftStatus timeShift : timeShifts) {
    		timeShift.toXML(shift + 1, builder);
    	}
		endObject(builder, shift, "testSuite");
	}
}
