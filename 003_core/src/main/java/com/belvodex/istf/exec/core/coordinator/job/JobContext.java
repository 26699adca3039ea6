/*
 * Coordinates one job key shared by several test threads. Each thread calls requestJob, which
 * registers a ClientJob, requests either this job, another deferred job here or one offered by the
 * coordinator, defers the rest, then calls waitAndExecute with no lock held. executeJob runs the
 * base client job or the best alternative; releaseJobLocks settles the shared result, marks the
 * context executed and releases client jobs that need not run. One shared Boolean result, an
 * executed flag and a sticky fatal flag decide whether later client jobs are skipped or retried;
 * this state changes under jobContextLock.
 */
package com.belvodex.istf.exec.core.coordinator.job;

import com.belvodex.istf.exec.commons.job.Job;
import com.belvodex.istf.exec.commons.job.JobKey;
import com.belvodex.istf.exec.commons.util.DateUtils;
import com.belvodex.istf.exec.commons.util.ObjectUtils;
import com.belvodex.istf.exec.core.TestCoordinatorException;
import com.belvodex.istf.exec.core.Utils;
import com.belvodex.istf.exec.core.coordinator.thread.TestThreadState;

import java.time.LocalDateTime;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobContext {

    private static final Logger log = LoggerFactory.getLogger(JobContext.class);

    /**
     * Static, so every instance draws a distinct id, which equals compares.
     */
    private static final AtomicLong idGen = new AtomicLong();

    private final JobCoordinatorExternalSupport externalSupport;
    private final JobCoordinator jobCoordinator;
    private final long jobContextId;
    private final JobKey jobKey;
    /**
     * Java monitors are re-entrant, so logging this inside a locked block, where toString takes
     * this lock again, does not block.
     */
    private final Object jobContextLock = new Object();
    private final ClientJobsHolder clientJobsHolder;
    private final Integer jobPriority;
    private boolean isJobContextRequested;
    private boolean isJobContextExecuted;
    /**
     * Null until a first result is recorded; getJobContextResultValue reads null as failure.
     */
    private Boolean jobContextResult;
    /**
     * Once set it stays set, and from then on every client job counts as already executed, so none
     * is retried.
     */
    private boolean isFatalError;

    public JobContext(JobCoordinatorExternalSupport externalSupport, JobCoordinator jobCoordinator, JobKey jobKey, Integer jobPriority) {
        this.externalSupport = externalSupport;
        this.jobCoordinator = jobCoordinator;
        this.jobContextId = idGen.incrementAndGet();
        this.jobKey = jobKey;
        this.clientJobsHolder = new ClientJobsHolder(this);
        this.jobPriority = jobPriority;
    }

    /**
     * Returns the shared result. Locks are taken as jobRequestLock then jobContextLock; the
     * context lock is dropped between the two inner blocks while the coordinator is asked for an
     * alternative context.
     */
    public boolean requestJob(Job job, Callable<Boolean> jobCallback, Object jobRequestLock) {
        Long threadId = Utils.getCurrentThreadId();
        ClientJob clientJob;
        synchronized (jobRequestLock) {
            boolean isRequested;
            synchronized (jobContextLock) {
                clientJob = new ClientJob(externalSupport, this, job, jobCallback);
                log.debug("clientJob is created: {}", clientJob);
                // If the context already ran and this job needs no retry, the result is returned
                // at once and the new ClientJob is neither registered nor added.
                boolean isExecuted = isClientJobAlreadyExecuted(clientJob);
                if (isExecuted) {
                    log.info("job should not be executed, because another job execution has been finished earlier (method='requestJob', threadId={}, result={}, {}, {})",
                            threadId, getResultStr(jobContextResult), job, this);
                    return getJobContextResultValue();
                }
                clientJob.registerLocks();
                clientJobsHolder.addClientJob(clientJob);
                log.debug("clientJob is added to jobContext (threadId={}, {}, {})", threadId, clientJob, this);

                // A request may start only when the coordinator reports no active tests for this
                // thread and every other client job here is finished, deferred or this thread's
                // own created job.
                isRequested = !jobCoordinator.doActiveTestsExist(threadId)
                        && clientJobsHolder.isAllOtherClientJobsDeferred(threadId);
            }

            JobContextResult altJobContextResult = null;
            if (isRequested) {
                altJobContextResult = jobCoordinator.getAltJobContext(job.getTimestamp());
                // The alternative is dropped when it is this same context or when its client job
                // does not outrank the new one.
                if (altJobContextResult != null && ObjectUtils.equal(altJobContextResult.getJobContext(), this)) {
                    altJobContextResult = null;
                }
                if (altJobContextResult != null && !ClientJobsHolder.hasFirstPriority(altJobContextResult.getClientJob(), clientJob,
                        null, isJobEnablePriorities())) {
                    altJobContextResult = null;
                }
                log.debug("altJobContext (threadId={}, {})", threadId,
                        altJobContextResult != null ? altJobContextResult.getJobContext() : null);
                log.debug("outerAltClientJob (threadId={}, {})", threadId,
                        altJobContextResult != null ? altJobContextResult.getClientJob() : null);
            }

            synchronized (jobContextLock) {
                if (isRequested) {
                    // Best requestable job of this context with the current thread as active
                    // thread, dropped when it is the new job itself or does not outrank it.
                    ClientJob innerAltClientJob = clientJobsHolder.getClientJobForRequesting(threadId);
                    if (ObjectUtils.equal(innerAltClientJob, clientJob)) {
                        innerAltClientJob = null;
                    }
                    if (innerAltClientJob != null && !ClientJobsHolder.hasFirstPriority(innerAltClientJob, clientJob,
                            null, isJobEnablePriorities())) {
                        innerAltClientJob = null;
                    }
                    log.debug("innerAltClientJob (threadId={}, {})", threadId, innerAltClientJob);

                    // When both alternatives survive, the outer one is kept only if it outranks
                    // the inner one.
                    if (altJobContextResult != null && innerAltClientJob != null &&
                            !ClientJobsHolder.hasFirstPriority(altJobContextResult.getClientJob(), innerAltClientJob,
                                    null, isJobEnablePriorities())) {
                        altJobContextResult = null;
                    }

                    // One job is requested: outer alternative, else inner alternative, else the
                    // new job; in the first two cases the new job is deferred below. The other
                    // context's lock is taken while this one is held, and a
                    // TestCoordinatorException from the request propagates out of requestJob.
                    if (altJobContextResult != null) {
                        // активируем другой jobContext
                        altJobContextResult.getJobContext().requestDeferredJob(altJobContextResult.getClientJob(), "alternative-jobContext");
                        isRequested = false;
                    } else if (innerAltClientJob != null) {
                        // активируем другой clientJob этого jobContext
                        performRequestingClientJob(innerAltClientJob, "alternative-innerClientJob");
                        isRequested = false;
                    } else {
                        // активируем собственный clientJob
                        performRequestingClientJob(clientJob, "base");
                    }
                }

                // Reached both when requesting was not allowed and when another job was requested
                // instead.
                if (!isRequested) {
                    externalSupport.setTestThreadState(threadId, TestThreadState.BLOCKED_BY_JOB_WAITING);
                    clientJob.setDeferred();
                    log.debug("clientJob is deferred (threadId={}, {}, {})", threadId, clientJob, toShortString());
                }
                log.info("clientJob is waiting... (threadId={}, {}, {})", threadId, clientJob, toShortString());
            }
        }

        // Called with no lock held, so other threads can request, execute and release on this
        // context meanwhile.
        clientJob.waitAndExecute();

        boolean jobContextResultValue;
        // Read under the lock because executeJob and releaseJobLocks may have changed the result
        // meanwhile.
        synchronized (jobContextLock) {
            log.info("job is finished (threadId={}, result={}, {}, {})", threadId, getResultStr(jobContextResult), clientJob, this);
            jobContextResultValue = getJobContextResultValue();
        }
        return jobContextResultValue;
    }

    /**
     * Кандидаты на запрос должны быть уже ранее в статусе DEFERRED.
     */
    public void requestDeferredJob(ClientJob clientJob, String logName) {
        synchronized (jobContextLock) {
            performRequestingClientJob(clientJob, logName);
        }
    }

    /**
     * The owner thread state, the job and the requested flag are all set before externalSupport is
     * called; the owner differs from the current thread when an alternative job is requested.
     */
    private void performRequestingClientJob(ClientJob clientJob, String logName) {
        long threadId = Utils.getCurrentThreadId();
        Long clientJobThreadId = clientJob.getOwnerThreadId();

        log.info("'{}' clientJob is requesting... (threadId={}, {}, {})", logName, threadId, clientJob, toShortString());

        externalSupport.setTestThreadState(clientJobThreadId, TestThreadState.BLOCKED_BY_JOB_REQUESTING);
        clientJob.setRequested();
        setJobContextRequested(true);

        try {
            externalSupport.requestJob(clientJob.getJob());
        } catch (Exception e) {
            String errMsg = String.format("Cannot request '%s' clientJob (threadId=%d, %s, %s)", logName, threadId, clientJob, toShortString());
            log.debug(errMsg, e);
            if (clientJobThreadId == threadId) {
                externalSupport.setTestThreadState(clientJobThreadId, TestThreadState.TEST_ACTIVITY);
                clientJob.setFailed();
            } else {
                externalSupport.setTestThreadState(clientJobThreadId, TestThreadState.BLOCKED_BY_JOB_WAITING);
                clientJob.setDeferred();
            }

            setJobContextRequested(false);

            throw new TestCoordinatorException(errMsg, e);
        }

        log.info("'{}' clientJob is requested (threadId={}, {}, {})", logName, threadId, clientJob, toShortString());
    }

    /**
     * Returns false when nothing ran, otherwise the shared result after the runs.
     */
    public boolean executeJob(Job job) {
        long threadId = Utils.getCurrentThreadId();
        synchronized (jobContextLock) {
            ClientJob baseClientJob = clientJobsHolder.getClientJob(job);
            log.debug("JobContext.executeJob BEGIN (threadId={}, job: {}, baseClientJob: {}, {})", threadId, job, baseClientJob, toShortString());
            if (baseClientJob == null) {
                log.warn("clientJob cannot be null (threadId={}, {}, {})", threadId, job, this);
            }

            boolean isExecuted = false;
            if (baseClientJob != null && canClientJobBeExecuted(baseClientJob)) {
                performExecutingClientJob(baseClientJob, "base");
                isExecuted = true;
            }
            // Example: with priorities on and the base job run, the loop is skipped; if the base
            // job could not run, one alternative runs and the loop stops. With priorities off it
            // runs whatever getClientJobForExecuting returns until null; once the context is
            // executed only jobs needing a retry qualify.
            while (!isExecuted || !isJobEnablePriorities()) { // с приоритетами выполняется только одна задача, без них - все доступные
                ClientJob altClientJob = clientJobsHolder.getClientJobForExecuting();
                if (altClientJob == null) {
                    break;
                }
                performExecutingClientJob(altClientJob, "alternative");
                isExecuted = true;
            }

            if (!isExecuted) {
                log.error("JobContext was not executed (threadId={}, job: {}, baseClientJob: {}, {})", threadId, job, baseClientJob, toShortString());
                return false;
            }

            // Logs each unfinished job that could not run, or that was skipped because another
            // client job already produced the result.
            Predicate<ClientJob> predicate = clientJob -> !clientJob.isFinished();
            Consumer<ClientJob> logConsumer = clientJob -> {
                if (!isClientJobAlreadyExecuted(clientJob)) {
                    log.error("clientJob cannot be executed (threadId={}, {}, {})", threadId, clientJob, toShortString());
                } else if (!clientJob.isJobCallbackExecuted() && !isJobEnablePriorities()) { // остальные клиентобы не нужно перезапускать
                    log.debug("clientJob should not be executed, because another clientJob has been done earlier "
                            + "(method='executeJob', threadId={}, isSuccess={}, {}, {})", threadId, jobContextResult, clientJob, toShortString());
                }
            };
            clientJobsHolder.forEach(logConsumer, predicate);

            log.debug("JobContext.executeJob END (threadId={}, job: {}, baseClientJob: {}, {})", threadId, job, baseClientJob, toShortString());
            return getJobContextResultValue();
        }
    }

    /**
     * Each run overwrites the shared result, so after several runs the last one's result stands;
     * the fatal flag only turns on.
     */
    private void performExecutingClientJob(ClientJob clientJob, String logName) {
        boolean jobResult = clientJob.executeJob();
        setJobContextExecuted(); // при ошибке при вызове clientJob.executeJob setJobContextExecuted не выполнится
        setJobContextResult(jobResult);
        if (clientJob.isFatalError() && !isFatalError) {
            isFatalError = true;
        }
        log.debug("'{}' clientJob was executed (threadId={}, result={}, {}, {})", logName,
                Utils.getCurrentThreadId(), getResultStr(jobResult), clientJob, toShortString());
    }

    /**
     * Examples: an executed false result stays false when sharedResult is true and retry of failed
     * jobs is off; a true result becomes false when sharedResult is false; before any run
     * sharedResult is taken as is.
     */
    public void releaseJobLocks(Job job, boolean sharedResult) {
        long threadId = Utils.getCurrentThreadId();
        synchronized (jobContextLock) {
            log.debug("JobContext.releaseJobLocks BEGIN (threadId={}, sharedResult={}, job={}, {})", threadId, sharedResult, job, toShortString());

            if (!isJobContextExecuted || getJobContextResultValue() || this.isJobFailedjobsRetryAgain()) {
                setJobContextResult(sharedResult);
            }
            setJobContextExecuted(); // при ошибке при вызове clientJob.executeJob setJobContextExecuted не выполнится

            log.debug("job was executed (threadId={}, finalResult={}, {}, {})", threadId, getResultStr(jobContextResult), job, toShortString());

            // Only unfinished jobs that count as already executed are released; jobs that still
            // need a retry stay waiting.
            Predicate<ClientJob> predicate = clientJob -> {
                return !clientJob.isFinished() && isClientJobAlreadyExecuted(clientJob);
            };
            Consumer<ClientJob> releasedConsumer = clientJob -> {
                if (!clientJob.isJobCallbackExecuted()) {
                    log.info("job should not be executed, because another job execution has been done earlier "
                            + "(method='releaseJob', threadId={}, isSuccess={}, {}, {})", threadId, jobContextResult, clientJob, toShortString());
                }
                clientJob.release();
            };
            clientJobsHolder.forEach(releasedConsumer, predicate);

            setJobContextRequested(false);

            log.debug("JobContext.releaseJobLocks END (threadId={}, sharedResult={}, jobContextResult={}, job={}, {})", threadId, sharedResult, jobContextResult, job, toShortString());
        }
    }

    public ClientJob getClientJobForRequesting(Set<Long> threadIds) {
        synchronized (jobContextLock) {
            return clientJobsHolder.getClientJobForRequesting(threadIds);
        }
    }

    public Long getActiveThreadId() {
        synchronized (jobContextLock) {
            return clientJobsHolder.getActiveThreadId();
        }
    }

    public void unregisterAllLocks() {
        synchronized (jobContextLock) {
            Consumer<ClientJob> consumer = clientJob -> clientJob.unregisterLocks();
            clientJobsHolder.forEach(consumer);
            log.debug("JobContext is unregistered ({})", this);
        }
    }

    /**
     * ClientJobsHolder uses this check for both requesting and executing.
     */
    protected boolean canClientJobBeExecuted(ClientJob clientJob) {
        return !clientJob.isFinished()
                && !clientJob.isJobCallbackExecuted()
                && !isClientJobAlreadyExecuted(clientJob);
    }

    /**
     * Always false before the context has run; afterwards a job counts as executed if its own
     * callback ran, a fatal error was recorded, or it needs no retry. Example: after a failed run
     * with retry on, a non-force job whose callback never ran may run again.
     */
    private boolean isClientJobAlreadyExecuted(ClientJob clientJob) {
        return isJobContextExecuted
                && (clientJob.isJobCallbackExecuted() || isFatalError || !isThereNeedInRetry(clientJob));
    }

    /**
     * A force job always qualifies; others only when retry of failed jobs is on and the result is
     * not a success, a null result included.
     */
    private boolean isThereNeedInRetry(ClientJob clientJob) {
        return clientJob.isForce()
                || (isJobFailedjobsRetryAgain() && !getJobContextResultValue());
    }

    public boolean isJobContextRequested() {
        synchronized (jobContextLock) {
            return this.isJobContextRequested;
        }
    }

    private void setJobContextRequested(boolean requested) {
        this.isJobContextRequested = requested;
    }

    private void setJobContextExecuted() {
        this.isJobContextExecuted = true;
    }

    private boolean getJobContextResultValue() {
        return jobContextResult != null && jobContextResult;
    }

    private void setJobContextResult(boolean newResult) {
        Boolean oldResult = this.jobContextResult;
        // The null check must come first, because comparing newResult with oldResult unboxes
        // oldResult; an unchanged value is neither stored nor logged.
        if ((this.jobContextResult == null) || (newResult != oldResult)) {
            jobContextResult = newResult;
            log.debug("JobContext result is updated (result: '{}' -> '{}', {})", getResultStr(oldResult), getResultStr(newResult), toShortString());
        }
    }

    public boolean isEqualToTimestamp(LocalDateTime timestamp) {
        return DateUtils.equal(jobKey.getTimestamp(), timestamp);
    }

    private boolean isJobFailedjobsRetryAgain() {
        return jobCoordinator.isJobFailedjobsRetryAgain();
    }

    protected boolean isJobEnablePriorities() {
        return jobCoordinator.isJobEnablePriorities();
    }

    protected int getJobDefaultPriority() {
        return jobCoordinator.getJobDefaultPriority();
    }

    public Integer getJobPriority() {
        return jobPriority;
    }

    /**
     * Identity is the generated jobContextId, so two contexts for the same key are never equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        JobContext other = (JobContext) obj;
        return (jobContextId == other.jobContextId);
    }

    /**
     * Reads fields without taking the lock, so it belongs inside sections that already hold
     * jobContextLock; it leaves out the key and the statistics.
     */
    private String toShortString() {
        return "JobContext{" +
                "jobContextId=" + jobContextId +
                ",clients=" + clientJobsHolder.getSize() +
                ",requested=" + isJobContextRequested +
                ",executed=" + isJobContextExecuted + (isJobContextExecuted ? ",result=" + jobContextResult : "") +
                (isFatalError ? ",fatalError=" + isFatalError : "") +
                '}';
    }

    @Override
    public String toString() {
        synchronized (jobContextLock) {
            return "JobContext{" +
                    "jobContextId=" + jobContextId +
                    "," + jobKey +
                    ",jobPriority=" + jobPriority +
                    "," + clientJobsHolder.getStatistics() +
                    ",requested=" + isJobContextRequested +
                    ",executed=" + isJobContextExecuted + (isJobContextExecuted ? ",result=" + jobContextResult : "") +
                    (isFatalError ? ",fatalError=" + isFatalError : "") +
                    '}';
        }
    }

    private static String getResultStr(boolean result) {
        return result ? "SUCCESS" : "FAILURE";
    }

    /**
     * Calls passing the Boolean field bind here, so a missing shared result prints as "null".
     */
    private static String getResultStr(Boolean result) {
        if (result == null) {
            return "null";
        }
        return result ? "SUCCESS" : "FAILURE";
    }
}
