/*
 * Passes one job between the test thread that owns it and a coordinating thread, meeting at locks
 * keyed by the job id. The owner calls waitAndExecute and blocks until the coordinator either
 * calls release, after which it returns without running anything, or calls executeJob. In that
 * case the owner runs the callback, marks the job EXECUTED, wakes the coordinator and blocks
 * again. The state field and the volatile flags carry results between the two threads. If the
 * coordinator's wait fails, it marks the job fatal and failed and interrupts the owner.
 */
package com.belvodex.istf.exec.core.coordinator.job;

import static com.belvodex.istf.exec.core.coordinator.job.ClientJobState.CREATED;
import static com.belvodex.istf.exec.core.coordinator.job.ClientJobState.DEFERRED;
import static com.belvodex.istf.exec.core.coordinator.job.ClientJobState.EXECUTED;
import static com.belvodex.istf.exec.core.coordinator.job.ClientJobState.EXECUTING;
import static com.belvodex.istf.exec.core.coordinator.job.ClientJobState.FAILED;
import static com.belvodex.istf.exec.core.coordinator.job.ClientJobState.RELEASED;
import static com.belvodex.istf.exec.core.coordinator.job.ClientJobState.REQUESTED;
import static com.belvodex.istf.exec.core.coordinator.thread.TestThreadState.BLOCKED_BY_JOB_EXECUTION;
import static com.belvodex.istf.exec.core.coordinator.thread.TestThreadState.JOB_ACTIVITY;

import com.belvodex.istf.exec.commons.job.Job;
import com.belvodex.istf.exec.commons.time.DurationTemporalAmount;
import com.belvodex.istf.exec.commons.util.ObjectUtils;
import com.belvodex.istf.exec.core.Utils;

import java.time.temporal.TemporalAmount;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientJob {
	private static final Logger log = LoggerFactory.getLogger(ClientJob.class);
	/**
	 * One counter for all instances, so the ids start at 1 and are unique within the process.
	 */
	private static final AtomicLong idGen = new AtomicLong();
	private final JobCoordinatorExternalSupport externalSupport;
	private final long clientJobId;
	private final Long ownerThreadId;
	/**
	 * The job id doubles as the key for the locks registered through externalSupport.
	 */
	private final Long lockKey;

	private final JobContext jobContext;
	private final Job job;
	private final Callable<Boolean> jobCallback;

	/**
	 * Written by both threads, hence the atomic reference and the volatile flags below.
	 */
	private final AtomicReference<ClientJobState> clientJobState = new AtomicReference<>();
	private volatile boolean isJobCallbackExecuted;
	private volatile boolean jobCallbackResult;
	private volatile boolean isFatalError;

	public ClientJob(JobCoordinatorExternalSupport externalSupport, JobContext jobContext, Job job, Callable<Boolean> jobCallback) {
		this.externalSupport = externalSupport;
		this.clientJobId = idGen.incrementAndGet();
		this.ownerThreadId = Utils.getCurrentThreadId();
		this.lockKey = clientJobId;
		this.jobContext = jobContext;
		this.job = job;
		this.jobCallback = jobCallback;
		this.clientJobState.set(CREATED);
	}

	public void registerLocks() {
		externalSupport.registerJobLocks(lockKey);
	}

	public void unregisterLocks() {
		externalSupport.unregisterJobLocks(lockKey);
	}

	/**
	 * Runs on the owner thread. The first wait ends when executeJob or release wakes this thread.
	 */
	public void waitAndExecute() {
		try {
			externalSupport.lockThreadForJobRequest(lockKey, null, true, false, this);
			// A released job, or one in any other state than EXECUTING, skips the callback.
			if (!isExecuting()) {
				return;
			}

			Long threadId = Utils.getCurrentThreadId();
			externalSupport.setTestThreadState(threadId, JOB_ACTIVITY);

			// execute job callback
			this.jobCallbackResult = executeCallback();

			// isFatalError is set by executeJob when its wait fails; the owner restores its
			// interrupt flag and aborts.
			if (isFatalError) {
				Utils.getCurrentThread().interrupt();
				throw new RuntimeException(String.format("Job is interrupted (threadId=%s)", threadId));
			}

			isJobCallbackExecuted = true;
			setClientJobState(EXECUTED);
			externalSupport.awakeThreadForJobExecution(lockKey);

			// The owner blocks a second time in BLOCKED_BY_JOB_EXECUTION after handing the result
			// back.
			externalSupport.lockThreadForJobRequest(lockKey, BLOCKED_BY_JOB_EXECUTION, false, false, this);
		} finally {
			// Runs on every exit path, including the early return and the throw.
			externalSupport.acquireThreadLimiterThread();
		}
	}

	/**
	 * Runs on the coordinating thread. It switches to EXECUTING before waking the owner, so the
	 * owner's isExecuting check sees the new state.
	 */
	public boolean executeJob() {
		long threadId = Utils.getCurrentThreadId();
		log.debug("ClientJob.executeJob (threadId={}, {})", threadId, this);

		// change state of ClientJob
		setClientJobState(EXECUTING);
		externalSupport.awakeThreadForJobRequest(lockKey);

		// wait until the owner thread has executed the job callback
		try {
			externalSupport.lockThreadForJobExecution(lockKey, this);
		} catch (Exception e) {
			String errMsg = String.format("ClientJob.executeJob. Error has occurred (threadId=%d, %s)", threadId, this);
			log.error(errMsg, e);

			jobCallbackResult = false;
			isFatalError = true;
			isJobCallbackExecuted = true;
			setFailed();
			log.warn("ClientJob.executeJob. Job TestThread is interrupted (threadId={}, jobThreadId={}, {})", threadId, ownerThreadId, this);
			externalSupport.interruptTestThread(ownerThreadId);
		}

		// On success this is the value the owner thread wrote before it woke this thread.
		return jobCallbackResult;
	}

	// mark job as released
	public void release() {
		long threadId = Utils.getCurrentThreadId();
		log.debug("ClientJob.releaseJobRequest (threadId={}, {})", threadId, this);

		// change state of ClientJob
		setClientJobState(RELEASED);
		externalSupport.awakeThreadForJobRequest(lockKey);
	}

	/**
	 * A Throwable from the callback is logged and counted as false, so it never reaches
	 * waitAndExecute.
	 */
	private boolean executeCallback() {
		long threadId = Utils.getCurrentThreadId();
		long startTime = Utils.getCurrentSystemTime();
		log.debug("--- job callback is executing... (threadId={}, {})", threadId, this);
		boolean result;
		String errMsg;
		try {
			result = jobCallback.call();
		} catch (Throwable t) {
			errMsg = String.format("Exception was caught when job was performing (threadId=%d, %s)", threadId, this);
			log.error(errMsg, t);
			result = false;
		}

		// A fatal error flagged by executeJob forces a false result even if the callback returned
		// true.
		if (isFatalError && result) {
			result = false;
		}

		long endTime = Utils.getCurrentSystemTime();
		TemporalAmount waitingTime = new DurationTemporalAmount(endTime - startTime);
		log.debug("--- job callback is executed (threadId={}, result={}, waiting: {}, {})", threadId, result, waitingTime, this);
		return result;
	}

	/**
	 * Precedence: the job's own priority, then the context's priority, then the context default.
	 * For example, a null job priority and a context priority of 5 give 5.
	 */
	public int getRealJobPriority() {
		if (job.getPriority() != null) {
			return job.getPriority();
		}
		if (jobContext.getJobPriority() != null) {
			return jobContext.getJobPriority();
		}
		return jobContext.getJobDefaultPriority();
	}

	public JobContext getJobContext() {
		return jobContext;
	}

	public Job getJob() {
		return job;
	}

	public Long getOwnerThreadId() {
		return ownerThreadId;
	}

	public boolean isForce() {
		return job.isForce();
	}

	public boolean isJobCallbackExecuted() {
		return isJobCallbackExecuted;
	}

	public boolean isJobCallbackResult() {
		return jobCallbackResult;
	}

	public boolean isFatalError() {
		return isFatalError;
	}

	public boolean isCreated() {
		return clientJobState.get() == CREATED;
	}

	public boolean isDeferred() {
		return clientJobState.get() == DEFERRED;
	}

	private boolean isExecuting() {
		return clientJobState.get() == EXECUTING;
	}

	public boolean isReleased() {
		return clientJobState.get() == RELEASED;
	}

	public boolean isFailed() {
		return clientJobState.get() == FAILED;
	}

	/**
	 * RELEASED and FAILED are the only end states; EXECUTED is not one of them.
	 */
	public boolean isFinished() {
		ClientJobState state = clientJobState.get();
		return state == RELEASED || state == FAILED;
	}

	public void setRequested() {
		setClientJobState(REQUESTED);
	}

	public void setDeferred() {
		setClientJobState(DEFERRED);
	}

	public void setFailed() {
		setClientJobState(FAILED);
	}

	/**
	 * getAndSet swaps the state atomically; a log line is written only when the state really
	 * changes.
	 */
	private void setClientJobState(ClientJobState newState) {
		ClientJobState oldState = clientJobState.getAndSet(newState);
		if (newState != oldState) {
			log.debug("ClientJob state is updated (clientJobState: '{}' -> '{}', {})", oldState.getDescription(), newState.getDescription(),
					this);
		}
	}

	/**
	 * The long overload unboxes ownerThreadId for the comparison.
	 */
	public boolean isEqualToThreadId(long threadId) {
		return threadId == ownerThreadId;
	}

	public boolean isEqualToThreadId(Long threadId) {
		return ObjectUtils.equal(threadId, ownerThreadId);
	}

	/**
	 * Identity is the generated id alone, so two jobs are equal only if they are the same
	 * instance.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		ClientJob other = (ClientJob)obj;
		return this.clientJobId == other.clientJobId;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(clientJobId);
	}

	@Override
	public String toString() {
		return "ClientJob{" + "clientJobId=" + clientJobId + ",ownerThreadId=" + ownerThreadId + ",clientJobState="
				+ clientJobState.get().getDescription() + ",callbackExecuted=" + isJobCallbackExecuted
				+ (isFatalError ? ",fatalError=" + isFatalError : "") + (isJobCallbackExecuted ? ",callbackResult=" + jobCallbackResult : "")
				+ ",force=" + job.isForce() + ",jobPriority=" + job.getPriority() + "," + job + '}';
	}
}
