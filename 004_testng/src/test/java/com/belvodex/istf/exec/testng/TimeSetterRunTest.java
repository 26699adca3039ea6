package com.belvodex.istf.exec.testng;

import com.belvodex.istf.exec.testng.scenario.ClockCheckScenario;
import com.belvodex.istf.stubs.TimeSetterStub;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;

import org.testng.annotations.AfterClass;
import org.testng.annotations.Test;

import static org.testng.Assert.*;

public class TimeSetterRunTest {

    private static final TimeSetterStub stub;

    static {
        try {
            stub = new TimeSetterStub(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("time.service.class", "com.belvodex.istf.timesetter.client.TimeSetterClient");
        System.setProperty("timesetter.client.use-local-time", "false");
        System.setProperty("timesetter.url", stub.getUrl());
        System.setProperty("timesetter.client.cache.is-enabled", "false");
        System.setProperty("timephase.back-timeshift.verification", "true");
        System.setProperty("timephase.back-timeshift.throw-error", "true");
        System.setProperty("timephase.actual-time.verification", "true");
        System.setProperty("timephase.actual-time.throw-error", "true");
    }

    @AfterClass(alwaysRun = true)
    public void stopStub() {
        stub.stop();
    }

    @Test
    public void phasesMoveTheClockOfTheSystemUnderTest() {
        SuiteRunner.run(1, "timesetter.xml");
        assertTrue(Duration.between(ClockCheckScenario.shiftedPhase, stub.now()).getSeconds() < 60, stub.now().toString());
        assertEquals(ClockCheckScenario.shiftedPhase.toLocalDate(), java.time.LocalDate.now().plusDays(1));
    }
}
