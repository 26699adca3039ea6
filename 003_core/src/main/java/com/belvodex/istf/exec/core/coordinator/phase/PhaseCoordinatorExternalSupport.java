/*
 * Gives the phase coordination code one object through which it reaches the main coordinator's
 * thread, job, listener, controller and lock services. It also reaches the InfluxDB phase
 * recording. Most methods pass their arguments straight to one call, so their results and failures
 * are those of the delegate. The constructor builds two lock handlers over the coordinator's lock
 * coordinator. The phase handler is keyed by Long values, which Timephase supplies as context
 * owner thread ids. The timeshift handler only ever uses one constant key.
 */
package com.belvodex.istf.exec.core.coordinator.phase;

import com.belvodex.istf.exec.commons.ExternalSupport;
import com.belvodex.istf.exec.commons.timeshift.Timeshift;
import com.belvodex.istf.exec.core.TimedTestContext;
import com.belvodex.istf.exec.core.coordinator.MainCoordinator;
import com.belvodex.istf.exec.core.coordinator.lock.LockGroupType;
import com.belvodex.istf.exec.core.coordinator.lock.LockHandler;
import com.belvodex.istf.exec.core.coordinator.thread.TestThreadState;
import com.belvodex.istf.exec.core.report.InfluxDbSupport;
import com.belvodex.istf.exec.core.report.WaitMeter;

import java.time.LocalDateTime;

public final class PhaseCoordinatorExternalSupport implements ExternalSupport {

    /**
     * Every timeshift register, unregister, lock and awake call passes this same key, so there is
     * a single timeshift lock within the TIMESHIFT group.
     */
    private static final Boolean TIMESHIFT_LOCK_KEY = Boolean.TRUE;

    private final MainCoordinator mainCoordinator;
    private final LockHandler<Long> phaseLockHandler;
    private final LockHandler<Boolean> timeshiftLockHandler;

    // ---------------------------------------------------------------------------------------------------------------------------

    protected PhaseCoordinatorExternalSupport(MainCoordinator mainCoordinator) {
        this.mainCoordinator = mainCoordinator;

        // The two handlers differ only by group type and key type. Both are built here, so
        // getLockCoordinator is read once, at construction, and reused afterwards.
        this.phaseLockHandler = new LockHandler<>(mainCoordinator.getLockCoordinator(), LockGroupType.TEST_PHASE);
        this.timeshiftLockHandler = new LockHandler<>(mainCoordinator.getLockCoordinator(), LockGroupType.TIMESHIFT);
    }

    // Threads --------------------------------------------------------------------------------------------------------------------

    public TestThreadState getTestThreadState(Long currentThreadId) {
        // Thread state is stored per thread id in the thread coordinator; this object keeps no
        // thread state of its own.
        return mainCoordinator.getThreadCoordinator().getTestThreadState(currentThreadId);
    }

    public void setTestThreadState(Long currentThreadId, TestThreadState testThreadState) {
        mainCoordinator.getThreadCoordinator().setTestThreadState(currentThreadId, testThreadState);
    }

    // Deferred jobs --------------------------------------------------------------------------------------------------------------

    public boolean requestDeferredJob(LocalDateTime phaseStartTime) {
        // The controller-style boolean comes back unchanged from the job coordinator for the given
        // phase start time.
        return mainCoordinator.getJobCoordinator().requestDeferredJob(phaseStartTime);
    }

    public void removeJobContexts(LocalDateTime phaseStartTime) {
        mainCoordinator.getJobCoordinator().removeJobContexts(phaseStartTime);
    }

    // Listener -------------------------------------------------------------------------------------------------------------------

    public void fireNextPhase(TimedTestContext testContext, LocalDateTime nextPhaseTime) {
        mainCoordinator.listener().nextPhase(testContext, nextPhaseTime);
    }

    public void fireTimeShiftStarted(LocalDateTime nextPhaseTime) {
        mainCoordinator.listener().timeShiftStarted(mainCoordinator, nextPhaseTime);
    }

    public void fireTimeShiftFinished(LocalDateTime nextPhaseTime, TimeshiftingOutcome timeshiftingOutcome) {
        mainCoordinator.listener().timeShiftFinished(mainCoordinator, nextPhaseTime, timeshiftingOutcome);
    }

    // Controller -----------------------------------------------------------------------------------------------------------------

    public LocalDateTime executeRegisterInCurrentTimephase() {
        return mainCoordinator.getController().registerInCurrentTimephase();
    }

    public LocalDateTime executeGetCurrentTime() {
        return mainCoordinator.getController().getCurrentTime();
    }

    /**
     * The request time is wrapped in a new Timeshift, and the controller's boolean result is
     * returned as is.
     */
    public boolean executeRequestTimeshift(LocalDateTime requestTime) {
        Timeshift timeshift = new Timeshift(requestTime);
        return mainCoordinator.getController().requestTimeshift(timeshift);
    }

    public void executeReleaseTimeshift(LocalDateTime releaseTime) {
        Timeshift timeshift = new Timeshift(releaseTime);
        mainCoordinator.getController().releaseTimeshift(timeshift);
    }

    /**
     * The request Timeshift is built first, but the controller receives the release one as its
     * first argument.
     */
    public boolean executeReleaseTimeshiftAndRequestTimeshift(LocalDateTime releaseTime, LocalDateTime requestTime) {
        Timeshift requestTimeshift = new Timeshift(requestTime);
        Timeshift releaseTimeshift = new Timeshift(releaseTime);
        return mainCoordinator.getController().releaseTimeshiftAndRequestNew(releaseTimeshift, requestTimeshift);
    }

    // Threads and locks ----------------------------------------------------------------------------------------------------------

    public void registerLockGroups() {
        // The phase group is registered before the timeshift group.
        phaseLockHandler.registerLockGroup();
        timeshiftLockHandler.registerLockGroup();
    }

    /**
     * The key registered here must be the key later passed to lockThreadForNextPhase and
     * awakeThreadForNextPhase. Timephase awakens with the context's owner thread id.
     */
    public void registerPhaseLock(Long lockKey) {
        phaseLockHandler.registerLock(lockKey);
    }

    public void unregisterPhaseLock(Long lockKey) {
        phaseLockHandler.unregisterLock(lockKey);
    }

    public void registerTimeshiftLock() {
        timeshiftLockHandler.registerLock(TIMESHIFT_LOCK_KEY);
    }

    public void unregisterTimeshiftLock() {
        timeshiftLockHandler.unregisterLock(TIMESHIFT_LOCK_KEY);
    }

    public void lockThreadForNextPhase(Long lockKey, TimedTestContext testContext, LocalDateTime newPhaseTime) {
        // The string begins with ", " and is passed as the last argument to lockThread, which
        // carries it as extra logging text.
        String logArgs = String.format(", pefTestContext: '%s', newPhaseTime: '%s'", testContext.getName(), newPhaseTime);

        // Unlike the timeshift wait, this passes TEST_ACTIVITY as the thread state and true for
        // the first two flags. It also passes the NEXT_PHASE wait meter, while the timeshift wait
        // passes null for both the state and the meter and false for all three flags.
        mainCoordinator.getThreadCoordinator().lockThread(phaseLockHandler, lockKey, null, TestThreadState.TEST_ACTIVITY,
                true, true, false, WaitMeter.NEXT_PHASE, logArgs);
    }

    public void awakeThreadForNextPhase(Long lockKey) {
        // The flag is true here and false in awakeThreadForTimeshift, mirroring the flags that the
        // two lockThread calls pass.
        mainCoordinator.getThreadCoordinator().awakeThread(phaseLockHandler, lockKey, true);
    }

    public void lockThreadForTimeshift(LocalDateTime newRequestTime) {
        String logArgs = String.format(", newRequestTime: '%s'", newRequestTime);

        mainCoordinator.getThreadCoordinator().lockThread(timeshiftLockHandler, TIMESHIFT_LOCK_KEY, null, null,
                false, false, false, null, logArgs);
    }

    public void awakeThreadForTimeshift() {
        mainCoordinator.getThreadCoordinator().awakeThread(timeshiftLockHandler, TIMESHIFT_LOCK_KEY, false);
    }

    // Influx ---------------------------------------------------------------------------------------------------------------------

    public void recordPhase(long phaseNumber, LocalDateTime phaseStartTime) {
        // This is a static call on InfluxDbSupport, so it does not go through mainCoordinator.
        InfluxDbSupport.recordPhase(phaseNumber, phaseStartTime);
    }

}
