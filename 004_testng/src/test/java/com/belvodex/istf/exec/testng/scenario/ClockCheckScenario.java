/*
 * Advances a running clock by one day through the coordinator's context. It then checks that the
 * current time is within a minute of the new phase start, and that a later request to start a
 * phase one second after that start is refused.
 */
package com.belvodex.istf.exec.testng.scenario;

import com.belvodex.istf.exec.core.TestCoordinatorException;
import com.belvodex.istf.exec.core.TimedTestContext;
import com.belvodex.istf.exec.testng.coordinator.TestNgCoordinator;

import java.time.Duration;
import java.time.LocalDateTime;

import org.testng.annotations.Test;

import static org.testng.Assert.*;

/**
 * Clock checks after a shift of a clock that runs: the actual time passes, a shift behind the clock
 * is refused.
 */
public class ClockCheckScenario {

    public static volatile LocalDateTime shiftedPhase;

    @Test
    public void shiftBehindTheClockIsRefused() throws InterruptedException {
        TimedTestContext ctx = TestNgCoordinator.get().getContext();
        ctx.to().nextDay();
        LocalDateTime phase = ctx.getPhaseStartTime();
        // Published in a volatile static so that code on another thread can read which phase this
        // test reached.
        shiftedPhase = phase;
        assertTrue(Duration.between(phase, ctx.getCurrentTime()).abs().getSeconds() < 60);
        // The sleep lets the running clock pass the requested time. For example, if the phase
        // starts at 00:00:00, the clock reads about 00:00:02.5 when 00:00:01 is asked for, so the
        // cause should report a past time.
        Thread.sleep(2500);
        TestCoordinatorException e = expectThrows(TestCoordinatorException.class, () -> ctx.nextPhase(phase.plusSeconds(1)));
        assertTrue(e.getCause().getMessage().contains("newPhaseTime is in the past"), e.getCause().getMessage());
    }
}
