package com.belvodex.istf.exec.testng;

import com.belvodex.istf.exec.testng.scenario.ClockScenario;

import org.testng.annotations.Test;

import static org.testng.Assert.*;

public class TestParallelRunTest {

    @Test
    public void parallelTestsMeetInEachPhase() {
        SuiteRunner.run(2, "tests.xml");
        assertEquals(ClockScenario.phases.get("first").get(4), ClockScenario.phases.get("second").get(4));
    }
}
