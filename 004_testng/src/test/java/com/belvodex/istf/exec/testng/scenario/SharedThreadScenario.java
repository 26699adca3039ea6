package com.belvodex.istf.exec.testng.scenario;

import com.belvodex.istf.exec.core.TimedTestContext;
import com.belvodex.istf.exec.testng.coordinator.TestNgCoordinator;

import java.time.LocalDateTime;

import org.testng.annotations.Test;

import static org.testng.Assert.*;

/**
 * Three methods on two threads, so one thread takes a second test while open() waits for the next day.
 */
public class SharedThreadScenario {

    public static volatile LocalDateTime before;
    public static volatile LocalDateTime after;

    @Test
    public void open() {
        TimedTestContext ctx = TestNgCoordinator.get().getContext();
        before = ctx.getPhaseStartTime();
        ctx.to().nextDay();
        after = ctx.getPhaseStartTime();
    }

    @Test
    public void count() {
        assertNotNull(TestNgCoordinator.get().getContext().getPhaseStartTime());
    }

    @Test
    public void file() {
        assertNotNull(TestNgCoordinator.get().getContext().getCurrentTime());
    }
}
