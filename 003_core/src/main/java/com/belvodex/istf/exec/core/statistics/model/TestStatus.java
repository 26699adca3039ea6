/*
 * Holds the state of one test run: id, name, execution status, outcome, any failure, start and
 * finish times, source links and an ordered list of TestPhaseStatus entries. A new status starts
 * ACTIVE and RUNNING with undefined times. Phases are appended with addTestPhase, and the newest
 * is read back through getLastPhase. copy yields a snapshot whose phases are independent, and
 * toXML writes the test with its links and nested phases.
 */
package com.belvodex.istf.exec.core.statistics.model;

import static com.belvodex.istf.exec.core.statistics.model.TestStatusUtil.addProperty;
import static com.belvodex.istf.exec.core.statistics.model.TestStatusUtil.endObject;
import static com.belvodex.istf.exec.core.statistics.model.TestStatusUtil.startObject;

import com.belvodex.istf.exec.core.context.TestOutcome;
import com.belvodex.istf.exec.core.statistics.TestExecutionStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TestStatus implements Cloneable, Serializable {

	private static final long serialVersionUID = -1327088206990937214L;

	private Integer id;
	private String name;
	private TestExecutionStatus executionStatus = TestExecutionStatus.ACTIVE;
	private TestOutcome outcome = TestOutcome.RUNNING;
	
	private Throwable failure;
	private long testStartedTime = TestStatusUtil.UNDEFINED_TIME;
	private long testFinishedTime = TestStatusUtil.UNDEFINED_TIME;

	/**
	 * Phases are kept in the order they were added; getLastPhase relies on this order.
	 */
	private List<TestPhaseStatus> phases = new ArrayList<>();
	private List<String> htmlSourceLink = new ArrayList<>();

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public TestExecutionStatus getExecutionStatus() {
		return executionStatus;
	}

	public void setExecutionStatus(TestExecutionStatus executionStatus) {
		this.executionStatus = executionStatus;
	}

	public TestOutcome getOutcome() {
		return outcome;
	}

	public void setOutcome(TestOutcome outcome) {
		this.outcome = outcome;
	}

	public Throwable getFailure() {
		return failure;
	}

	public void setFailure(Throwable failure) {
		this.failure = failure;
	}

	public long getTestStartedTime() {
		return testStartedTime;
	}

	public void setTestStartedTime(long testStartedTime) {
		this.testStartedTime = testStartedTime;
	}

	public long getTestFinishedTime() {
		return testFinishedTime;
	}

	public void setTestFinishedTime(long testFinishedTime) {
		this.testFinishedTime = testFinishedTime;
	}

	/**
	 * Returns the live list, so callers can change the phases directly.
	 */
	public List<TestPhaseStatus> getPhases() {
		return phases;
	}

	public List<String> getHtmlSourceLink() {
		return htmlSourceLink;
	}

	public void setHtmlSourceLink(List<String> htmlSourceLink) {
		this.htmlSourceLink = htmlSourceLink;
	}

	public void addTestPhase(TestPhaseStatus testPhaseStatus) {
		phases.add(testPhaseStatus);
	}

	/**
	 * Plain difference with no check for UNDEFINED_TIME: with started 1000 and finished still -1
	 * it returns -1001, so the result is only a duration once both times are set.
	 */
	public long getTotalTime() {
		return testFinishedTime - testStartedTime;
	}

	/**
	 * Returns null rather than throwing when no phase has been added.
	 */
	public TestPhaseStatus getLastPhase() {
		return !phases.isEmpty() ? phases.get(phases.size() - 1) : null;
	}

	/**
	 * Each phase is copied, so changes to the copy's phases leave the original's alone.
	 * htmlSourceLink, failure and the other reference fields are still shared with the original
	 * through the shallow clone.
	 */
	public TestStatus copy() {
		try {
			TestStatus copy = (TestStatus) this.clone();
			// Replacing the list is needed because clone would otherwise leave both objects
			// sharing one phases list.
			copy.phases = new ArrayList<>(phases.size());
			phases.forEach((phase) -> copy.phases.add(phase.copy()));
			return copy;
		} catch (CloneNotSupportedException x) {
			throw new IllegalStateException("Unexpected exception", x);
		}
	}

	@Override
	public String toString() {
		return "TestStatus{" +
				"id=" + id +
				",name='" + name + '\'' +
				",executionStatus=" + executionStatus +
				",outcome=" + outcome+
				",failure=" + failure+
				",testStarted=" + testStartedTime +
				",testFinished=" + testFinishedTime + 
				",phases=" + phases + 
				",htmlSourceLink=" + htmlSourceLink + 
				'}';
	}

    /**
     * Writes a testStatus element in a fixed order: scalar properties first, then one
     * htmlSourceLink element per link, then each phase nested at shift + 1. The failure is written
     * through its toString, escaped, and a null failure appears as the text null.
     */
    public void toXML(int shift, StringBuilder builder) {
    	startObject(builder, shift, "testStatus");
    	addProperty(builder, shift, "id", id);
    	addProperty(builder, shift, "name", name);
    	addProperty(builder, shift, "executionStatus", executionStatus);
    	addProperty(builder, shift, "outcome", outcome);
    	addProperty(builder, shift, "failure", failure);
    	addProperty(builder, shift, "testStarted", testStartedTime);
    	addProperty(builder, shift, "testFinished", testFinishedTime);
    	htmlSourceLink.forEach(link -> {
    		addProperty(builder, shift, "htmlSourceLink", link);
    	});
    	phases.forEach(phase -> phase.toXML(shift + 1, builder));
    	endObject(builder, shift, "testStatus");
	}

}
