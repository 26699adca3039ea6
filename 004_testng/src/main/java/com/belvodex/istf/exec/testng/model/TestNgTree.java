/*
 * Mirrors a TestNG XmlSuite/XmlTest hierarchy as a tree of TestNgSuite and TestNgTestContext nodes
 * and keeps run totals for it. createTestNgSuites builds the tree from the root XML suite downward
 * and checks each node against its XML source. analyze must then run on the built tree, passing
 * the root to TestNgTreeAnalyzer. Afterwards the increment and add methods grow counters on a
 * test, its direct suite and the tree-wide totals together.
 */
package com.belvodex.istf.exec.testng.model;

import com.belvodex.istf.exec.commons.util.ObjectUtils;
import com.belvodex.istf.exec.testng.support.ParallelMode;
import com.belvodex.istf.exec.testng.support.ParallelModeSupport;
import com.belvodex.istf.exec.testng.support.TestNgSupport;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.xml.XmlSuite;
import org.testng.xml.XmlTest;

public class TestNgTree {

    private static final Logger log = LoggerFactory.getLogger(TestNgTree.class);
    /**
     * Read from configuration once, when the class is initialized, and never re-read.
     */
    private static final ParallelMode configScenarioParallelMode = ParallelModeSupport.getScenarioParallelModeFromConfig();

    /**
     * IdentityHashMap compares keys with ==, so two XML objects that are equal but distinct get
     * separate nodes; testNgTests works the same way.
     */
    private final Map<XmlSuite, TestNgSuite> testNgSuites = new IdentityHashMap<>();
    private final Map<XmlTest, TestNgTestContext> testNgTests = new IdentityHashMap<>();
    private final Map<String, Integer> invokedTestMethods = new HashMap<>();
    /**
     * Stays 0 until analyze runs and is never below 1 afterwards.
     */
    private int estimatedPefTestContextsCount;
    private boolean isParallelSuites;

    private int allUnavailableTestContextsCount;
    private int allPefTestContextsCount;
    private int allTestMethodsCount;
    private int allInvokedTestMethodsCount;

    public TestNgTree() {}

    /**
     * The build always starts at the root of the passed suite's tree, so parents exist before
     * children. The passed suite itself must end up with a node, or validation throws.
     */
    public void createTestNgSuites(XmlSuite xmlSuite) {
        ObjectUtils.requireNonNull(xmlSuite, "xmlSuite cannot be null");

        XmlSuite rootXmlSuite = TestNgSupport.getRootXmlSuite(xmlSuite);
        createTestNgSuite(rootXmlSuite, null);

        TestNgSuite testNgSuite = testNgSuites.get(xmlSuite);
        validateTestNgSuite(xmlSuite, testNgSuite);
    }

    private void createTestNgSuite(XmlSuite xmlSuite, TestNgSuite parentTestNgSuite) {

        // A suite already in the map ends the call, so calling createTestNgSuites again for any
        // suite of a built tree creates nothing new.
        TestNgSuite testNgSuite = testNgSuites.get(xmlSuite);
        if (testNgSuite != null) { // already exists
            return;
        }

        testNgSuite = new TestNgSuite(xmlSuite, parentTestNgSuite);
        testNgSuites.put(xmlSuite, testNgSuite);

        if (parentTestNgSuite != null) {
            parentTestNgSuite.addChildSuite(testNgSuite);
        }
        log.debug("Initialization of TestNgSuite: {}", testNgSuite);


        // Tests are added before child suites are visited. An XmlTest that already has a context
        // has been reached a second time in the XML tree, and that throws instead of overwriting.
        for (XmlTest xmlTest : xmlSuite.getTests()) {
            TestNgTestContext testNgTest = testNgTests.get(xmlTest);

            if (testNgTest != null) {
                throw new RuntimeException(String.format("Wrong TestNgTestContext (xmlTest: '%s', testNgTest: %s)", xmlTest.getName(), testNgTest));
            }

            testNgTest = new TestNgTestContext(xmlTest, testNgSuite);
            testNgSuite.addTest(testNgTest);
            testNgTests.put(xmlTest, testNgTest);

            validateTestNgTest(xmlTest, testNgTest);
            log.debug("TestNgTestContext is created: {}", testNgTest);
        }

        for (XmlSuite childXmlSuite : xmlSuite.getChildSuites()) {
            createTestNgSuite(childXmlSuite, testNgSuite);
        }

        // Validation runs after both loops because it compares child and test counts, which are
        // complete only then; e.g. an XML suite with 2 tests and 1 child suite must end with
        // exactly 2 contexts and 1 child node.
        validateTestNgSuite(xmlSuite, testNgSuite);
        log.debug("TestNgSuite is created: {}", testNgSuite);
    }

    private void validateTestNgSuite(XmlSuite xmlSuite, TestNgSuite testNgSuite) {
        ObjectUtils.requireNonNull(xmlSuite, "xmlSuite cannot be null");
        ObjectUtils.requireNonNull(testNgSuite, "testNgSuite cannot be null (xmlSuite: '%s')", xmlSuite.getName());

        // Parent links are compared by reference. A node with no parent is valid only for an XML
        // suite with no parent, and a node with a parent must have a parent node that wraps
        // exactly the XML parent.
        if (testNgSuite.getParentSuite() == null && xmlSuite.getParentSuite() != null
                || testNgSuite.getParentSuite() != null && testNgSuite.getParentSuite().getXmlSuite() != xmlSuite.getParentSuite()) {
            throw new RuntimeException(String.format("TestNgSuite.parent is not equal to XmlSuite.parent (TestNgSuite.parent: '%s', XmlSuite.parent: '%s')",
                    testNgSuite.getParentSuite(),  xmlSuite.getParentSuite() != null ? xmlSuite.getParentSuite().getName() : null));
        }

        int expectedChildSuiteCount = xmlSuite.getChildSuites().size();
        int actualChildSuiteCount = testNgSuite.getChildSuites().size();
        if (expectedChildSuiteCount != actualChildSuiteCount) {
            throw new RuntimeException(String.format("ChildSuites are not equal to each other (expected=%d, actual=%d, testNgSuite: %s)",
                    expectedChildSuiteCount, actualChildSuiteCount, testNgSuite));
        }

        int expectedTestCount = xmlSuite.getTests().size();
        int actualTestCount = testNgSuite.getTestNgTests().size();
        if (expectedTestCount != actualTestCount) {
            throw new RuntimeException(String.format("TestNgTests are not equal to each other (expected=%d, actual=%d, testNgSuite: %s)",
                    expectedTestCount, actualTestCount, testNgSuite));
        }
    }

    private void validateTestNgTest(XmlTest xmlTest, TestNgTestContext testNgTest) {
        // Passes only when the context has a suite whose XmlSuite is the very object returned by
        // XmlTest.getSuite().
        if (testNgTest.getSuite() != null && testNgTest.getSuite().getXmlSuite() == xmlTest.getSuite()) {
            return;
        }
        throw new RuntimeException(String.format("TestNgTestContext.suite is not equal to XmlTest.suite (TestNgTestContext.suite: '%s', XmlTest.suite: '%s')",
                testNgTest.getSuite(),  xmlTest.getSuite().getName()));
    }

    private TestNgSuite getRootTestNgSuite() {
        // Starts from whichever node the identity map yields first (its order is unspecified) and
        // follows parent links up to the root of that node's tree. An empty map would throw here,
        // so both callers check for emptiness first.
        TestNgSuite rootTestNgSuite = testNgSuites.values().iterator().next();

        while (rootTestNgSuite.getParentSuite() != null) {
            rootTestNgSuite = rootTestNgSuite.getParentSuite();
        }
        return rootTestNgSuite;
    }

    /**
     * The analyzer steps run in this order because each reads flags set by the earlier ones.
     */
    public void analyze() {
        if (testNgSuites.isEmpty()) {
            throw new IllegalArgumentException("TestNgSuites cannot be empty");
        }
        TestNgSuite rootTestNgSuite = getRootTestNgSuite();

        isParallelSuites = TestNgTreeAnalyzer.defineParallelForSuite(rootTestNgSuite);

        // Tests of non-leaf suites are marked unavailable only when some test anywhere has a
        // parallel mode.
        if (isParallelSuites) {
            int count = TestNgTreeAnalyzer.defineUnavailableTestsForSuite(rootTestNgSuite);
            allUnavailableTestContextsCount = count;
        }

        TestNgTreeAnalyzer.definePefContextParallelModeForSuite(rootTestNgSuite, isParallelSuites);

        int count = TestNgTreeAnalyzer.countEstimatedPefContextsForSuite(rootTestNgSuite);
        // An estimate of 0 is raised to 1, so callers can rely on at least one context.
        estimatedPefTestContextsCount = (count == 0) ? 1 : count;
    }

    public Map<String, Integer> getInvokedTestMethods() {
        return invokedTestMethods;
    }

    public int getEstimatedPefTestContextsCount() {
        return estimatedPefTestContextsCount;
    }

    public boolean isParallelSuites() {
        return isParallelSuites;
    }


    /**
     * Counts a context opened for a whole suite: it bumps that suite and the total, but not the
     * suite's ancestors.
     */
    public void incrementPefTestContextsCount(TestNgSuite testNgSuite) {
        testNgSuite.incrementPefTestContextsCount();
        allPefTestContextsCount++;
    }

    /**
     * Counts a context opened for one test: it bumps the test, its direct suite and the total.
     */
    public void incrementPefTestContextsCount(TestNgTestContext testNgTest) {
        testNgTest.incrementPefTestContextsCount();
        testNgTest.getSuite().incrementPefTestContextsCount();
        allPefTestContextsCount++;
    }

    /**
     * The test's count is replaced, while its suite and the total accumulate. The test therefore
     * holds the latest value, and the others hold the sum of all calls.
     */
    public void addTestMethodsCount(TestNgTestContext testNgTest, int testMethodsCount) {
        testNgTest.setTestMethodsCount(testMethodsCount);
        testNgTest.getSuite().addTestMethodsCount(testMethodsCount);
        allTestMethodsCount += testMethodsCount;
    }

    /**
     * Unlike addTestMethodsCount, the test's own invoked count also accumulates.
     */
    public void addInvokedTestMethodsCount(TestNgTestContext testNgTest, int invokedTestMethodsCount) {
        testNgTest.addInvokedTestMethodsCount(invokedTestMethodsCount);
        testNgTest.getSuite().addInvokedTestMethodsCount(invokedTestMethodsCount);
        allInvokedTestMethodsCount += invokedTestMethodsCount;
    }


    public void logTestNgTree() {
        log.debug("TestNgTree (suites={}, tests={}, isParallelSuites={}, estimatedPefContexts={}):", testNgSuites.size(), testNgTests.size(), isParallelSuites, estimatedPefTestContextsCount);
        if (testNgSuites.isEmpty()) {
            return;
        }

        TestNgSuite suite = getRootTestNgSuite();
        String rootStr = (suite.isRoot()) ?  "ROOT" : "";
        log.debug(String.format("%s%s%s suite='%s', pefParallel='%s' (superParallel='%s', subParallel='%s', tests=%d, subSuites=%d)", rootStr, (suite.isEmpty() ? ",EMPTY" : ""),
                (suite.getTestsAreNotAvailable() ? ",TESTS_ARE_NOT_AVAILABLE" : ""), suite.getXmlSuite().getName(), suite.getPefContextParallelMode(),
                suite.getSuperParallelMode(), suite.getSubParallelMode(), suite.getTestNgTests().size(), suite.getChildSuites().size()));
        logTestNgSuite(suite, 1);
    }

    /**
     * Prints this suite's tests, then each child suite, recursing one level deeper for each child.
     * The prefix repeats " -" once per depth level and adds a trailing space, so depth 2 gives " -
     * - 01. test='a', ...".
     */
    private void logTestNgSuite(TestNgSuite suite, int depth) {

        StringBuilder indent = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            indent.append(" -");
        }
        if (depth > 0) {
            indent.append(' ');
        }

        int testsCount = 0;
        for (TestNgTestContext test : suite.getTestNgTests()) {
            testsCount++;
            // Tests and child suites are numbered separately within each suite, starting at 01
            // with two-digit zero padding.
            log.debug(String.format("%s%02d. test='%s', pefParallel='%s' (superParallel='%s', subParallel='%s')",
                indent, testsCount, test.getXmlTest().getName(), test.getPefContextParallelMode(), test.getSuperParallelMode(), test.getSubParallelMode()));
        }

        int suitesCount = 0;
        for (TestNgSuite subSuite : suite.getChildSuites()) {
            suitesCount++;
            log.debug(String.format("%s%02d.%s%s suite='%s', pefParallel='%s' (superParallel='%s', subParallel='%s', tests=%d, subSuites=%d)",
                    indent, suitesCount, (subSuite.isEmpty() ? " EMPTY": ""), (subSuite.getTestsAreNotAvailable() ? " TESTS_ARE_NOT_AVAILABLE": ""),
                    subSuite.getXmlSuite().getName(), subSuite.getPefContextParallelMode(), subSuite.getSuperParallelMode(), subSuite.getSubParallelMode(),
                    subSuite.getTestNgTests().size(), subSuite.getChildSuites().size()));

            logTestNgSuite(subSuite, depth + 1);
        }
    }

    public int getAllSuitesCount() {
        return testNgSuites.size();
    }

    public int getAllTestContextsCount() {
        return testNgTests.size();
    }

    public TestNgSuite getTestNgSuite(XmlSuite xmlSuite) {
        return testNgSuites.get(xmlSuite);
    }

    public TestNgTestContext getTestNgTestContext(XmlTest xmlTest) {
        return testNgTests.get(xmlTest);
    }

    public int getAllUnavailableTestContextsCount() {
        return allUnavailableTestContextsCount;
    }

    public int getAllPefTestContextsCount() {
        return allPefTestContextsCount;
    }

    public int getAllTestMethodsCount() {
        return allTestMethodsCount;
    }

    public int getAllInvokedTestMethodsCount() {
        return allInvokedTestMethodsCount;
    }

    public static ParallelMode getConfigScenarioParallelMode() {
        return configScenarioParallelMode;
    }
}
