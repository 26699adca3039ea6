/*
 * Result of one processTimeshift call: the step that failed, or SUCCESS.
 */
package com.belvodex.istf.exec.core.coordinator.phase;

public enum TimeshiftingOutcome {
	BACK_TIMESHIFT_ERROR,
	TIMESHIFT_SETTING_ERROR,
	NOT_ACTUAL_TIME_ERROR,
	FATAL_ERROR, SUCCESS
}
