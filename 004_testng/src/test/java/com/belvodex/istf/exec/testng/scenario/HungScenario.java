package com.belvodex.istf.exec.testng.scenario;

import com.belvodex.istf.exec.testng.coordinator.TestNgCoordinator;

import org.testng.annotations.Test;

/**
 * One method waits for the next phase while the other keeps its context busy for long.
 */
public class HungScenario {

    @Test
    public void waitsForThePhase() {
        TestNgCoordinator.get().getContext().to().nextDay();
    }

    @Test
    public void staysBusy() throws InterruptedException {
        Thread.sleep(4000);
    }
}
