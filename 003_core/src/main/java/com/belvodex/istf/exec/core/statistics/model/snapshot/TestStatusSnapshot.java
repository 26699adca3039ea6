/*
 * Measures one test by building a phase snapshot for each of its phases, in the order getPhases
 * returns them, and summing their four time totals into its own. The time-shift snapshot list is
 * passed through unchanged so each phase can find its matching shift. The other accessors read the
 * wrapped TestStatus or pick a phase from the list.
 */
package com.belvodex.istf.exec.core.statistics.model.snapshot;

import com.belvodex.istf.exec.core.context.TestOutcome;
import com.belvodex.istf.exec.core.statistics.TestExecutionStatus;
import com.belvodex.istf.exec.core.statistics.model.TestPhaseStatus;
import com.belvodex.istf.exec.core.statistics.model.TestStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

public class TestStatusSnapshot extends MeasurableAbstractSnapshot {
    private final TestStatus testStatus;
    private final List<TestPhaseStatusSnapshot> phaseSnapshots = new ArrayList<>();

    public TestStatusSnapshot(TestStatus testStatus, List<TimeShiftStatusSnapshot> timeshiftSnapshots, long measureStartedTime, long measureFinishedTime) {
        super(measureStartedTime, measureFinishedTime);
        this.testStatus = testStatus;

        for (TestPhaseStatus testPhaseStatus : testStatus.getPhases()) {
            TestPhaseStatusSnapshot phaseSnapshot = new TestPhaseStatusSnapshot(testPhaseStatus, timeshiftSnapshots, measureStartedTime, measureFinishedTime);
            phaseSnapshots.add(phaseSnapshot);
        }

        setTotalTime(getSum(phaseSnapshot -> phaseSnapshot.getTotalTime()));
        setActiveTime(getSum(phaseSnapshot -> phaseSnapshot.getActiveTime()));
        setTimeShiftingTime(getSum(phaseSnapshot -> phaseSnapshot.getTimeShiftingTime()));
        setWorkingTime(getSum(phaseSnapshot -> phaseSnapshot.getWorkingTime()));
    }

    /**
     * Unboxes each Long returned by the callback; with no phases every total is 0.
     */
    private long getSum(Function<TestPhaseStatusSnapshot, Long> callbackFunction) {
        long sum = 0;
        for (TestPhaseStatusSnapshot phaseSnapshot : phaseSnapshots) {
            sum += callbackFunction.apply(phaseSnapshot);
        }
        return sum;
    }

    public TestStatus getTestStatus() {
        return testStatus;
    }

    public List<TestPhaseStatusSnapshot> getPhases() {
        return phaseSnapshots;
    }

    /**
     * Returns null when there are no phases. When there is more than one and the last has local
     * and global phase number both 0, the phase before it is returned instead; a single phase is
     * returned whatever its numbers.
     */
    public TestPhaseStatusSnapshot getLastActivePhase() {
        if (phaseSnapshots.isEmpty()) {
            return null;
        }

        TestPhaseStatusSnapshot phaseSnapshot = phaseSnapshots.get(phaseSnapshots.size() - 1);
        if (phaseSnapshots.size() > 1 && phaseSnapshot.getLocalPhaseNumber() == 0 && phaseSnapshot.getGlobalPhaseNumber() == 0) {
            return phaseSnapshots.get(phaseSnapshots.size() - 2);
        }
        return phaseSnapshot;

    }

    /**
     * Returns the first phase with that number, or null if none has it.
     */
    public TestPhaseStatusSnapshot getPhaseByGlobalPhaseNumber(int globalPhaseNumber) {
        Predicate<TestPhaseStatusSnapshot> predicate = phaseSnapshot -> phaseSnapshot.getGlobalPhaseNumber() == globalPhaseNumber;
        return phaseSnapshots.stream().filter(predicate).findFirst().orElse(null);
    }

    public Integer getId() {
        return testStatus.getId();
    }

    public String getName() {
        return testStatus.getName();
    }

    /**
     * Cuts the name at the last dot before the last colon, or at the last dot when there is no
     * colon, so "pkg.Cls.m:1" and "pkg.Cls.m" both give "pkg.Cls". The name must contain such a
     * dot; otherwise substring is given -1 and throws.
     */
    public String getTestClassName() {
        String name = testStatus.getName();
        int endIndex = name.lastIndexOf(':');
        if (endIndex == -1) {
            endIndex = name.lastIndexOf('.');
        } else {
            endIndex = name.lastIndexOf('.', endIndex - 1);
        }
        return name.substring(0, endIndex);
    }

    public TestExecutionStatus getExecutionStatus() {
        return testStatus.getExecutionStatus();
    }

    public TestOutcome getOutcome() {
        return testStatus.getOutcome();
    }

    /**
     * A missing outcome yields the EMPTY outcome's name, and a running test reports its execution
     * status name instead of the outcome.
     */
    public String getStatus() {
        if (testStatus.getOutcome() == null) {
            return TestOutcome.EMPTY.getName();
        }
        if (testStatus.getOutcome() == TestOutcome.RUNNING) {
            return testStatus.getExecutionStatus().getName();
        }
        return testStatus.getOutcome().getName();
    }
}
