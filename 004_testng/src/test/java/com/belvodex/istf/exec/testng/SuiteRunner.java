package com.belvodex.istf.exec.testng;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.testng.ITestResult;
import org.testng.TestListenerAdapter;
import org.testng.TestNG;

import static org.testng.Assert.assertEquals;

/**
 * Runs testng.xml suites from src/test/resources/suites as a user runs them, each run in a JVM of
 * its own (surefire does not reuse forks here), and checks that all their tests passed.
 */
final class SuiteRunner {

    private SuiteRunner() {
    }

    static TestListenerAdapter run(int expectedPassed, String... suites) {
        TestNG testng = new TestNG();
        testng.setOutputDirectory("target/suite-output");
        testng.setTestSuites(Arrays.stream(suites).map(s -> "src/test/resources/suites/" + s).collect(Collectors.toList()));
        TestListenerAdapter results = new TestListenerAdapter();
        testng.addListener(results);
        testng.run();
        List<ITestResult> failed = results.getFailedTests();
        assertEquals(failed.stream().map(r -> r.getName() + ": " + r.getThrowable()).collect(Collectors.toList()), List.of());
        assertEquals(results.getPassedTests().size(), expectedPassed);
        assertEquals(testng.getStatus(), 0, "TestNG status");
        return results;
    }
}
