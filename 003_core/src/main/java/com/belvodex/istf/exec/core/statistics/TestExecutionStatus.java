/*
 * Execution state of a test in the statistics, each with a display label.
 */
package com.belvodex.istf.exec.core.statistics;

public enum TestExecutionStatus {

	ACTIVE("Active"),
	TIME_SHIFT("Time shift");

	private final String name;

	TestExecutionStatus(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

}
