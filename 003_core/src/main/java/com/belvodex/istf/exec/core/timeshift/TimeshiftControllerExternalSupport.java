/*
 * Links the timeshift controller to the rest of the framework. It builds the time service wrapper
 * from the class and properties file named in CoreConfig. It forwards timeshift readiness and
 * failures to the main coordinator's phase coordinator, and job execution and lock release to its
 * job coordinator. The only state it keeps is the coordinator reference; sub-coordinators are
 * looked up again on each call.
 */
package com.belvodex.istf.exec.core.timeshift;

import com.belvodex.istf.exec.commons.ExternalSupport;
import com.belvodex.istf.exec.commons.job.Job;
import com.belvodex.istf.exec.commons.timeservice.TimeService;
import com.belvodex.istf.exec.commons.timeservice.TimeServiceWrapper;
import com.belvodex.istf.exec.commons.timeservice.TimeServiceWrapperFactory;
import com.belvodex.istf.exec.commons.timeshift.Timeshift;
import com.belvodex.istf.exec.core.config.CoreConfig;
import com.belvodex.istf.exec.core.coordinator.MainCoordinator;

public final class TimeshiftControllerExternalSupport implements ExternalSupport {

	private final MainCoordinator mainCoordinator;

	//protected ctor

	protected TimeshiftControllerExternalSupport(MainCoordinator mainCoordinator) {
		// The class is final, so the protected constructor is reachable only from this package.
		this.mainCoordinator = mainCoordinator;
	}

	public TimeServiceWrapper createTimeServiceWrapper() {
		// Settings are read from CoreConfig at call time, so the configuration must be loaded
		// before the controller is constructed.
		return TimeServiceWrapperFactory.createTimeServiceWrapper(
			TimeServiceWrapper.class, TimeService.class,
			CoreConfig.getInstance().getTimeServiceClass(),
			CoreConfig.getInstance().getTimeServicePropertiesFile(),
			CoreConfig.getTimeServiceClassProperty());
	}

	public boolean receiveTimeshiftReady(Timeshift timeshift, boolean isSuccess) {
		return mainCoordinator.getPhaseCoordinator().receiveTimeshiftReady(timeshift, isSuccess); //return isAllTimeshiftsReady flag
	}

	public void receiveTimeServiceFailure(String errorMsg) {
		mainCoordinator.getPhaseCoordinator().receiveTimeServiceFailure(errorMsg);
	}

	public void receiveTimephaseFailure(String errorMsg) {
		mainCoordinator.getPhaseCoordinator().receiveTimephaseFailure(errorMsg);
	}

	public boolean executeJob(Job job) {
		// The controller passes this result back unchanged as isSharedSuccess to releaseJobLocks.
		return mainCoordinator.getJobCoordinator().executeJob(job);
	}

	public void releaseJobLocks(Job job, boolean isSharedSuccess) {
		mainCoordinator.getJobCoordinator().releaseJobLocks(job, isSharedSuccess);
	}

}
