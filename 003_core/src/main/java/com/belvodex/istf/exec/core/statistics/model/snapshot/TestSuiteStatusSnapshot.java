/*
 * Builds a complete view of a suite run at one moment: time-shift snapshots first, then one
 * snapshot per test, each of which builds its phases. All of them share the suite's measurement
 * window, which is closed at the current time when the suite is still running. Test snapshots are
 * sorted by name. The suite's totals are sums over its tests, while executionTime is the suite's
 * own start-to-finish span.
 */
package com.belvodex.istf.exec.core.statistics.model.snapshot;

import com.belvodex.istf.exec.commons.util.ObjectUtils;
import com.belvodex.istf.exec.core.statistics.StatisticsGatherer;
import com.belvodex.istf.exec.core.statistics.model.TestStatus;
import com.belvodex.istf.exec.core.statistics.model.TestStatusUtil;
import com.belvodex.istf.exec.core.statistics.model.TestSuiteStatus;
import com.belvodex.istf.exec.core.statistics.model.TimeShiftStatus;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

public class TestSuiteStatusSnapshot extends MeasurableAbstractSnapshot {
    private static final Comparator<TestStatusSnapshot> TEST_STATUS_SNAPSHOT_COMPARATOR = (o1, o2) -> ObjectUtils.compare(o1.getName(), o2.getName());

    private final TestSuiteStatus testSuiteStatus;
    private final List<TestStatusSnapshot> testSnapshots = new ArrayList<>();
    private final List<TimeShiftStatusSnapshot> timeshiftSnapshots = new ArrayList<>();
    private final long executionTime;

    public TestSuiteStatusSnapshot(TestSuiteStatus testSuiteStatus) {
        super(testSuiteStatus.getStartedTime(), testSuiteStatus.getFinishedTime());
        // An open suite is measured up to the current StatisticsGatherer.getTimeNanos() reading,
        // so the unfinished events below get durations up to now.
        if (testSuiteStatus.getFinishedTime() == TestStatusUtil.UNDEFINED_TIME) {
            setMeasureFinishedTime(StatisticsGatherer.getTimeNanos());
        }
        this.testSuiteStatus = testSuiteStatus;

        // Must run before the test loop, since each phase snapshot looks up its time shift in this
        // list.
        for (TimeShiftStatus timeShiftStatus : testSuiteStatus.getTimeShifts()) {
            timeshiftSnapshots.add(new TimeShiftStatusSnapshot(timeShiftStatus, getMeasureStartedTime(), getMeasureFinishedTime()));
        }

        for (TestStatus testStatus : testSuiteStatus.getTests()) {
            testSnapshots.add(new TestStatusSnapshot(testStatus, timeshiftSnapshots, getMeasureStartedTime(), getMeasureFinishedTime()));
        }

        Collections.sort(testSnapshots, TEST_STATUS_SNAPSHOT_COMPARATOR);

        // Example: a suite started at 1000 and still running, with the window closed at 5000,
        // gives 4000. The summed totals add up per-phase spans, so they can exceed this value when
        // phases overlap.
        executionTime = calculateEventDuration(testSuiteStatus.getStartedTime(), testSuiteStatus.getFinishedTime(), getMeasureFinishedTime());

        setTotalTime(getSum(testSnapshot -> testSnapshot.getTotalTime()));
        setActiveTime(getSum(testSnapshot -> testSnapshot.getActiveTime()));
        setTimeShiftingTime(getSum(testSnapshot -> testSnapshot.getTimeShiftingTime()));
        setWorkingTime(getSum(testSnapshot -> testSnapshot.getWorkingTime()));
    }

    private long getSum(Function<TestStatusSnapshot, Long> callbackFunction) {
        long sum = 0;
        for (TestStatusSnapshot testSnapshot : testSnapshots) {
            sum += callbackFunction.apply(testSnapshot);
        }
        return sum;
    }

    public TestSuiteStatus getTestSuiteStatus() {
        return testSuiteStatus;
    }

    public List<TestStatusSnapshot> getTestSnapshots() {
        return testSnapshots;
    }

    /**
     * Returns the first test whose id equals the argument, or null if none does.
     */
    public TestStatusSnapshot getTestSnapshot(Integer id) {
        Predicate<TestStatusSnapshot> predicate = testSnapshot -> testSnapshot.getId().equals(id);
        return testSnapshots.stream().filter(predicate).findFirst().orElse(null);
    }

    public List<TimeShiftStatusSnapshot> getTimeShiftSnapshots() {
        return timeshiftSnapshots;
    }

    public String getName() {
        return testSuiteStatus.getName();
    }

    public String getUrl() {
        return testSuiteStatus.getUrl();
    }

    public LocalDateTime getStartDateTime() {
        return testSuiteStatus.getStartTime();
    }

    public long getExecutionTime() {
        return executionTime;
    }
}
