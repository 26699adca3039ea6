/*
 * Adds timed phases to a test context. Moving to a later date-time first runs, each at its own
 * phase, the activities scheduled between the current phase start and the target. It then shifts
 * to the target and runs whatever was scheduled exactly there. Each shift goes through the
 * external support, which advances the shared phase coordinator and then notifies listeners. This
 * context counts its own shifts in localPhaseNumber. Phase start, start time and job timestamps
 * all come from the external support, so contexts sharing it share one clock. Scheduled activities
 * are kept per context.
 */
package com.belvodex.istf.exec.core.context;

import static com.belvodex.istf.exec.commons.util.DateCmpOperation.AFTER_OR_EQUAL;
import static com.belvodex.istf.exec.commons.util.DateCmpOperation.BEFORE;
import static com.belvodex.istf.exec.commons.util.DateCmpOperation.BEFORE_OR_EQUAL;
import static com.belvodex.istf.exec.commons.util.DateUtils.compareDates;
import static java.lang.String.format;

import com.belvodex.istf.exec.commons.util.DateUtils;
import com.belvodex.istf.exec.core.TimedTestContext;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimedTestContextImpl extends TestContextImpl implements TimedTestContext {
    private static final Logger log = LoggerFactory.getLogger(TimedTestContextImpl.class);

    private final ScheduledActivitiesHolder scheduledActivitiesHolder = new ScheduledActivitiesHolder();

    private int localPhaseNumber;

    public TimedTestContextImpl(TestContextExternalSupport externalSupport, String name) {
        super(externalSupport, name);
    }

    @Override
    public void nextPhase(LocalDateTime nextPhaseDateTime) {
        processScheduledActivitiesToDateTime(nextPhaseDateTime);
        performNextPhase(nextPhaseDateTime);
        processScheduledActivitiesByDateTime(nextPhaseDateTime);
    }

    @Override
    public void nextPhaseAfterStart(Duration duration) {
        // The duration counts from the global start time, not the current phase. A target at or
        // before the current phase start is rejected by performNextPhase.
        LocalDateTime startDateTime = getStartTime();
        LocalDateTime nextDateTime = startDateTime.plus(duration);
        nextPhase(nextDateTime);
    }

    @Override
    public void nextPhaseAfterPhaseStart(Duration duration) {
        LocalDateTime currentPhaseDateTime = getPhaseStartTime();
        LocalDateTime nextDateTime = currentPhaseDateTime.plus(duration);
        nextPhase(nextDateTime);
    }

    private void performNextPhase(LocalDateTime dateTime) {
        LocalDateTime currentPhaseDateTime = getPhaseStartTime();
        // Time must strictly advance. A target equal to the current phase start throws just like
        // an earlier one.
        if (compareDates(dateTime, currentPhaseDateTime, BEFORE_OR_EQUAL)) {
            throw new IllegalArgumentException(format("Attempt to shift time back to '%s' from '%s'", dateTime, currentPhaseDateTime));
        }

        // Checked both before and after the shift, so a failure recorded during the shift or in
        // the listeners surfaces in the caller.
        getExternalSupport().verifyTimephaseException();

        getExternalSupport().nextPhase(this, dateTime);

        // Incremented only after the external shift returns, so a throwing shift leaves the local
        // count unchanged.
        localPhaseNumber++;
        log.info("The PEF TestContext '{}' was resumed at local phase {} at '{}'", getName(), localPhaseNumber, dateTime);

        getExternalSupport().firePhaseStarted(this);

        getExternalSupport().verifyTimephaseException();
    }

    private void processScheduledActivitiesToDateTime(LocalDateTime toDateTime) {
        while (true) {
            // Reads the earliest time anew on each pass, because the activities just run may have
            // scheduled new ones before the target.
            LocalDateTime dateTime = scheduledActivitiesHolder.getFirstDateTime();
            if (dateTime == null) {
                break;
            }

            LocalDateTime currentPhaseDateTime = getPhaseStartTime();
            // Stops on an entry earlier than the current phase start, leaving it in the holder.
            // Also stops on one at or after the target; exactly-at-target entries are run by
            // nextPhase after the shift.
            if (compareDates(dateTime, currentPhaseDateTime, BEFORE) || compareDates(dateTime, toDateTime, AFTER_OR_EQUAL)) {
                break;
            }

            // An entry at exactly the current phase start runs without shifting, since
            // performNextPhase would reject an equal time.
            if (!DateUtils.equal(dateTime, currentPhaseDateTime)) {
                performNextPhase(dateTime);
            }

            // Removing the key ensures progress. schedule rejects times at or before the new phase
            // start, so the same time cannot be added again.
            processScheduledActivitiesByDateTime(dateTime);
        }
    }

    private void processScheduledActivitiesByDateTime(LocalDateTime dateTime) {
        scheduledActivitiesHolder.removeAndRunActivities(dateTime);
    }

    @Override
    public void schedule(LocalDateTime dateTime, Runnable scheduledActivity) {
        LocalDateTime currentPhaseDateTime = getPhaseStartTime();
        // Only strictly future times are accepted, so each activity lies ahead of the phase in
        // which it was scheduled. This throws IllegalStateException, whereas a backward phase
        // shift throws IllegalArgumentException.
        if (compareDates(dateTime, currentPhaseDateTime, BEFORE_OR_EQUAL)) {
            throw new IllegalStateException(format("Attempt to schedule a task to the past '%s' at phase '%s'", dateTime, currentPhaseDateTime));
        }

        scheduledActivitiesHolder.addActivity(dateTime, scheduledActivity);
    }

    @Override
    public boolean executeJob(String jobName, Callable<Boolean> jobExecutor) {
        return performExecutingJob(jobName, jobExecutor, false, null);
    }

    @Override
    public boolean executeJob(String jobName, Callable<Boolean> jobExecutor, boolean forceExecution) {
        return performExecutingJob(jobName, jobExecutor, forceExecution, null);
    }

    @Override
    public boolean executeJob(String jobName, Callable<Boolean> jobExecutor, boolean forceExecution, Integer jobPriority) {
        return performExecutingJob(jobName, jobExecutor, forceExecution, jobPriority);
    }

    private boolean performExecutingJob(String jobName, Callable<Boolean> jobExecutor, boolean forceExecution, Integer jobPriority) {
        getExternalSupport().verifyTimephaseException();
        // The job is stamped with the global phase start, not the current time.
        LocalDateTime jobTimestamp = getExternalSupport().getPhaseStartTime();
        return getExternalSupport().requestJob(jobName, jobTimestamp, jobExecutor, forceExecution, jobPriority);
    }

    @Override
    public boolean moveThreadToWaitingQueue() {
        return getExternalSupport().moveThreadToWaitingQueue();
    }

    @Override
    public TimeShiftPoint to() {
        return new TimeShiftPoint(this);
    }

    @Override
    public LocalDateTime getStartTime() {
        return getExternalSupport().getGlobalStartTime();
    }

    @Override
    public LocalDateTime getPhaseStartTime() {
        return getExternalSupport().getPhaseStartTime();
    }

    @Override
    public LocalDateTime getCurrentTime() {
        // Checks for a recorded time-shift controller failure before reading the time.
        getExternalSupport().verifyTimeshiftControllerException();
        return getExternalSupport().getCurrentTime();
    }

    @Override
    public int getLocalPhaseNumber() {
        // Counts only this context's own shifts. getGlobalPhaseNumber instead reads the shared
        // phase coordinator's number.
        return localPhaseNumber;
    }

    @Override
    public int getGlobalPhaseNumber() {
        return getExternalSupport().getGlobalPhaseNumber();
    }
}
