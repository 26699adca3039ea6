/*
 * Listens to coordinator events and builds a TestSuiteStatus tree of per-test statuses, their
 * phases and shared time-shift statuses, timestamping each event in nanoseconds since class load.
 * testSuiteStarted must run first, because every other callback dereferences the suite status and
 * external support it creates. Tests are created lazily on their first event and keyed by context
 * identity. Time shifts are keyed by target date-time and shared by all tests moving to that date.
 * All state is touched under one lock, and snapshots copy the suite status so readers never see
 * later changes.
 */
package com.belvodex.istf.exec.core.statistics;

import com.belvodex.istf.exec.commons.util.GenUtils;
import com.belvodex.istf.exec.core.TimedTestContext;
import com.belvodex.istf.exec.core.config.CoreConfig;
import com.belvodex.istf.exec.core.context.TestOutcome;
import com.belvodex.istf.exec.core.coordinator.MainCoordinator;
import com.belvodex.istf.exec.core.coordinator.listener.TestCoordinatorListener;
import com.belvodex.istf.exec.core.coordinator.phase.TimeshiftingOutcome;
import com.belvodex.istf.exec.core.statistics.model.TestPhaseStatus;
import com.belvodex.istf.exec.core.statistics.model.TestStatus;
import com.belvodex.istf.exec.core.statistics.model.TestSuiteStatus;
import com.belvodex.istf.exec.core.statistics.model.TimeShiftStatus;
import com.belvodex.istf.exec.core.statistics.model.snapshot.TestSuiteStatusSnapshot;

import java.io.File;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StatisticsGatherer implements TestCoordinatorListener {

    private static final Logger log = LoggerFactory.getLogger(StatisticsGatherer.class);

    /**
     * Captured at class init; getTimeNanos subtracts it, so base 1000 and now 4500 give 3500.
     */
    private static final long BASE_TIME = GenUtils.getSystemNanoTime();
    /**
     * Static, so ids keep rising across gatherer instances in the same JVM; the first test gets 1.
     */
    private static final AtomicInteger idGen = new AtomicInteger();
    /**
     * Stays null when no directory is configured or it cannot be created, which makes
     * getTestFolder return null.
     */
    private static File reportDirectory;

    private final Object lock = new Object();
    /**
     * Identity keys: two distinct contexts get separate statuses even if they are equal by equals.
     */
    private final Map<TimedTestContext, TestStatus> tests = new IdentityHashMap<>();
    private final Map<LocalDateTime, TimeShiftStatus> timeShifts = new LinkedHashMap<>();

    private StatisticsExternalSupport externalSupport;
    private TestSuiteStatus suiteStatus;

    public static File getReportDirectory() {
        return reportDirectory;
    }

    public static long getTimeNanos() {
        return GenUtils.getSystemNanoTime() - BASE_TIME;
    }

    public TestSuiteStatusSnapshot getSnapshot() {
        synchronized (lock) {
            // Copied under the lock; calling this before testSuiteStarted fails because
            // suiteStatus is still null.
            return new TestSuiteStatusSnapshot(suiteStatus.copy());
        }
    }

    public TimedTestContext getTestContext(Integer id) {
        synchronized (lock) {
            // Linear scan over all tests; an unknown id matches nothing and yields null.
            Predicate<Map.Entry<TimedTestContext, TestStatus>> predicate = (e) -> e.getValue().getId().equals(id);
            Map.Entry<TimedTestContext, TestStatus> entry = tests.entrySet().stream().filter(predicate).findFirst().orElse(null);
            return (entry != null) ? entry.getKey() : null;
        }
    }

    public List<TimedTestContext> getTestContexts() {
        synchronized (lock) {
            return new ArrayList<>(tests.keySet());
        }
    }

    /**
     * Caller holds the lock. The first request for a date creates the status and appends it to the
     * suite, so start and finish events for one date update the same object.
     */
    private TimeShiftStatus getTimeShiftStatus(LocalDateTime dateTime) {
        TimeShiftStatus timeShiftStatus = timeShifts.get(dateTime);
        if (timeShiftStatus == null) {
            timeShiftStatus = new TimeShiftStatus();
            timeShiftStatus.setStartTime(dateTime);
            timeShifts.put(dateTime, timeShiftStatus);
            suiteStatus.addTimeShift(timeShiftStatus);
        }
        return timeShiftStatus;
    }

    private TestStatus getTestStatus(TimedTestContext context) {
        TestStatus testStatus = tests.get(context);
        if (testStatus == null) {
            testStatus = createTestStatus(context);
            tests.put(context, testStatus);
            suiteStatus.getTests().add(testStatus);
            // Must follow the put: phaseStarted calls getTestStatus again, and without the entry
            // this would recurse without end. The nested synchronized is fine because Java
            // monitors are reentrant.
            this.phaseStarted(context);
        }
        return testStatus;
    }

    private TestStatus createTestStatus(TimedTestContext context) {
        long time = getTimeNanos();
        TestStatus testStatus = new TestStatus();
        testStatus.setId(idGen.incrementAndGet());
        testStatus.setName(context.getName());
        testStatus.setTestStartedTime(time);

        // The initial phase is scheduled at the test's start nanos and dated at the global start
        // time.
        TestPhaseStatus phaseStatus = createTestPhaseStatus(time, externalSupport.getGlobalStartTime());
        testStatus.addTestPhase(phaseStatus);

        return testStatus;
    }

    private TestPhaseStatus createTestPhaseStatus(long scheduledTime, LocalDateTime phaseStartTime) {
        TestPhaseStatus phaseStatus = new TestPhaseStatus();
        phaseStatus.setScheduledTime(scheduledTime);
        phaseStatus.setPhaseStartTime(phaseStartTime);
        return phaseStatus;
    }

    private TestSuiteStatus createTestSuiteStatus() {
        long time = getTimeNanos();
        TestSuiteStatus suiteStatus = new TestSuiteStatus();
        // Name and URL are copied at suite start, so later JobDescription.setUrl calls are not
        // reflected here.
        suiteStatus.setName(JobDescription.getInstance().getName());
        suiteStatus.setUrl(JobDescription.getInstance().getUrl());
        suiteStatus.setStartedTime(time);
        suiteStatus.setStartTime(externalSupport.getGlobalStartTime());
        return suiteStatus;
    }

    @Override
    public void testSuiteStarted(MainCoordinator mainCoordinator) {
        synchronized (lock) {
            initReportDirectory();
            // Must precede createTestSuiteStatus, which reads the global start time through
            // externalSupport.
            this.externalSupport = new StatisticsExternalSupport(mainCoordinator);
            this.suiteStatus = createTestSuiteStatus();
        }
    }

    @Override
    public void testSuiteFinished(MainCoordinator coordinator) {
        synchronized (lock) {
            long time = getTimeNanos();
            suiteStatus.setFinishedTime(time);
        }
    }

    @Override
    public void testStarted(TimedTestContext context) {
        synchronized (lock) {
            getTestStatus(context);
        }
    }

    @Override
    public void testFinished(TimedTestContext context, TestOutcome testOutcome, Throwable failure) {
        List<String> links = new ArrayList<>();

        synchronized (lock) {
            long time = getTimeNanos();
            // If no earlier event registered this context, it is created and started here, so a
            // finished test always has a phase to close.
            TestStatus testStatus = getTestStatus(context);
            testStatus.setTestFinishedTime(time);
            testStatus.setOutcome(testOutcome);

            TestPhaseStatus lastPhaseStatus = testStatus.getLastPhase();
            // The last phase closes on the same timestamp as the test's finish time.
            lastPhaseStatus.closePhase(time);

            if (testOutcome == TestOutcome.ERROR || testOutcome == TestOutcome.FAILED) {
                testStatus.setHtmlSourceLink(links);
            }

            testStatus.setFailure(failure);
        }

    }

    @Override
    public void nextPhase(TimedTestContext context, LocalDateTime dateTime) {
        synchronized (lock) {
            long time = getTimeNanos();
            TestStatus testStatus = getTestStatus(context);
            testStatus.setExecutionStatus(TestExecutionStatus.TIME_SHIFT);

            TestPhaseStatus currentPhaseStatus = testStatus.getLastPhase();
            // The current phase ends now; the new phase is scheduled at the same instant but dated
            // at the target dateTime, and its start is stamped later by phaseStarted.
            currentPhaseStatus.setFinishedTime(time);

            TestPhaseStatus newPhaseStatus = createTestPhaseStatus(time, dateTime);
            testStatus.addTestPhase(newPhaseStatus);

            TimeShiftStatus timeShiftStatus = getTimeShiftStatus(dateTime);
            // Re-reads the last phase so the shared time shift is attached to the new phase, not
            // the one just finished.
            currentPhaseStatus = testStatus.getLastPhase();
            currentPhaseStatus.setTimeShiftStatus(timeShiftStatus);
        }
    }

    @Override
    public void phaseStarted(TimedTestContext context) {
        synchronized (lock) {
            long time = getTimeNanos();
            TestStatus testStatus = getTestStatus(context);
            testStatus.setExecutionStatus(TestExecutionStatus.ACTIVE);

            // Stamps whatever phase is last, so nextPhase must have appended the new phase first;
            // a repeated call overwrites the started time.
            TestPhaseStatus currentPhaseStatus = testStatus.getLastPhase();
            currentPhaseStatus.setStartedTime(time);
            currentPhaseStatus.setLocalPhaseNumber(context.getLocalPhaseNumber());
            currentPhaseStatus.setGlobalPhaseNumber(context.getGlobalPhaseNumber());
        }
    }

    @Override
    public void timeShiftStarted(MainCoordinator coordinator, LocalDateTime nextPhase) {
        synchronized (lock) {
            long time = getTimeNanos();
            // This can create the time-shift entry before any test has moved to that date.
            TimeShiftStatus timeShiftStatus = getTimeShiftStatus(nextPhase);
            timeShiftStatus.setTimeShiftStartTime(time);
        }
    }

    @Override
    public void timeShiftFinished(MainCoordinator coordinator, LocalDateTime nextPhase, TimeshiftingOutcome outcome) {
        synchronized (lock) {
            long time = getTimeNanos();
            TimeShiftStatus timeShiftStatus = getTimeShiftStatus(nextPhase);
            timeShiftStatus.setTimeShiftEndTime(time);
            timeShiftStatus.setOutcome(outcome);
        }
    }

    /**
     * Reads the map under the lock and throws if the context was never registered.
     */
    public File getTestFolder(TimedTestContext context) {
        synchronized (lock) {
            return getTestFolder(tests.get(context).getId());
        }
    }

    /**
     * Not locked, since it reads only the static directory. Id 7 gives folder "test7", created on
     * demand; it returns null when there is no report directory or creation fails.
     */
    public File getTestFolder(Integer testId) {
        if (reportDirectory == null) {
            return null;
        }
        File testFolder = new File(reportDirectory, "test" + testId);
        // Checking exists first lets an existing folder be reused, since mkdirs alone returns
        // false for it.
        if (!testFolder.exists() && !testFolder.mkdirs()) {
            log.error("The directory cannot be created: {}", testFolder);
            return null;
        }
        return testFolder;
    }

    /**
     * Runs at every suite start and reassigns the shared static field; a blank setting returns
     * early and leaves any earlier value in place.
     */
    private static void initReportDirectory() {
        String dirPath = CoreConfig.getInstance().getTimeshiftReportDir();
        if (GenUtils.isBlank(dirPath)) {
            return;
        }

        File dir = new File(dirPath);
        // mkdirs returns false for an already existing directory, so isDirectory separates that
        // case from a real failure, such as the path being a regular file.
        if (!dir.mkdirs() && !dir.isDirectory()) {
            log.error("The directory cannot be created: " + dir);
            return;
        }

        reportDirectory = dir;
    }

}
