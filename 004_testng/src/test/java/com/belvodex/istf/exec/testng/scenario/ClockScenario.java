/*
 * Two test methods each take the current context, advance it one day three times, and record the
 * phase start and current time after every step. The records are kept under the method's name, so
 * each list ends with six entries in step order.
 */
package com.belvodex.istf.exec.testng.scenario;

import com.belvodex.istf.exec.core.TimedTestContext;
import com.belvodex.istf.exec.testng.coordinator.TestNgCoordinator;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.testng.annotations.Test;

/**
 * Two methods that move the clock day by day, each in a context of its own.
 */
public class ClockScenario {

    public static final Map<String, List<LocalDateTime>> phases = new ConcurrentHashMap<>();

    private static void walkThreeDays(String name) {
        TimedTestContext ctx = TestNgCoordinator.get().getContext();
        // The concurrent map and copy-on-write lists let both methods write while other threads
        // read. computeIfAbsent keeps one list per name, so a repeated call with the same name
        // appends to the existing list.
        List<LocalDateTime> seen = phases.computeIfAbsent(name, n -> new CopyOnWriteArrayList<>());
        for (int day = 0; day < 3; day++) {
            ctx.to().nextDay();
            seen.add(ctx.getPhaseStartTime());
            seen.add(ctx.getCurrentTime());
        }
    }

    @Test
    public void first() {
        walkThreeDays("first");
    }

    @Test
    public void second() {
        walkThreeDays("second");
    }
}
