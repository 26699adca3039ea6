/*
 * Gives every TestNG test context its own context, with no parallel-mode guard, unlike the suite
 * executor. On start it names the context by the XML test key that TestNgSupport builds from the
 * ITestContext and applies the test's resolved thread priority. It then increments that test's pef
 * context count through the tree. On finish it retrieves the wrapper through the same
 * ThreadContext and finishes it. The base callbacks always run before this extra work.
 */
package com.belvodex.istf.exec.testng.coordinator.executor;

import com.belvodex.istf.exec.testng.coordinator.TestContextWrapper;
import com.belvodex.istf.exec.testng.coordinator.TestNgCoordinator;
import com.belvodex.istf.exec.testng.coordinator.TestNgExternalSupport;
import com.belvodex.istf.exec.testng.coordinator.ThreadContext;
import com.belvodex.istf.exec.testng.model.TestNgTestContext;
import com.belvodex.istf.exec.testng.support.TestNgSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.ITestContext;

public class TestParallelExecutor extends BaseParallelExecutor {
    private static final Logger log = LoggerFactory.getLogger(TestParallelExecutor.class);

    public TestParallelExecutor(TestNgCoordinator testNgCoordinator, TestNgExternalSupport externalSupport) {
        super(testNgCoordinator, externalSupport);
    }

    @Override
    public void onTestContextStart(ThreadContext threadContext, ITestContext context, TestNgTestContext testNgTest) {
        super.onTestContextStart(threadContext, context, testNgTest);

        // Create new TestContext for Test
        String testContextName = TestNgSupport.createXmlTestKey(context);
        createTestContext(threadContext, testContextName, "onTestContextStart", testNgTest.getThreadPriority());
        // The count is kept per TestNgTestContext node, so
        // TestNgTestContext.getPefTestContextsCount rises once for each start callback handled
        // here.
        getTestNgTree().incrementPefTestContextsCount(testNgTest);
    }

    @Override
    public void onTestContextFinish(ThreadContext threadContext, ITestContext context, TestNgTestContext testNgTest) {
        super.onTestContextFinish(threadContext, context, testNgTest);

        // Finish current TestContext
        TestContextWrapper testContextWrapper = getTestContextWrapper(threadContext, true);
        finishTestContext(testContextWrapper, "onTestContextFinish");
    }
}
