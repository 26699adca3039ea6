/*
 * Coordinator listener that appends a text line to a shared list for each test start, each finish
 * with its outcome, and the end of the suite. At suite end it also copies every test's start time
 * from the coordinator's statistics snapshot. Only these three callbacks are overridden here.
 */
package com.belvodex.istf.exec.testng.scenario;

import com.belvodex.istf.exec.core.TimedTestContext;
import com.belvodex.istf.exec.core.context.TestOutcome;
import com.belvodex.istf.exec.core.coordinator.MainCoordinator;
import com.belvodex.istf.exec.core.coordinator.listener.TestCoordinatorAdapter;
import com.belvodex.istf.exec.core.statistics.model.snapshot.TestStatusSnapshot;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Found by ServiceLoader (META-INF/services): records the events and the statistics at the end.
 */
public class RecordingListener extends TestCoordinatorAdapter {

    public static final List<String> events = new CopyOnWriteArrayList<>();
    public static final List<Long> startTimes = new CopyOnWriteArrayList<>();

    @Override
    public void testStarted(TimedTestContext context) {
        events.add("started " + context.getName());
    }

    @Override
    public void testFinished(TimedTestContext context, TestOutcome testOutcome, Throwable failure) {
        events.add("finished " + context.getName() + " " + testOutcome);
    }

    @Override
    public void testSuiteFinished(MainCoordinator coordinator) {
        events.add("suite finished");
        // When statistics are absent, startTimes gets nothing for this suite, while the "suite
        // finished" event above is still recorded.
        if (coordinator.getStatistics() != null) {
            for (TestStatusSnapshot test : coordinator.getStatistics().getSnapshot().getTestSnapshots()) {
                startTimes.add(test.getTestStatus().getTestStartedTime());
            }
        }
    }
}
