package com.belvodex.istf.exec.testng;

import com.belvodex.istf.exec.testng.scenario.ClockScenario;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;

import org.testng.annotations.Test;

import static org.testng.Assert.*;

public class MethodParallelRunTest {

    @Test
    public void parallelMethodsMeetInEachPhase() {
        SuiteRunner.run(4, "methods.xml");
        List<LocalDateTime> first = ClockScenario.phases.get("first");
        List<LocalDateTime> second = ClockScenario.phases.get("second");
        for (int i = 0; i < 6; i += 2) {
            assertEquals(first.get(i), second.get(i));
            assertTrue(Duration.between(first.get(i), first.get(i + 1)).abs().getSeconds() < 30, first.toString());
        }
        assertEquals(first.get(4).toLocalDate(), first.get(0).toLocalDate().plusDays(2));
    }
}
