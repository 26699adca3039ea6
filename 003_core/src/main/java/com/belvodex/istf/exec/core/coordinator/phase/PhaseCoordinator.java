/*
 * PhaseCoordinator groups test threads into time phases and moves the shared clock from one phase
 * to the next. startFirstPhase registers with the time service, may replace the server time with
 * an initial time, and opens the first phase. nextPhase checks that the requested time is after
 * the current phase start and registers the test in that later phase. It then tries to advance the
 * phase and blocks the thread until its phase starts. Holder state is guarded by coordinatorLock,
 * and advancing is serialised by nextPhaseLock, which is always taken first when both are held.
 * Failures reported from outside are kept in atomic references and rethrown by the verify methods.
 */
package com.belvodex.istf.exec.core.coordinator.phase;

import com.belvodex.istf.exec.commons.Component;
import com.belvodex.istf.exec.commons.timeshift.Timeshift;
import com.belvodex.istf.exec.commons.util.DateCmpOperation;
import com.belvodex.istf.exec.commons.util.DateUtils;
import com.belvodex.istf.exec.commons.util.ObjectUtils;
import com.belvodex.istf.exec.core.TestCoordinatorException;
import com.belvodex.istf.exec.core.TimedTestContext;
import com.belvodex.istf.exec.core.Utils;
import com.belvodex.istf.exec.core.config.CoreConfig;
import com.belvodex.istf.exec.core.coordinator.MainCoordinator;
import com.belvodex.istf.exec.core.coordinator.thread.TestThreadState;

import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PhaseCoordinator simulates parallel time-source behavior.
 * <p/>
 * The main purpose of the PhaseCoordinator is creating simultaneity of actions, which are executed at a certain time.
 * Every phase has a startTime and contains simultaneously executing tests.
 * <p/>
 * The tests use the nextPhase method to request creation of some next phase.
 * The requested phase time must be after the startTime of the current phase.
 * <p/>
 * The timeshifts are processed via the TimeshiftProcessor.
 * <p/>
 * The processed phases are stored in the TimephasesHolder.
 * After the current phase is finished the next phase is started and all pending tests of this phase are awakened.
 * <p/>
 * Config parameters:
 * <ul>
 *     <li> initialTimeIsOn (boolean)               --- initialTime is Enabled or Disabled;
 *     <li> initialTimeDateTime (string)            --- Part 1 of initial-time calculation (See {@link InitialTimeHelper});
 *     <li> initialTimeDateTimePattern (string)     --- Part 1 of initial-time calculation (See {@link InitialTimeHelper});
 *     <li> initialTimeRoundingUnit (string)        --- Part 2 of initial-time calculation (See {@link InitialTimeHelper});
 *     <li> initialTimeTimeshift (string)           --- Part 3 of initial-time calculation (See {@link InitialTimeHelper});
 *     <li> initialTimeDisableWhenUsingLocally (boolean)   --- initialTime is disabled when 'timeServiceUseLocal' is set to 'true' and the flag is set to 'true'
 *     <li> initialTimeActualTimeVerification (boolean)    --- enables time verification for initialTime
 *     <li> initialTimeActualTimeThrowError (boolean)      --- error handling flag for initialTime verification
 *     <li> timephaseBackTimeshiftAllowableTime (long)     --- allowable time used by the TimeshiftProcessor
 *     <li> timephaseBackTimeshiftVerification (boolean)   --- enables time verification for backTimeshift
 *     <li> timephaseBackTimeshiftThrowError (boolean)     --- error handling flag for backTimeshift verification
 *     <li> timephaseActualTimeVerification (boolean)      --- enables time verification for nextTimeshift
 *     <li> timephaseActualTimeThrowError (boolean)        --- error handling flag for nextTimeshift verification
 * </ul>
 *
 * @see MainCoordinator
 * @see TimephasesHolder
 * @see TimeshiftProcessor
 * @see InitialTimeHelper
 */ 
public class PhaseCoordinator implements Component {

    private static final Logger log = LoggerFactory.getLogger(PhaseCoordinator.class);

    /**
     * Every outward call to the main coordinator goes through this object, and the holder and
     * processor are built with the same instance.
     */
    private final PhaseCoordinatorExternalSupport externalSupport;


    /**
     * Guards timephasesHolder and the registration and finishing of test contexts in phases.
     */
    private final Object coordinatorLock = new Object();
    /**
     * Serialises the check-and-advance step, so only one thread at a time can move the current
     * phase forward.
     */
    private final Object nextPhaseLock = new Object();


    /**
     * Used only for the initial-time timeshift in processInitialTime, in place of the phase-change
     * verification flags.
     */
    private final boolean initialTimeVerification;
    private final boolean initialTimeThrowError;

    /**
     * Used only when advancing between phases, in startNextPhase.
     */
    private final boolean backTimeshiftVerification;
    private final boolean backTimeshiftThrowError;

    private final boolean actualTimeVerification;
    private final boolean actualTimeThrowError;

    private final InitialTimeHelper initialTimeHelper;
    private final TimephasesHolder timephasesHolder;
    private final TimeshiftProcessor timeshiftProcessor;

    /**
     * Holds the start of the first phase: the initial time if it was applied, otherwise the server
     * time. It is read without a lock.
     */
    private final AtomicReference<LocalDateTime> globalStartTime = new AtomicReference<>();

    /**
     * Both failure slots are filled with compareAndSet(null, ...), so the first reported message
     * is kept and later ones are dropped.
     */
    private final AtomicReference<TestCoordinatorException> timephaseException = new AtomicReference<>();
    private final AtomicReference<TestCoordinatorException> timeServiceException = new AtomicReference<>();


    /**
     * Config is read once here, so the verification and error flags are fixed for the lifetime of
     * the coordinator.
     */
    public PhaseCoordinator(MainCoordinator mainCoordinator) {
        this.externalSupport = new PhaseCoordinatorExternalSupport(mainCoordinator);
        final CoreConfig config = CoreConfig.getInstance();

        initialTimeVerification = config.isInitialTimeActualTimeVerification();
        initialTimeThrowError = config.isInitialTimeActualTimeThrowError();

        backTimeshiftVerification = config.isTimephaseBackTimeshiftVerification();
        backTimeshiftThrowError = config.isTimephaseBackTimeshiftThrowError();

        actualTimeVerification = config.isTimephaseActualTimeVerification();
        actualTimeThrowError = config.isTimephaseActualTimeThrowError();


        initialTimeHelper = new InitialTimeHelper(
                config.isInitialTimeIsOn(),
                config.getInitialTimeDateTime(),
                config.getInitialTimeDateTimePattern(),
                config.getInitialTimeRoundingUnit(),
                config.getInitialTimeTimeshift(),
                config.isTimeServiceUseLocal(),
                config.isInitialTimeDisableWhenUsingLocally()
        );
        timephasesHolder = new TimephasesHolder(externalSupport);
        timeshiftProcessor = new TimeshiftProcessor(externalSupport, config.getTimephaseBackTimeshiftAllowableTime());
    }


    @Override
    public void start() {
        log.debug("PhaseCoordinator.start");
        externalSupport.registerLockGroups();

        initialTimeHelper.init();
    }

    @Override
    public void stop() {
        log.debug("PhaseCoordinator.stop");
        synchronized (coordinatorLock) {
            verifyFinishedTests();
        }
    }


    public void startFirstPhase(int testsCount) {
        synchronized (coordinatorLock) {
            final long threadId = Utils.getCurrentThreadId();
            log.debug("--- first timephase change BEG --- (threadId={})", threadId);

            // Registers in the current timephase through the processor and returns the server time
            // the first phase is based on.
            LocalDateTime currentServerTime = timeshiftProcessor.executeRegisterInCurrentTimephase();

            LocalDateTime newServerTime = processInitialTime(currentServerTime);
            if (newServerTime != null) {
                currentServerTime = newServerTime;
            }
            globalStartTime.set(currentServerTime);

            final Timephase timephase = timephasesHolder.createFirstTimephase(currentServerTime);
            // Tests are counted before their contexts exist; each counted test must later finish
            // for the phase to be finished.
            timephase.registerUnknownTests(testsCount, "startFirstPhase");

            log.debug("RegisteredTests are in the firstPhase (threadId={}, testsCount={}, {})", threadId, testsCount, timephase);

            externalSupport.recordPhase(timephase.getOrderNumber(), timephase.getPhaseStartTime());
            log.debug("--- first timephase change END --- (threadId={}, {})", threadId, timephase);
        }
    }

    /**
     * Returns adjusted time if initial-time is not equal to CurrentServerTime and has been applied successfully<br>
     * Otherwise returns null
     *
     * @see InitialTimeHelper
     * @param currentServerTime current server time
     * @return adjusted dateTime or null
     */
    private LocalDateTime processInitialTime(LocalDateTime currentServerTime) {
        final LocalDateTime initialTime = initialTimeHelper.getInitialTime(currentServerTime);
        if (initialTime == null) {
            return null;
        }
        
        // The three flags that startNextPhase fills with true and the back-timeshift settings are
        // all false here. The initial-time verification settings replace the per-phase ones.
        final TimeshiftingOutcome timeshiftingOutcome = timeshiftProcessor.processTimeshift(initialTime, currentServerTime,
                false, false, false,
                initialTimeVerification, initialTimeThrowError);
        // Any outcome other than SUCCESS returns null, so startFirstPhase keeps the server time as
        // the first phase start.
        if (timeshiftingOutcome != TimeshiftingOutcome.SUCCESS) {
            log.warn("InitialTime has not been set (initialTime: '{}', actualServerTime: '{}', timeshiftingOutcome: '{}')", 
                    initialTime, currentServerTime, timeshiftingOutcome);
            return null;
        }
                
        return initialTime;
    }

    /**
     * Raises the current phase's registered count without adding contexts. Each added test must
     * finish, or the phase never completes and stop throws.
     */
    public void expandPhase(int testsCount) {
        synchronized (coordinatorLock) {
            final long threadId = Utils.getCurrentThreadId();

            final Timephase timephase = timephasesHolder.getCurrentTimephase();

            int oldRegisteredTests = timephase.getRegisteredTestsCount();
            timephase.registerUnknownTests(testsCount, "expandPhase");
            int newRegisteredTests = timephase.getRegisteredTestsCount();

            log.debug("Expanding of the tests in currentPhase (threadId={}, testsCount={}, registeredPhaseTests: {} -> {}, {})", 
                    threadId, testsCount, oldRegisteredTests, newRegisteredTests, timephase);
        }
    }

    public void nextPhase(TimedTestContext testContext, LocalDateTime nextPhaseTime) {
        final Long threadId = Utils.getCurrentThreadId();
        log.debug("--- PhaseCoordinator.nextPhase BEGIN (threadId={}, nextPhaseTime: '{}', pefTestContext: '{}')", 
                threadId, nextPhaseTime, testContext.getName());
        
        synchronized (coordinatorLock) {
            final Timephase currentTimephase = timephasesHolder.getCurrentTimephase();

            // The check is strict: a request equal to the current phase start is rejected as well
            // as an earlier one. For example, with a current phase at 10:00, 10:00 throws and
            // 10:00:01 is accepted.
            if (DateUtils.compareDates(nextPhaseTime, currentTimephase.getPhaseStartTime(), DateCmpOperation.BEFORE_OR_EQUAL)) {
                throw new IllegalStateException(String.format("The next TimeShift is less or equal to the current timePhase " +
                        "(nextPhaseTime: '%s', currentTimephase: %s, pefTestContext: '%s', threadId=%s)", 
                        nextPhaseTime, currentTimephase, testContext.getName(), threadId));
            }
        }

        final Long contextThreadId = testContext.getOwnerThreadId();
        // Registered before any work that can throw, and always unregistered in the finally block,
        // including when verification or the wait fails.
        externalSupport.registerPhaseLock(contextThreadId);
        try {
            synchronized (nextPhaseLock) {
                synchronized (coordinatorLock) {
                    // Stops the test before it joins a later phase if any time-service, timephase
                    // or timeshifting failure has been recorded.
                    verifyTimephaseException();

                    externalSupport.fireNextPhase(testContext, nextPhaseTime);
                    registerTestContextInNextPhase(testContext, nextPhaseTime);

                    if (log.isDebugEnabled()) {
                        timephasesHolder.logNextTimephases();
                    }
                }
                
                // Marked blocked before the advance attempt, because hasFinishedCurrentPhase
                // counts this thread as done. If it was the last open test, this same call starts
                // the next phase.
                externalSupport.setTestThreadState(threadId, TestThreadState.BLOCKED_BY_NEXT_PHASE);
                performCheckingAndStartingNextPhase();
            }
            // Waits outside both locks, so other threads can register, finish and advance phases
            // while this thread is parked.
            externalSupport.lockThreadForNextPhase(contextThreadId, testContext, nextPhaseTime);
        } finally {
            externalSupport.unregisterPhaseLock(contextThreadId);
        }

        log.debug("--- PhaseCoordinator.nextPhase END (threadId={}, nextPhaseTime: '{}', pefTestContext: '{}')", 
                threadId, nextPhaseTime, testContext.getName());
    }

    private void registerTestContextInNextPhase(TimedTestContext testContext, LocalDateTime nextPhaseTime) {
        // Returns the phase for that exact time, creating it if needed, so tests asking for the
        // same time share one phase.
        final Timephase timephase = timephasesHolder.getAndCreateNextTimephase(nextPhaseTime);
        final boolean registered = timephase.registerTestContext(testContext);
        if (registered) {
            log.debug("PEF TestContext is registered in nextPhase (threadId={}, {}, pefTestContext: '{}'",
                    Utils.getCurrentThreadId(), timephase, testContext.getName());
        }
    }

    public void registerTestContextInCurrentPhase(TimedTestContext testContext) {
        final long threadId = Utils.getCurrentThreadId();

        synchronized (coordinatorLock) {
            final Timephase currentTimephase = timephasesHolder.getCurrentTimephase();
            // Fails when called before startFirstPhase has created a phase.
            ObjectUtils.requireNonNull(currentTimephase, "currentTimephase cannot be null (threadId=%d)", threadId);

            final boolean registered = currentTimephase.registerTestContext(testContext);
            if (registered) {
                log.debug("PEF TestContext is registered in currentPhase (threadId={}, {}, pefTestContext: '{}'", 
                        threadId, currentTimephase, testContext.getName());
            }
        }
    }

    /**
     * Entry point for a thread that leaves the current phase without asking for a later one.
     */
    public void checkAndStartNextPhase() {
        synchronized (nextPhaseLock) {
            performCheckingAndStartingNextPhase();
        }
    }

    /**
     * The finish check and the advance happen under coordinatorLock in two separate holds. The
     * lock is not held while a deferred job is requested, and the state is checked again before
     * advancing.
     */
    private void performCheckingAndStartingNextPhase() {
        final boolean hasFinishedCurrentPhase;
        synchronized (coordinatorLock) {
            hasFinishedCurrentPhase = hasFinishedCurrentPhase();
        }

        if (!hasFinishedCurrentPhase) {
            // Read outside coordinatorLock. Phase advancing only happens under nextPhaseLock,
            // which every caller of this method holds.
            final LocalDateTime currentPhaseTime = timephasesHolder.getCurrentPhaseStartTime();
            // While tests remain open, a deferred job is requested for the current phase start
            // time instead of advancing.
            externalSupport.requestDeferredJob(currentPhaseTime);
            return;
        }

        synchronized (coordinatorLock) {
            // A test registered in the phase since the check above keeps it open; it advances the
            // phase when it finishes.
            if (!timephasesHolder.getCurrentTimephase().isFinished()) {
                return;
            }
            // The phase is completed before the holder is asked about later phases. With no later
            // phase, the timeshift is released and the phases are finished.
            completeCurrentPhase();

            if (timephasesHolder.hasNextTimephase()) {
                startNextPhase();
            } else {
                finishAllPhases();
            }
        }
    }

    /**
     * Not a pure query: it removes and finishes the calling thread's context by thread id before
     * reading isFinished, so calling it counts the caller as done.
     */
    private boolean hasFinishedCurrentPhase() {
        final Long threadId = Utils.getCurrentThreadId();
        final String logMethodName = "hasFinishedCurrentPhase";

        final Timephase currentTimephase = timephasesHolder.getCurrentTimephase();

        currentTimephase.removeTestContext(threadId, logMethodName);
        currentTimephase.finishTestContext(threadId, logMethodName);

        final boolean finished = currentTimephase.isFinished();
        log.debug("PhaseCoordinator.hasFinishedCurrentPhase (threadId={}, finished={}, finishedPhaseTests={}, registeredPhaseTests={}, {})",
                threadId, finished, currentTimephase.getFinishedTestsCount(), currentTimephase.getRegisteredTestsCount(), currentTimephase);

        return finished;
    }

    private void completeCurrentPhase() {
        final Timephase timephase = timephasesHolder.getCurrentTimephase();

        log.info("TimePhase is completed ({}) ({})", timephase.getOrderNumber(), timephase);

        // Drops the job contexts keyed by this phase's start time, the same key used by
        // requestDeferredJob.
        externalSupport.removeJobContexts(timephase.getPhaseStartTime());
    }

    private void startNextPhase() {
        final long threadId = Utils.getCurrentThreadId();
        log.debug("--- timephase change BEG --- (threadId={})", threadId);

        // Must be read before nextTimephase(), which yields the following phase while the holder's
        // current phase is still the old one.
        final LocalDateTime oldPhaseTime = timephasesHolder.getCurrentPhaseStartTime();
        final Timephase nextTimephase = timephasesHolder.nextTimephase();

        final LocalDateTime nextPhaseTime = nextTimephase.getPhaseStartTime();
        // The +1 is needed because the current phase and its number only change at
        // setCurrentTimephase further down.
        log.info("Starting of the nextPhase ({}) (threadId={}, nextPhaseTime: {}, nextTimephase: {})",
                timephasesHolder.getTimephaseNumber() + 1, threadId, nextPhaseTime, nextTimephase);

        externalSupport.fireTimeShiftStarted(nextPhaseTime);
        // The phase advances whatever the outcome. The outcome is only logged and passed to
        // listeners in fireTimeShiftFinished.
        final TimeshiftingOutcome timeshiftingOutcome = timeshiftProcessor.processTimeshift(nextPhaseTime, oldPhaseTime,
                true, backTimeshiftVerification, backTimeshiftThrowError,
                actualTimeVerification, actualTimeThrowError);
        log.info("Timeshifting: '{}' -> '{}', outcome: {} (threadId={})",
                oldPhaseTime, nextPhaseTime, timeshiftingOutcome, threadId);
        externalSupport.fireTimeShiftFinished(nextPhaseTime, timeshiftingOutcome);

        // The current phase is switched and recorded before contexts are woken, so woken tests see
        // the new phase start time.
        timephasesHolder.setCurrentTimephase(nextTimephase);

        externalSupport.recordPhase(nextTimephase.getOrderNumber(), nextTimephase.getPhaseStartTime());
        nextTimephase.awakeTestContexts();

        log.debug("--- timephase change END --- (threadId={}, {})", threadId, nextTimephase);
    }

    private void finishAllPhases() {
        final Timephase timephase = timephasesHolder.getCurrentTimephase();
        // Releases the timeshift at the last phase's start time, since no later phase will shift
        // the clock again.
        timeshiftProcessor.executeReleaseTimeshift(timephase.getPhaseStartTime());
        timephasesHolder.finishTimephases();
    }

    public void removeTestContextInNextPhases(TimedTestContext testContext) {
        synchronized (coordinatorLock) {
            timephasesHolder.removeTestContextInNextTimephases(testContext);
        }
    }


    public boolean receiveTimeshiftReady(Timeshift timeshift, boolean success) {
        final long threadId = Utils.getCurrentThreadId();
        log.info("PhaseCoordinator.receiveTimeshiftReady (threadId={}, timeshift='{}', success='{}')", threadId, timeshift, success);
        // Delegates directly; the returned flag comes from the processor.
        return timeshiftProcessor.receiveTimeshiftReady(timeshift, success);
    }

    public void receiveTimeServiceFailure(String errorMsg) {
        final long threadId = Utils.getCurrentThreadId();
        log.debug("PhaseCoordinator.receiveTimeServiceFailure (threadId={}, errorMsg: '{}')", threadId, errorMsg);
        timeServiceException.compareAndSet(null, new TestCoordinatorException(errorMsg));
    }

    public void receiveTimephaseFailure(String errorMsg) {
        final long threadId = Utils.getCurrentThreadId();
        log.debug("PhaseCoordinator.receiveTimephaseFailure (threadId={}, errorMsg: '{}')", threadId, errorMsg);
        timephaseException.compareAndSet(null, new TestCoordinatorException(errorMsg));
    }


    /**
     * Returns true when no failure is recorded in any of the three sources, not when one exists.
     */
    public boolean checkTimephaseException() {
        return timeServiceException.get() == null &&
               timephaseException.get() == null &&
               timeshiftProcessor.isEmptyTimeshiftingException();
    }

    public void verifyTimephaseException() {
        // Checks in a fixed order, and the first non-null failure is thrown, so a time-service
        // failure hides the others.
        verifyException("TimeServiceException", timeServiceException.get());
        verifyException("TimephaseException", timephaseException.get());
        verifyException("TimeshiftingException", timeshiftProcessor.getTimeshiftingException());
    }

    /**
     * Same as verifyTimephaseException, but without the processor's timeshifting failure.
     */
    public void verifyTimeshiftControllerException() {
        verifyException("TimeServiceException", timeServiceException.get());
        verifyException("TimephaseException", timephaseException.get());
    }

    private void verifyException(String exceptionName, TestCoordinatorException exception) {
        if (exception != null) {
            // The processor's timeshift lock is released before throwing, whichever source failed.
            timeshiftProcessor.releaseTimeshiftLock();
            throw new TestCoordinatorException(String.format("%s was detected (threadId=%d)", exceptionName, Utils.getCurrentThreadId()), exception);
        }
    }

    private void verifyFinishedTests() {
        final Timephase timephase = timephasesHolder.getCurrentTimephase();
        // A null phase means startFirstPhase never ran, and then nothing is checked.
        if (timephase != null &&
                !timephase.isFinished() &&
                checkTimephaseException()) {
            throw new TestCoordinatorException(String.format("The number of finishedPhaseTests is not equal to the number of registeredPhaseTests " +
                            "(threadId=%d, finishedPhaseTests=%d, registeredPhaseTests=%d, %s)",
                    Utils.getCurrentThreadId(), timephase.getFinishedTestsCount(),
                    timephase.getRegisteredTestsCount(), timephase));
        }
    }


    public LocalDateTime getPhaseStartTime() {
        synchronized (coordinatorLock) {
            // Locked because the current phase can change under coordinatorLock during
            // startNextPhase.
            return timephasesHolder.getCurrentPhaseStartTime();
        }
    }

    public LocalDateTime getGlobalStartTime() {
        return globalStartTime.get();
    }

    public long getGlobalPhaseNumber() {
        // Read without either lock, so a caller can see the number from just before or just after
        // a phase change.
        return timephasesHolder.getTimephaseNumber();
    }

}
