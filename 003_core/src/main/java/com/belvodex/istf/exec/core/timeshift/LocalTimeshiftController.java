/*
 * Turns timeshift and job requests into asynchronous work: callers put them on two unbounded
 * queues and return at once, and two daemon threads started by start() take them one at a time.
 * The timeshift thread sets the server time through the wrapper and reports the outcome to the
 * phase coordinator via externalSupport. It caches the timestamp only when that coordinator
 * answers true. The job thread executes each job, then releases its locks with the execution
 * result. start() must run before queued requests are served, and stop() interrupts both threads,
 * drops pending requests and stops the wrapper.
 */
package com.belvodex.istf.exec.core.timeshift;

import com.belvodex.istf.exec.commons.job.Job;
import com.belvodex.istf.exec.commons.timeservice.TimeServiceInfo;
import com.belvodex.istf.exec.commons.timeservice.TimeServiceWrapper;
import com.belvodex.istf.exec.commons.timeshift.Timeshift;
import com.belvodex.istf.exec.commons.timeshift.TimeshiftController;
import com.belvodex.istf.exec.commons.util.ObjectUtils;
import com.belvodex.istf.exec.core.Utils;
import com.belvodex.istf.exec.core.config.CoreConfig;
import com.belvodex.istf.exec.core.coordinator.MainCoordinator;

import java.time.LocalDateTime;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Timeshift controller that sets the server time through a locally created time service wrapper.
 */
public class LocalTimeshiftController implements TimeshiftController {

	private final static Logger log = LoggerFactory.getLogger(LocalTimeshiftController.class);

	/**
	 * Forwards readiness, failure and job calls to the main coordinator's phase and job
	 * coordinators.
	 */
	private final TimeshiftControllerExternalSupport externalSupport;
	private final TimeServiceWrapper timeServiceWrapper;
	/**
	 * Offering a null timeshift makes add() throw NullPointerException, which requestTimeshift
	 * reports as false.
	 */
	private final BlockingQueue<Timeshift> timeshiftRequestQueue = new LinkedBlockingQueue<Timeshift>();

	private Thread timeshiftRequestReaderThread;
	private final BlockingQueue<Job> jobRequestQueue = new LinkedBlockingQueue<Job>();

	private Thread jobRequestReaderThread;
	/**
	 * Last known server time, written from caller threads and the timeshift reader thread, hence
	 * atomic; getCurrentTime falls back to it when the wrapper read fails.
	 */
	private final AtomicReference<LocalDateTime> currentServerTime = new AtomicReference<LocalDateTime>();

	//public ctors
	public LocalTimeshiftController(MainCoordinator mainCoordinator) {
		this.externalSupport = new TimeshiftControllerExternalSupport(mainCoordinator);
		this.timeServiceWrapper = externalSupport.createTimeServiceWrapper();
	}

	@Override
	public void start() {
		log.debug("LocalTimeshiftController.start");

		try {
			timeServiceWrapper.start();
			// The optional adjustment runs before the first read, so the seeded value reflects the
			// adjusted clock.
			if(CoreConfig.getInstance().isTimeServiceAdjustTimeAtStartTests()){
				timeServiceWrapper.adjustServerTime();
			}
			// Seeds the cache before any reader thread exists, so currentServerTime is non-null
			// once start() returns normally.
			updateCurrentServerTime(timeServiceWrapper.getServerTime()); //init from concrete TimeServer

			//Timeshift reader thread
			timeshiftRequestReaderThread = new Thread(new TimeshiftRequestReader(), "TimeshiftRequestReader");
			// Daemon threads do not keep the JVM alive if stop() is never called.
			timeshiftRequestReaderThread.setDaemon(true);
			timeshiftRequestReaderThread.start();
			//Job reader thread
			jobRequestReaderThread = new Thread(new JobRequestReader(), "JobRequestReader");
			jobRequestReaderThread.setDaemon(true);
			jobRequestReaderThread.start();
		} catch (RuntimeException ex) {
			String errorMsg = String.format("TimeServiceException (start): %s", ex.getMessage());
			log.error(errorMsg, ex);
			receiveTimeServiceFailure(errorMsg);
			throw ex;
		}
	}

	@Override
	public void stop() {
		log.debug("LocalTimeshiftController.stop");

		// The interrupt makes take() throw; the reader re-sets the flag and its loop exits.
		// Nulling the field lets a repeated stop() skip the interrupt and lets a later start()
		// create fresh threads.
		if (timeshiftRequestReaderThread != null) {
			timeshiftRequestReaderThread.interrupt();
			timeshiftRequestReaderThread = null;
		}
		if (jobRequestReaderThread != null) {
			jobRequestReaderThread.interrupt();
			jobRequestReaderThread = null;
		}

		// Drops requests not yet taken; a request a reader already took is not undone.
		timeshiftRequestQueue.clear();
		jobRequestQueue.clear();

		timeServiceWrapper.stop(CoreConfig.getInstance().isTimeServiceAdjustTimeAtFinishTests());
	}

	//*** timeshift

	@Override
	public boolean requestTimeshift(Timeshift timeshift) {
		log.debug("LocalTimeshiftController.requestTimeshift (timeshift='{}')", timeshift);

		// True means queued, not applied; the real outcome reaches the phase coordinator later
		// through receiveTimeshiftReady.
		boolean isSuccess = true;
		try {
			timeshiftRequestQueue.add(timeshift);
		} catch (Exception ex) {
			isSuccess = false;
			log.error(ex.getMessage(), ex);
		}

		return isSuccess;
	}

	public boolean receiveTimeshiftReady(Timeshift timeshift, boolean isSuccess) {
		log.debug("LocalTimeshiftController.receiveTimeshiftReady (timeshift='{}', isSuccess='{}')", timeshift, isSuccess);

		// A true answer makes processTimeshift copy the timestamp into currentServerTime.
		return externalSupport.receiveTimeshiftReady(timeshift, isSuccess); //return isAllTimeshiftsReady flag (return from phase coordinator)
	}

	@Override
	public void releaseTimeshift(Timeshift timeshift) {
		log.debug("LocalTimeshiftController.releaseTimeshift (timeshift='{}')", timeshift);
		//empty -- nothing to release for local timeshift controller
	}

	@Override
	public boolean releaseTimeshiftAndRequestNew(Timeshift released, Timeshift requested) {
		log.debug("LocalTimeshiftController.releaseTimeshiftAndRequestNew (released='{}', requested='{}')", released, requested);

		// releaseTimeshift does nothing here, so this behaves exactly like
		// requestTimeshift(requested).
		releaseTimeshift(released);
		return requestTimeshift(requested); //return isRequestQueued flag
	}

	//*** job

	@Override
	public void requestJob(Job job) {
		log.debug("LocalTimeshiftController.requestJob (job='{}')", job);

		// Unlike requestTimeshift, a queueing failure here is rethrown as an unchecked exception
		// instead of returned as false.
		try {
			jobRequestQueue.add(job);
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}

	public boolean receiveJobExecution(Job job) {
		// Called on the job reader thread; the result is passed straight to receiveJobReady as
		// isSharedSuccess.
		return externalSupport.executeJob(job); //return isSharedSuccess flag
	}

	public void receiveJobReady(Job job, boolean isSharedSuccess) {
		externalSupport.releaseJobLocks(job, isSharedSuccess);
	}

	//*** time & timephase

	@Override
	public LocalDateTime getCurrentTime() {
		// Re-reads the wrapper on every call; if the read throws, the error is logged and the last
		// cached value is returned instead.
		try {
			updateCurrentServerTime(timeServiceWrapper.getServerTime());
		} catch (Exception ex) {
			log.error(String.format("TimeServiceException (getCurrentServerTime): %s", ex.getMessage()), ex);
		}
		return currentServerTime.get();
	}

	@Override
	public LocalDateTime registerInCurrentTimephase() {
		log.debug("LocalTimeshiftController.registerInCurrentTimephase");

		// No shared timephase is kept locally, so registering just yields the current server time.
		return getCurrentTime();
	}

	public void receiveCurrentTimephase(LocalDateTime timestamp) {
		log.debug("LocalTimeshiftController.receiveCurrentTimephase (timestamp='{}')", timestamp);

		//empty -- don't use current time
	}

	public void receiveTimeServiceFailure(String errorMsg) {
		externalSupport.receiveTimeServiceFailure(errorMsg);
	}

	public void receiveTimephaseFailure(String errorMsg) {
		externalSupport.receiveTimephaseFailure(errorMsg);
	}

	public TimeServiceInfo getTimeServiceInfo() {
		return timeServiceWrapper.getTimeServiceInfo();
	}

	//private classes and methods

	private class TimeshiftRequestReader implements Runnable {
		@Override
		public void run() {
			Thread thread = Utils.getCurrentThread();
			log.debug("TimeshiftRequestReader.start (threadId={}, threadName='{}')", thread.getId(), thread.getName());

			while (!thread.isInterrupted()) {
				try {
					Timeshift timeshift = timeshiftRequestQueue.take();
					processTimeshift(timeshift);
				} catch (InterruptedException ex) {
					log.warn("{} is interrupted (threadId={})", thread.getName(), thread.getId());
					// Catching InterruptedException clears the flag, so it is set again for the
					// while check to see and end the loop.
					thread.interrupt();
				}
			}
		}
	}

	private class JobRequestReader implements Runnable {
		@Override
		public void run() {
			Thread thread = Utils.getCurrentThread();
			log.debug("JobRequestReader.start (threadId={}, threadName='{}')", thread.getId(), thread.getName());

			while (!thread.isInterrupted()) {
				try {
					// Jobs run strictly in queue order, one at a time, and each job's lock release
					// happens only after its own execution.
					Job job = jobRequestQueue.take();
					boolean isExecuted = receiveJobExecution(job);
					receiveJobReady(job, isExecuted);
				} catch (InterruptedException ex) {
					log.warn("{} is interrupted (threadId={})", thread.getName(), thread.getId());
					thread.interrupt();
				}
			}
		}
	}

	private void processTimeshift(Timeshift timeshift) {
		log.debug("LocalTimeshiftController.processTimeshift BEGIN (timeshift='{}')", timeshift);

		// Stays false if setServerTime throws; the failure is still reported to the phase
		// coordinator below.
		boolean isSuccess = false;
		try {
			timeServiceWrapper.setServerTime(timeshift.getTimestamp());
			isSuccess = true;
		} catch (Exception ex) {
			log.error(String.format("TimeshiftException (timeshift='%s', threadId='%d'): %s",
				timeshift, Utils.getCurrentThreadId(), ex.getMessage()), ex);
		}

		// Example: setServerTime succeeds but the coordinator returns false; the cache keeps its
		// old value until the next getCurrentTime read.
		if (receiveTimeshiftReady(timeshift, isSuccess)) {
			updateCurrentServerTime(timeshift.getTimestamp()); //update current time
		}
		log.debug("LocalTimeshiftController.processTimeshift END (timeshift='{}', isSuccess='{}')", timeshift, isSuccess);
	}

	private void updateCurrentServerTime(LocalDateTime newDateTime) {
		// getAndSet swaps atomically, so each concurrent update logs the value it actually
		// replaced; on the first call from start the old value is null.
		LocalDateTime oldDateTime = currentServerTime.getAndSet(newDateTime);
		if (!ObjectUtils.equal(oldDateTime, newDateTime)) {
			log.debug("currentServerTime is updated: '{}' -> '{}'", oldDateTime, newDateTime);
		}
	}

}
