/*
 * Two ordered tests share one context. valuesAndJobs stores a local and a shared value, checks
 * that two equal lock keys give the same lock, and runs named jobs through executeJob. nextDay
 * runs only after it because of dependsOnMethods. It reads both values back, advances one day,
 * expects local phase number 1 and asks for the prepare job again. The public counters and phase
 * fields let outside code see how often each job body ran and which phase starts were seen.
 */
package com.belvodex.istf.exec.testng.scenario;

import com.belvodex.istf.exec.core.TestContext.Key;
import com.belvodex.istf.exec.core.TimedTestContext;
import com.belvodex.istf.exec.testng.coordinator.TestNgCoordinator;

import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicInteger;

import org.testng.annotations.Test;

import static org.testng.Assert.*;

/**
 * Context values, locks, a shared job and a time phase in one sequential context.
 */
public class ContextScenario {

    public static final AtomicInteger jobRuns = new AtomicInteger();
    public static final AtomicInteger failingRuns = new AtomicInteger();
    public static volatile LocalDateTime phaseBefore;
    public static volatile LocalDateTime phaseAfter;
    private static final Key<String> LOCAL = new Key<>(ContextScenario.class, "local");
    private static final Key<String> SHARED = new Key<>(ContextScenario.class, "shared");

    @Test
    public void valuesAndJobs() {
        TimedTestContext ctx = TestNgCoordinator.get().getContext();
        ctx.setLocalValue(LOCAL, "mine");
        ctx.setValue(SHARED, "everyone's");
        // Two separately built keys with the same name are expected to yield the identical lock
        // object, so lock lookup goes by key equality rather than key instance.
        assertSame(ctx.getLock(new Key<>("lock")), ctx.getLock(new Key<>("lock")));
        assertTrue(ctx.executeJob("prepare", () -> jobRuns.incrementAndGet() > 0));
        assertTrue(ctx.executeJob("prepare", () -> jobRuns.incrementAndGet() > 0));
        // The body always returns false because the counter never drops below zero. Both requests
        // for this job must report false.
        assertFalse(ctx.executeJob("failing", () -> failingRuns.incrementAndGet() < 0));
        assertFalse(ctx.executeJob("failing", () -> failingRuns.incrementAndGet() < 0));
        assertTrue(ctx.executeJob("prepare", () -> jobRuns.incrementAndGet() > 0, true));
    }

    @Test(dependsOnMethods = "valuesAndJobs")
    public void nextDay() {
        TimedTestContext ctx = TestNgCoordinator.get().getContext();
        assertEquals(ctx.getLocalValue(LOCAL), "mine");
        assertEquals(ctx.getValue(SHARED), "everyone's");
        phaseBefore = ctx.getPhaseStartTime();
        ctx.to().nextDay();
        phaseAfter = ctx.getPhaseStartTime();
        assertEquals(ctx.getLocalPhaseNumber(), 1);
        assertTrue(ctx.executeJob("prepare", () -> jobRuns.incrementAndGet() > 0));
    }
}
