package com.belvodex.istf.exec.testng;

import org.testng.TestListenerAdapter;
import org.testng.TestNG;
import org.testng.annotations.Test;

import static org.testng.Assert.*;

public class LockMonitorRunTest {

    static {
        System.setProperty("lock.monitor.is-on", "true");
        System.setProperty("lock.monitor.refresh-timeout", "200");
        System.setProperty("lock.monitor.locking-timeout", "1000");
    }

    @Test(timeOut = 60_000)
    public void monitorBreaksAWaitThatLastsTooLong() {
        TestNG testng = new TestNG();
        testng.setOutputDirectory("target/suite-output");
        testng.setTestSuites(java.util.List.of("src/test/resources/suites/hung.xml"));
        TestListenerAdapter results = new TestListenerAdapter();
        testng.addListener(results);
        testng.run();
        assertEquals(results.getPassedTests().size(), 1);
        assertEquals(results.getFailedTests().size(), 1);
        assertEquals(results.getFailedTests().get(0).getName(), "waitsForThePhase");
    }
}
