/*
 * Static rules over a built TestNgSuite tree: they decide whether anything runs in parallel, which
 * suites' own tests become unavailable, each suite's context mode, and how many contexts to
 * expect. Each walk recurses from the given suite. Most walks handle a parent before its children,
 * but definePefContextParallelModeForSuite settles the children first. The two check methods
 * compare a node's chosen mode with its suite's system scenario mode.
 */
package com.belvodex.istf.exec.testng.model;

import com.belvodex.istf.exec.testng.support.ParallelMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TestNgTreeAnalyzer {

    private static final Logger log = LoggerFactory.getLogger(TestNgTreeAnalyzer.class);

    /**
     * A test matches when its suite has no system scenario mode, when both modes are equal, or
     * when both weigh less than TEST. So two different modes below TEST still count as a match.
     */
    public static boolean checkMatchingWithScenarioParallelModeForTest(TestNgTestContext test) {
        TestNgSuite suite = test.getSuite();

        return (suite.getSystemScenarioParallelMode() == null)
                || (test.getPefContextParallelMode() == suite.getSystemScenarioParallelMode())
                || test.getPefContextParallelMode().getWeight() < ParallelMode.TEST.getWeight()
                    && suite.getSystemScenarioParallelMode().getWeight() < ParallelMode.TEST.getWeight();
        // methods' and suites' parallel modes are not important for matching
    }

    public static boolean checkMatchingWithScenarioParallelModeForSuite(TestNgSuite testNgSuite) {

        return (testNgSuite.getSystemScenarioParallelMode() == null)
                || (testNgSuite.getPefContextParallelMode() == testNgSuite.getSystemScenarioParallelMode())
                || (testNgSuite.getPefContextParallelMode().getWeight() < ParallelMode.TEST.getWeight()
                        && testNgSuite.getSystemScenarioParallelMode().getWeight() < ParallelMode.TEST.getWeight());
    }

    /**
     * A sub mode heavier than TEST gives METHOD whatever the super mode is. Otherwise only a super
     * mode of exactly TEST gives TEST, and everything else gives NONE.
     */
    public static ParallelMode definePefContextParallelModeForTest(ParallelMode superParallelMode, ParallelMode subParallelMode) {

        if (subParallelMode.getWeight() > ParallelMode.TEST.getWeight()) {
            return ParallelMode.METHOD;
        }
        return (superParallelMode == ParallelMode.TEST) ? ParallelMode.TEST : ParallelMode.NONE;
    }

    /**
     * Depth-first search that stops at the first test whose context mode is not NONE; a tree
     * without tests returns false.
     */
    public static boolean defineParallelForSuite(TestNgSuite testNgSuite) {

        for (TestNgTestContext testNgTest : testNgSuite.getTestNgTests()) {
            if (testNgTest.getPefContextParallelMode() != ParallelMode.NONE) {
                return true;
            }
        }

        for (TestNgSuite childTestNgSuite : testNgSuite.getChildSuites()) {
            boolean parallel = defineParallelForSuite(childTestNgSuite);
            if (parallel) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns how many tests were marked unavailable across the subtree; e.g. a root with 2 tests
     * and one leaf child with 3 tests gives 2. A non-leaf suite with no tests is not flagged.
     */
    public static int defineUnavailableTestsForSuite(TestNgSuite testNgSuite) {
        // leaf suites keep their tests available
        if (testNgSuite.getChildSuites().isEmpty()) {
            return 0;
        }

        int count = 0;
        if (!testNgSuite.getTestNgTests().isEmpty()) {
            testNgSuite.setTestsAreNotAvailable();
            count += testNgSuite.getTestNgTests().size();
        }

        for (TestNgSuite childTestNgSuite : testNgSuite.getChildSuites()) {
            count += defineUnavailableTestsForSuite(childTestNgSuite);
        }
        return count;
    }

    public static void definePefContextParallelModeForSuite(TestNgSuite testNgSuite, boolean isParallelSuites) {

        // Children go first so that the loop below reads their final modes.
        for (TestNgSuite childTestNgSuite : testNgSuite.getChildSuites()) {
            definePefContextParallelModeForSuite(childTestNgSuite, isParallelSuites);
        }

        boolean suiteLocalTestsExist = doesSuiteLocalTestsExist(testNgSuite);

        boolean needSetSuite = false;
        if (!isParallelSuites) {
            for (TestNgSuite childTestNgSuite : testNgSuite.getChildSuites()) {
                if (childTestNgSuite.getPefContextParallelMode() == ParallelMode.SUITE) {
                    childTestNgSuite.updatePefContextParallelMode(ParallelMode.NONE);
                    needSetSuite = true;
                }
            }
        }

        // SUITE when child SUITE modes were moved up to this non-root suite,
        // or when suites run in parallel and this suite has non-parallel local tests
        ParallelMode pefContextParallelMode =
                ((needSetSuite && !testNgSuite.isRoot())
                        || (isParallelSuites && suiteLocalTestsExist))
                    ? ParallelMode.SUITE : ParallelMode.NONE;
        testNgSuite.updatePefContextParallelMode(pefContextParallelMode);
    }

    private static boolean doesSuiteLocalTestsExist(TestNgSuite testNgSuite) {
        // A suite has no local tests when it has no test contexts, runs its test contexts in
        // parallel, or had its tests marked unavailable. Otherwise, one test lighter than TEST is
        // enough.
        if (testNgSuite.getTestContextsCount() == 0 || testNgSuite.isParallelTestContexts() || testNgSuite.getTestsAreNotAvailable()) {
            return false;
        }
        for (TestNgTestContext testNgTest : testNgSuite.getTestNgTests()) {
            if (testNgTest.getPefContextParallelMode().getWeight() < ParallelMode.TEST.getWeight()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts one for a suite in SUITE mode, plus one for each available test not in NONE, then
     * adds the children's totals; e.g. a SUITE-mode suite with tests in TEST, NONE and METHOD
     * gives 3 before its children.
     */
    public static int countEstimatedPefContextsForSuite(TestNgSuite testNgSuite) {
        int count = 0;

        if (testNgSuite.getPefContextParallelMode() == ParallelMode.SUITE) {
            count++;
        }

        if (!testNgSuite.getTestsAreNotAvailable()) {
            for (TestNgTestContext testNgTest : testNgSuite.getTestNgTests()) {
                if (testNgTest.getPefContextParallelMode() != ParallelMode.NONE) {
                    count++;
                }
            }
        }
        // Logged before the children are added, so the trace shows only this suite's own share.
        log.trace("suite estimatedPefContexts: {}, {}", count, testNgSuite);

        for (TestNgSuite childTestNgSuite : testNgSuite.getChildSuites()) {
            count += countEstimatedPefContextsForSuite(childTestNgSuite);
        }
        return count;
    }
}
