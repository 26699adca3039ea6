/*
 * Adds suite-level test contexts on top of the base executor's suite callbacks, but only when the
 * tree reports parallel suites. On suite start it opens a context named after the suite, using the
 * suite's thread priority, and increments that suite's pef context count through the tree. On
 * suite finish it looks up the wrapper through the thread context and finishes it. The base
 * callback runs first in both cases.
 */
package com.belvodex.istf.exec.testng.coordinator.executor;

import com.belvodex.istf.exec.testng.coordinator.TestContextWrapper;
import com.belvodex.istf.exec.testng.coordinator.TestNgCoordinator;
import com.belvodex.istf.exec.testng.coordinator.TestNgExternalSupport;
import com.belvodex.istf.exec.testng.coordinator.ThreadContext;
import com.belvodex.istf.exec.testng.model.TestNgSuite;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.ISuite;

public class SuiteParallelExecutor extends BaseParallelExecutor {
    private static final Logger log = LoggerFactory.getLogger(SuiteParallelExecutor.class);

    public SuiteParallelExecutor(TestNgCoordinator testNgCoordinator, TestNgExternalSupport externalSupport) {
        super(testNgCoordinator, externalSupport);
    }

    @Override
    public void onSuiteStart(ThreadContext threadContext, ISuite suite, TestNgSuite testNgSuite) {
        super.onSuiteStart(threadContext, suite, testNgSuite);
        // This is checked after the super call, so the base bookkeeping still runs when suites are
        // not parallel and only the suite-level context is skipped.
        if (!getTestNgTree().isParallelSuites()) return;

        // Create TestContext for Suite
        createTestContext(threadContext, suite.getName(), "onSuiteStart", testNgSuite.getThreadPriority());
        // The count goes to the TestNgSuite node through the tree, so
        // TestNgSuite.getPefTestContextsCount reflects how many contexts this executor opened for
        // it.
        getTestNgTree().incrementPefTestContextsCount(testNgSuite);
    }

    @Override
    public void onSuiteFinish(ThreadContext threadContext, ISuite suite, TestNgSuite testNgSuite) {
        super.onSuiteFinish(threadContext, suite, testNgSuite);
        // This is the same guard as in onSuiteStart, which keeps finishing paired with creation: a
        // context is finished only in the mode where one was created.
        if (!getTestNgTree().isParallelSuites()) return;

        // Finish TestContext for Suite
        TestContextWrapper testContextWrapper = getTestContextWrapper(threadContext, true);
        finishTestContext(testContextWrapper, "onSuiteFinish");
    }
}
