/*
 * Declares a component that takes requests for Timeshift values, collects readiness replies for
 * them and releases them, schedules and confirms Job execution, reports the current time and
 * timephase, and receives time service and timephase failures.
 */
package com.belvodex.istf.exec.commons.timeshift;

import com.belvodex.istf.exec.commons.Component;
import com.belvodex.istf.exec.commons.job.Job;
import com.belvodex.istf.exec.commons.timeservice.TimeServiceInfo;

import java.time.LocalDateTime;

public interface TimeshiftController extends Component {
	boolean requestTimeshift(Timeshift timeshift);

	boolean receiveTimeshiftReady(Timeshift timeshift, boolean isReady);

	void releaseTimeshift(Timeshift timeshift);

	/**
	 * Releases the current timeshift and requests the next one in a single call; what the boolean
	 * means is left to implementations.
	 */
	boolean releaseTimeshiftAndRequestNew(Timeshift currentTimeshift, Timeshift requestedTimeshift);

	void requestJob(Job job);

	boolean receiveJobExecution(Job job);

	void receiveJobReady(Job job, boolean isReady);

	LocalDateTime getCurrentTime();

	LocalDateTime registerInCurrentTimephase();

	void receiveCurrentTimephase(LocalDateTime timephase);

	void receiveTimeServiceFailure(String message);

	void receiveTimephaseFailure(String message);

	TimeServiceInfo getTimeServiceInfo();
}
