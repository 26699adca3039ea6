/*
 * Coordinates job requests, deferred job requests, job execution and lock release between clients
 * and the server. requestJob checks its arguments, settles the force flag from configuration,
 * builds a Job and hands it to the JobContext for its key, creating that context through
 * JobContextsHolder on first use. requestDeferredJob later picks one context for a timestamp under
 * jobRequestLock, and executeJob and releaseJobLocks only work on contexts that an earlier
 * requestJob created. The holder, the external support object and jobRequestLock are shared with
 * every JobContext this class creates. removeJobContexts discards all contexts of a timestamp.
 */
package com.belvodex.istf.exec.core.coordinator.job;

import com.belvodex.istf.exec.commons.Component;
import com.belvodex.istf.exec.commons.job.Job;
import com.belvodex.istf.exec.commons.job.JobKey;
import com.belvodex.istf.exec.commons.job.JobPrioritySupport;
import com.belvodex.istf.exec.commons.timeshift.TimeshiftController;
import com.belvodex.istf.exec.core.TestCoordinatorException;
import com.belvodex.istf.exec.core.Utils;
import com.belvodex.istf.exec.core.config.CoreConfig;
import com.belvodex.istf.exec.core.coordinator.MainCoordinator;
import com.belvodex.istf.exec.core.coordinator.lock.LockCoordinator;
import com.belvodex.istf.exec.core.coordinator.test.TestCoordinator;
import com.belvodex.istf.exec.core.coordinator.thread.ThreadCoordinator;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a coordination of job in client-server environment.
 */
public class JobCoordinator implements Component {

    private static final Logger log = LoggerFactory.getLogger(JobCoordinator.class);

    /**
     * Bundle of lock, thread, test and timeshift collaborators, handed to every JobContext created
     * here.
     */
    private final JobCoordinatorExternalSupport externalSupport;

    /**
     * true if the client can request forced execution of a job
     */
    private final boolean jobAllowForceClient;

    /**
     * true if the server forces execution of all jobs by itself
     */
    private final boolean jobAlwaysForce;

    /**
     * true if failed job should be executed one more time
     */
    private final boolean jobFailedjobsRetryAgain;

    /**
     * true if job is waiting for locked test threads for executing
     */
    private final boolean jobConsiderationOfTests;

    /**
     * flag for specifying priorities of jobs
     */
    private final boolean jobEnablePriorities;

    /**
     * job's default priority value
     */
    private final int jobDefaultPriority;
    /**
     * Lock guarding job requesting and releasing of job locks.
     */
    private final Object jobRequestLock = new Object();

    /**
     * Holding all necessary {@link JobContext}.
     */
    private final JobContextsHolder jobContextsHolder = new JobContextsHolder();

    /**
     * Job name to priority, read once at construction and wrapped as unmodifiable; consulted only
     * when jobEnablePriorities is true.
     */
    private final Map<String, Integer> jobPriorities;

    public JobCoordinator(LockCoordinator lockCoordinator, ThreadCoordinator threadCoordinator,
                          TestCoordinator testCoordinator, TimeshiftController timeshiftController,
                          boolean jobAllowForceClient, boolean jobAlwaysForce,
                          boolean jobFailedjobsRetryAgain, boolean jobConsiderationOfTests,
                          boolean jobEnablePriorities, int jobDefaultPriority,
                          String jobPrioritiesFile) {
        // The test coordinator and timeshift controller may be null, because the support object
        // checks both before use; the thread coordinator is called without such a check.
        this.externalSupport = new JobCoordinatorExternalSupport(lockCoordinator, threadCoordinator, testCoordinator, timeshiftController);
        this.jobAllowForceClient = jobAllowForceClient;
        this.jobAlwaysForce = jobAlwaysForce;
        this.jobFailedjobsRetryAgain = jobFailedjobsRetryAgain;
        this.jobConsiderationOfTests = jobConsiderationOfTests;
        this.jobEnablePriorities = jobEnablePriorities;
        this.jobDefaultPriority = jobDefaultPriority;
        jobPriorities = Collections.unmodifiableMap(JobPrioritySupport.initJobPriorities(jobPrioritiesFile, "istf-exec-core"));
    }

    /**
     * Takes the collaborators from the main coordinator and every flag, the default priority and
     * the priorities file from the CoreConfig singleton.
     */
    public JobCoordinator(MainCoordinator mainCoordinator) {
        this(mainCoordinator.getLockCoordinator(), mainCoordinator.getThreadCoordinator(),
                mainCoordinator.getTestCoordinator(), mainCoordinator.getController(),
                CoreConfig.getInstance().isJobAllowForceFromClient(), CoreConfig.getInstance().isJobAlwaysForce(),
                CoreConfig.getInstance().isJobFailedjobsRetryAgain(), CoreConfig.getInstance().isJobConsiderationOfTests(),
                CoreConfig.getInstance().isJobEnablePriorities(), CoreConfig.getInstance().getJobDefaultPriority(),
                CoreConfig.getInstance().getJobPrioritiesFile());
    }

    /**
     * Registers the job request and job execution lock groups; stop only logs and leaves existing
     * contexts in place.
     */
    public void start() {
        log.debug("JobCoordinator.start");
        externalSupport.registerLockGroups();
    }

    public void stop() {
        log.debug("JobCoordinator.stop");
    }

    /**
     * Requests a job execution.
     *
     * @param jobName             a name of the job
     * @param jobDateTime         a date and time of scheduling job
     * @param jobCallback         callback passed to the job context
     * @param isJobForceExecution true if the client requests forced execution of this job
     * @param jobPriority         priority of the job
     * @return result of the job request
     * @see Job
     */
    public boolean requestJob(String jobName, LocalDateTime jobDateTime, Callable<Boolean> jobCallback,
                              boolean isJobForceExecution, Integer jobPriority) {
        long threadId = Utils.getCurrentThreadId();
        log.debug("--- JobCoordinator.requestJob BEGIN (threadId={}, jobName='{}', jobDateTime='{}', " +
                        "jobForceExecution='{}', jobPriority={}, jobCallback='{}')",
                threadId, jobName, jobDateTime, isJobForceExecution, jobPriority, jobCallback);
        // The arguments are checked after the BEGIN log, so a rejected call still logs its raw
        // arguments; jobPriority is not checked and may be null.
        if (jobName == null) {
            String errorMsg = "jobName cannot be null";
            log.error(errorMsg);
            throw new TestCoordinatorException(errorMsg);
        }
        if (jobDateTime == null) {
            String errorMsg = "jobDateTime cannot be null";
            log.error(errorMsg);
            throw new TestCoordinatorException(errorMsg);
        }
        if (jobCallback == null) {
            String errorMsg = "jobCallback cannot be null";
            log.error(errorMsg);
            throw new TestCoordinatorException(errorMsg);
        }

        // && binds tighter than ||: the server setting wins, else the client's wish counts only if
        // clients are allowed to force. Example: jobAlwaysForce=false, jobAllowForceClient=false
        // and a client asking true gives false, and the change is logged.
        boolean isFinalForce = jobAlwaysForce || jobAllowForceClient && isJobForceExecution;
        if (isFinalForce != isJobForceExecution) {
            log.debug("jobForceExecution is updated ({} -> {}) (because jobAlwaysForce={}, " +
                            "jobAllowForceClient={}, clientJobForceExecution={})" +
                            " (jobName='{}', jobDateTime='{}')",
                    isJobForceExecution, isFinalForce, jobAlwaysForce, jobAllowForceClient,
                    isJobForceExecution, jobName, jobDateTime);
        }

        // The Job carries the adjusted force flag, not the one the client sent.
        Job job = new Job(jobName, jobDateTime, isFinalForce, jobPriority);
        log.info("Job is created: {}", job);

        JobKey jobKey = JobKey.of(job);
        // Used only when no context exists yet for this key; the context gets the configured
        // priority for the job name, or null.
        Supplier<JobContext> jobContextSupplier = () -> new JobContext(externalSupport, this, jobKey,
                getJobPriority(jobKey.getName()));
        JobContext jobContext = jobContextsHolder.getOrCreateJobContext(jobKey, jobContextSupplier);

        // jobRequestLock is passed in, the same monitor that requestDeferredJob and
        // releaseJobLocks synchronize on.
        boolean success = jobContext.requestJob(job, jobCallback, jobRequestLock);

        log.debug("--- JobCoordinator.requestJob END (threadId={}, success={}, {})", threadId, success, jobContext);
        return success;
    }

    /**
     * Requests an execution of a job which was previously scheduled
     * at provided datetime.
     *
     * @param timestamp a date/time of scheduling job
     * @return true if a job context was selected and requested
     */
    public boolean requestDeferredJob(LocalDateTime timestamp) {
        // Early exit without taking jobRequestLock when no stored context has this timestamp.
        if (!jobContextsHolder.doJobContextsExist(timestamp)) {
            return false;
        }

        long threadId = Utils.getCurrentThreadId();
        log.debug("JobCoordinator.requestDeferedJob (threadId={}, timestamp='{}')", threadId, timestamp);

        if (timestamp == null) {
            String errorMsg = "Timestamp argument cannot be null";
            log.error(errorMsg);
            throw new TestCoordinatorException(errorMsg);
        }

        // The active-test check, the selection and the deferred request run as one step for any
        // other holder of jobRequestLock.
        synchronized (jobRequestLock) {
            // Always false when tests are not considered, so the job is then looked up at once.
            boolean activeTestsExist = doActiveTestsExist(threadId);
            if (activeTestsExist) {
                // active tests still exist, so no job is requested now
                log.debug("All test threads are not finished/locked (threadId={}, timestamp='{}')", threadId, timestamp);
                return false;
            }


            // null tells the holder not to filter by thread; when tests are considered, an empty
            // set of waiting threads means no job can be picked.
            Set<Long> threadIds = null;
            if (jobConsiderationOfTests) {
                log.debug("All test threads are finished/locked (threadId={}, timestamp='{}')", threadId, timestamp);

                threadIds = externalSupport.getJobWaitingThreadIds();
                log.debug("Potential locked test threads: {} (threadId={})", threadIds.size(), threadId);
                if (threadIds.isEmpty()) {
                    return false;
                }
            }

            JobContextResult jobContextResult = jobContextsHolder.getJobContextForRequesting(timestamp, threadIds);
            if (jobContextResult == null) {
                log.debug("JobContext for requesting is absent (threadId={})", threadId);
                return false;
            }

            JobContext jobContext = jobContextResult.getJobContext();
            log.debug("JobContext for requesting is selected (threadId={}, {})", threadId, jobContext);
            // Requests the client job that the holder chose for this context, labelled "deferred".
            jobContext.requestDeferredJob(jobContextResult.getClientJob(), "deferred");
            return true;
        }
    }

    /**
     * With tests considered, returns true unless every registered test thread is waiting; the
     * registered count is 0 when there is no test coordinator.
     */
    protected boolean doActiveTestsExist(long currentThreadId) {
        if (!jobConsiderationOfTests) {
            return false;
        }

        int registeredTests = externalSupport.getRegisteredTests();
        return !externalSupport.isAllTestThreadsAreWaiting(currentThreadId, registeredTests);
    }

    /**
     * Same selection as requestDeferredJob, but without the active-test check, without
     * jobRequestLock and with trace logging only; it requests nothing and returns null when no
     * candidate exists.
     */
    protected JobContextResult getAltJobContext(LocalDateTime timestamp) {
        long threadId = Utils.getCurrentThreadId();

        Set<Long> threadIds = null;
        if (jobConsiderationOfTests) {
            threadIds = externalSupport.getJobWaitingThreadIds();
            log.trace("Potential locked test threads: {} (threadId={})", threadIds.size(), threadId);
            if (threadIds.isEmpty()) {
                return null;
            }
        }

        JobContextResult altJobContextResult = jobContextsHolder.getJobContextForRequesting(timestamp, threadIds);
        if (altJobContextResult == null) {
            log.trace("JobContext for requesting is absent (threadId={})", threadId);
            return null;
        }

        return altJobContextResult;
    }

    /**
     * The job must have been requested first under the same key, or a TestCoordinatorException is
     * thrown. Execution itself is delegated to the context without taking jobRequestLock.
     */
    public boolean executeJob(Job job) {
        long threadId = Utils.getCurrentThreadId();
        log.debug("JobCoordinator.executeJob BEGIN (threadId={}, job={})", threadId, job);

        if (job == null) {
            String errorMsg = "Job argument cannot be null";
            log.error(errorMsg);
            throw new TestCoordinatorException(errorMsg);
        }

        JobKey jobKey = JobKey.of(job);
        if (!jobContextsHolder.doesJobContextExist(jobKey)) {
            String errorMsg = String.format("Unexpected job. Job should be requested before processing (%s)", job);
            log.error(errorMsg);
            throw new TestCoordinatorException(errorMsg);
        }

        // The full context dump is built only when trace logging is on, though it is written at
        // debug level.
        if (log.isTraceEnabled()) {
            jobContextsHolder.logJobContexts();
        }

        JobContext jobContext = jobContextsHolder.getJobContext(jobKey);
        log.debug("jobContext: {}", jobContext);
        boolean isExecutedSuccessfully = jobContext.executeJob(job);

        log.debug("JobCoordinator.executeJob END (threadId={}, executedSuccessfully={}, job={})", threadId, isExecutedSuccessfully, job);
        return isExecutedSuccessfully;
    }

    /**
     * Validates like executeJob, then releases the locks under jobRequestLock so that this does
     * not interleave with a deferred request.
     */
    public void releaseJobLocks(Job job, boolean sharedSuccess) {
        long threadId = Utils.getCurrentThreadId();
        log.debug("JobCoordinator.releaseJobLocks BEGIN (threadId={}, sharedSuccess={}, job={})", threadId, sharedSuccess, job);

        if (job == null) {
            String errorMsg = "Job argument cannot be null";
            log.error(errorMsg);
            throw new TestCoordinatorException(errorMsg);
        }

        JobKey jobKey = JobKey.of(job);
        if (!jobContextsHolder.doesJobContextExist(jobKey)) {
            String errorMsg = String.format("Unexpected job. Job should be requested before processing (%s)", job);
            log.error(errorMsg);
            throw new TestCoordinatorException(errorMsg);
        }

        JobContext jobContext = jobContextsHolder.getJobContext(jobKey);
        log.debug("jobContext: {}", jobContext);
        synchronized (jobRequestLock) {
            jobContext.releaseJobLocks(job, sharedSuccess);
        }

        log.debug("JobCoordinator.releaseJobLocks END (threadId={}, sharedSuccess={}, job={})", threadId, sharedSuccess, job);
    }

    /**
     * Rejects null, then removes and unregisters every context with this timestamp.
     */
    public void removeJobContexts(LocalDateTime timestamp) {
        if (timestamp == null) {
            String errorMsg = "Timestamp argument cannot be null";
            log.error(errorMsg);
            throw new TestCoordinatorException(errorMsg);
        }

        jobContextsHolder.removeJobContexts(timestamp);
    }

    /**
     * Returns null when priorities are disabled or the name is not listed in the priorities map.
     */
    private Integer getJobPriority(String jobName) {
        if (jobEnablePriorities && jobPriorities.containsKey(jobName)) {
            return jobPriorities.get(jobName);
        }
        return null;
    }

    /**
     * Protected accessors to this coordinator's state; each JobContext created here receives this
     * coordinator in its constructor.
     */
    protected int getJobContextsSize() {
        return jobContextsHolder.getJobContextsSize();
    }

    protected boolean isJobFailedjobsRetryAgain() {
        return jobFailedjobsRetryAgain;
    }

    protected boolean isJobEnablePriorities() {
        return jobEnablePriorities;
    }

    protected int getJobDefaultPriority() {
        return jobDefaultPriority;
    }
}
