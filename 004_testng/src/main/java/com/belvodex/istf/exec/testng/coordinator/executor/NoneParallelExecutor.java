package com.belvodex.istf.exec.testng.coordinator.executor;

import com.belvodex.istf.exec.testng.coordinator.TestContextWrapper;
import com.belvodex.istf.exec.testng.coordinator.TestNgCoordinator;
import com.belvodex.istf.exec.testng.coordinator.TestNgExternalSupport;
import com.belvodex.istf.exec.testng.coordinator.ThreadContext;
import com.belvodex.istf.exec.testng.model.TestNgSuite;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.ISuite;

/**
 * None mode: when suites are not run in parallel, a single PEF TestContext is used for all TestNG suites.
 *
 * @see BaseParallelExecutor for more details about createTestContext()/finishTestContext()/expandTestContexts().
 */
public class NoneParallelExecutor extends BaseParallelExecutor {

    private static final Logger log = LoggerFactory.getLogger(NoneParallelExecutor.class);

    /**
     * When there are multiple suites, a single PEF execution context is used (i.e. it is created for the first suite
     * run and then finished only when all suites are finished).
     */
    private boolean isSinglePefContext;
    /**
     * Decrement the suite count and finish the single PEF context only when the count reaches 0.
     */
    private int suiteCount;

    public NoneParallelExecutor(TestNgCoordinator testNgCoordinator, TestNgExternalSupport externalSupport) {
        super(testNgCoordinator, externalSupport);
        // Taken once at construction; a null tree gives 0, and then the decrement in onSuiteFinish
        // never reaches 0 and the context is never finished.
        suiteCount = (getTestNgTree() != null) ? getTestNgTree().getAllSuitesCount() : 0;
    }

    @Override
    public void onSuiteStart(ThreadContext threadContext, ISuite suite, TestNgSuite testNgSuite) {
        super.onSuiteStart(threadContext, suite, testNgSuite);

        // With parallel suites this executor does nothing; the single context applies only to
        // sequential suites.
        if (getTestNgTree().isParallelSuites()) {
            return;
        }
        // In NoneParallelMode mode there is only one single PEF execution context (for all tests and suites) :
        // create it when the first suite is started.
        if (!isSinglePefContext) {
            createTestContext(threadContext, suite.getName(), "onSuiteStart", testNgSuite.getThreadPriority());
            getTestNgTree().incrementPefTestContextsCount(testNgSuite);
            isSinglePefContext = true;
        }
    }

    @Override
    public void onSuiteFinish(ThreadContext threadContext, ISuite suite, TestNgSuite testNgSuite) {
        super.onSuiteFinish(threadContext, suite, testNgSuite);

        if (getTestNgTree().isParallelSuites()) {
            return;
        }
        // In NoneParallelMode mode there is only one single PEF execution context (for all tests and suites) :
        // finish it when all suites are finished.
        suiteCount--;
        // Equality test: if more suites finish than were counted, the count passes 0 and the
        // context is not finished.
        if (isSinglePefContext && suiteCount == 0) {
            TestContextWrapper testContextWrapper = getTestContextWrapper(threadContext, true);
            finishTestContext(testContextWrapper, "onSuiteFinish");
        }
    }

}
