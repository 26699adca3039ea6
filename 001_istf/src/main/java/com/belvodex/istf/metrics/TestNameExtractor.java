package com.belvodex.istf.metrics;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.testng.ITestResult;

/**
 * Names of test invocations as reports, log files and bug lists use them.
 */
public final class TestNameExtractor {

    private TestNameExtractor() {
    }

    /**
     * @return the simple class name and the method name, e.g. "LoginTest.validUser"
     */
    public static String getTestName(ITestResult result) {
        return result.getMethod().getRealClass().getSimpleName() + "." + result.getMethod().getMethodName();
    }

    /**
     * @return the test name followed by the parameters in brackets when there are any
     */
    public static String getFullTestName(ITestResult result) {
        String parameters = getTestParameters(result);
        return parameters.isEmpty() ? getTestName(result) : getTestName(result) + "(" + parameters + ")";
    }

    public static String getTestParameters(ITestResult result) {
        Object[] parameters = result.getParameters();
        return parameters == null ? "" : Arrays.stream(parameters).map(String::valueOf).collect(Collectors.joining(", "));
    }
}
