package com.belvodex.istf.exec.testng;

import com.belvodex.istf.exec.testng.scenario.SharedThreadScenario;

import org.testng.annotations.Test;

import static org.testng.Assert.*;

public class SharedThreadRunTest {

    @Test(timeOut = 60_000)
    public void threadTakingASecondTestInThePhaseIsWaitedFor() {
        SuiteRunner.run(3, "shared-thread.xml");
        assertEquals(SharedThreadScenario.after.toLocalDate(), SharedThreadScenario.before.toLocalDate().plusDays(1));
    }
}
