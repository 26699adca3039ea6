/*
 * Helpers around TestNG suites and results. They walk parent links to the root suite or build the
 * root-to-suite name path, pass test naming on to TestNameExtractor, and total the extra
 * invocations across a suite's methods.
 */
package com.belvodex.istf.utils.teststorage.utils;

import com.belvodex.istf.metrics.TestNameExtractor;

import java.lang.reflect.Executable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.testng.ISuite;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;
import org.testng.annotations.Test;
import org.testng.xml.XmlSuite;

public class TestNGUtils {

    public static XmlSuite getRootSuite(ISuite suite) {
        XmlSuite xmlSuite = suite.getXmlSuite();
        XmlSuite parentSuite;
        // Follows getParentSuite links until none is left. A suite with no parent is itself
        // returned.
        while ((parentSuite = xmlSuite.getParentSuite()) != null) {
            xmlSuite = parentSuite;
        }
        return xmlSuite;
    }

    public static String getTestName(org.testng.ITestResult result) {
        return TestNameExtractor.getTestName(result);
    }

    public static String getFullTestName(org.testng.ITestResult result) {
        return TestNameExtractor.getFullTestName(result);
    }

    public static String getTestParameters(ITestResult result) {
        return TestNameExtractor.getTestParameters(result);
    }

    public static int countExtraMethodInvocations(ISuite suite) {
        return suite.getAllMethods().stream()
                .map(method -> {
                    // A method with a data provider counts all its parameter invocations as extra;
                    // any other method counts all but one. For a count of 3, that adds 3 with a
                    // provider and 2 without.
                    int invocationsOffset = hasDataProvider(method) ? 0 : 1;
                    return method.getParameterInvocationCount() - invocationsOffset;
                }).reduce(0, Integer::sum);
    }

    private static boolean hasDataProvider(ITestNGMethod method) {
        Executable executable = method.getConstructorOrMethod().getMethod();
        // Falls back to the constructor when the entry wraps no method.
        if (executable == null) {
            executable = method.getConstructorOrMethod().getConstructor();
        }

        // @Test may sit on the class instead of the method.
        Test test = executable.isAnnotationPresent(Test.class) ? executable.getAnnotation(Test.class) : (Test) method.getRealClass().getAnnotation(Test.class);
        // A blank dataProvider name, such as the annotation's default empty value, counts as no
        // provider.
        return test != null && !StringUtils.isBlank(test.dataProvider());
    }

    /**
     * Builds the list of suite names from the root suite down to the given suite.
     *
     * @param suite test suite whose path is built
     * @return suite names ordered from the root suite to the given suite
     */
    public static List<String> buildSuitePath(XmlSuite suite) {
        XmlSuite parentSuite = suite.getParentSuite();
        String name = suite.getName();
        List<String> path;

        if (parentSuite == null) {
            path = new ArrayList<>();
        } else {
            // Recursion reaches the root before adding any names, so the root's name comes first.
            // Root A with child B gives [A, B].
            path = buildSuitePath(parentSuite);
        }

        path.add(name);
        return path;
    }

}
