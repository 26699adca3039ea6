package com.belvodex.istf.exec.testng;

import com.belvodex.istf.exec.testng.scenario.LimitedScenario;

import java.util.List;

import org.testng.annotations.Test;

import static org.testng.Assert.*;

public class ThreadLimiterRunTest {

    static {
        System.setProperty("thread-limiter.is-on", "true");
        System.setProperty("thread-limiter.max", "1");
        System.setProperty("thread-limiter.enable-priorities", "true");
    }

    @Test
    public void oneThreadAtATimeInPriorityOrder() {
        SuiteRunner.run(4, "limiter.xml");
        assertEquals(LimitedScenario.maxRunning.get(), 1);
        List<String> waiting = LimitedScenario.order.subList(1, 4);
        List<String> expected = new java.util.ArrayList<>(List.of("high", "middle", "lower", "low"));
        expected.retainAll(waiting);
        assertEquals(waiting, expected, LimitedScenario.order.toString());
    }
}
