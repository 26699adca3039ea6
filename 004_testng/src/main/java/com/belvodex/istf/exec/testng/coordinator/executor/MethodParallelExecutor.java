package com.belvodex.istf.exec.testng.coordinator.executor;

import com.belvodex.istf.exec.core.TestCoordinatorException;
import com.belvodex.istf.exec.testng.Utils;
import com.belvodex.istf.exec.testng.coordinator.TestContextWrapper;
import com.belvodex.istf.exec.testng.coordinator.TestNgCoordinator;
import com.belvodex.istf.exec.testng.coordinator.TestNgExternalSupport;
import com.belvodex.istf.exec.testng.coordinator.ThreadContext;
import com.belvodex.istf.exec.testng.model.TestNgTestContext;
import com.belvodex.istf.exec.testng.support.TestNgSupport;
import com.belvodex.istf.exec.testng.support.ThreadPrioritySupport;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.ITestContext;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;

/**
 * Method mode: a separate PEF TestContext is used for every TestNG @Test method invocation.
 * The PEF TestContext is finished after the test and all @AfterMethod configurations of its test class.
 *
 * @see BaseParallelExecutor for more details about createTestContext()/finishTestContext()/expandTestContexts().
 */
public class MethodParallelExecutor extends BaseParallelExecutor {

    private static final Logger log = LoggerFactory.getLogger(MethodParallelExecutor.class);

    /**
     * Set of method keys which invocation count has been already expanded (to avoid double-expand for the same method).
     */
    private final Set<String> expandedMethods = new HashSet<>();

    /**
     * Set of finished test objects (to avoid putting the same TestResult object twice).
     */
    private final Set<ITestResult> finishedTests = new HashSet<>();

    /**
     * Increases on every test start and is used to make each PEF context name unique, even for
     * repeated invocations.
     */
    private long testNameCounter;

    public MethodParallelExecutor(TestNgCoordinator testNgCoordinator, TestNgExternalSupport externalSupport) {
        super(testNgCoordinator, externalSupport);
    }

    @Override
    public void onTestContextStart(ThreadContext threadContext, ITestContext context, TestNgTestContext testNgTest) {
        super.onTestContextStart(threadContext, context, testNgTest);
        // Without test methods (in parallel test contexts), one PEF TestContext covers the whole TestNG test context.
        String testContextName = TestNgSupport.createXmlTestKey(context);
        // In parallel test contexts with no test methods, one context covers the whole TestNG test
        // and is finished in onTestContextFinish.
        if (testNgTest.getSuite().isParallelTestContexts() && testNgTest.getTestMethodsCount() == 0) {
            log.debug("There are no test methods (threadId={}, testContextName: '{}', suiteName: '{}')",
                            Utils.getCurrentThreadId(), context.getName(), testNgTest.getSuite().getXmlSuite().getName());
            createTestContext(threadContext, testContextName, "onTestContextStart", testNgTest.getThreadPriority());
            getTestNgTree().incrementPefTestContextsCount(testNgTest);
            return;
        }
        // The first method reuses the context already counted, so only count-1 are added, e.g. 5
        // methods expand by 4, and the thread may be released.
        expandTestContexts(testContextName, testNgTest.getTestMethodsCount() - 1, true);
    }

    @Override
    public void onTestContextFinish(ThreadContext threadContext, ITestContext context, TestNgTestContext testNgTest) {
        super.onTestContextFinish(threadContext, context, testNgTest);
        if (testNgTest.getTestMethodsCount() == 0) {
            // Throws if no wrapper exists, since a context was created for this case at start.
            TestContextWrapper testContextWrapper = getTestContextWrapper(threadContext, true);
            finishTestContext(testContextWrapper, "onTestContextFinish");
        }
    }

    @Override
    public void onTestStart(ThreadContext threadContext, ITestResult testResult, TestNgTestContext testNgTest) {
        super.onTestStart(threadContext, testResult, testNgTest);
        if (testNgTest.getTestMethodsCount() == 0) {
            log.warn("Test methods should be present (threadId={}, testMethods={}, testContextName: '{}', testName: '{}')",
                    Utils.getCurrentThreadId(), testNgTest.getTestMethodsCount(), testNgTest.getXmlTest().getName(), testResult.getName());
            return;
        }
        ITestNGMethod method = testResult.getMethod();
        String methodKey = TestNgSupport.createMethodKey(method);
        if (!expandedMethods.contains(methodKey)) {
            if (!getTestNgTree().getInvokedTestMethods().containsKey(methodKey)) {
                String errMsg = String.format("TestsCount cannot be null (threadId=%d, methodKey: '%s')", Utils.getCurrentThreadId(), methodKey) ;
                // onTestStart in the base class must have stored the count; a missing key means
                // the callback order was broken.
                throw new IllegalStateException(errMsg);
            }
            expandedMethods.add(methodKey);
            // Expand the tests for the method invocations
            // (i.e. for N invocations: the initial TestContext is used + (N-1) are added).
            // The thread is NOT released here.
            int invokedTestMethodsCount = getTestNgTree().getInvokedTestMethods().get(methodKey);
            expandTestContexts(methodKey, invokedTestMethodsCount - 1, false /* allowRelease */);
        } else if (method.getCurrentInvocationCount() >= getTestNgTree().getInvokedTestMethods().get(methodKey)) {
            // A data provider's rows are known only as they run, so an invocation beyond the count adds one.
            getTestNgTree().getInvokedTestMethods().merge(methodKey, 1, Integer::sum);
            getTestNgTree().addInvokedTestMethodsCount(testNgTest, 1);
            expandTestContexts(methodKey, 1, false /* allowRelease */);
        }
        // Create a single PEF TestContext and request its Thread
        testNameCounter++;
        String testContextName = TestNgSupport.createTestKey(testResult, testNameCounter);
        Integer threadPriority = ThreadPrioritySupport.getThreadPriorityFromPefTest(testResult);
        if (threadPriority == null) {
            // If priority is not set at method level, get the one of the test context
            threadPriority = testNgTest.getThreadPriority();
        }
        createTestContext(threadContext, testContextName, "onTestStart", threadPriority);
        getTestNgTree().incrementPefTestContextsCount(testNgTest);
        // The context waits for all @AfterMethod configurations of the test class
        TestContextWrapper testContextWrapper = getTestContextWrapper(threadContext, true);
        int afterMethodsCount = TestNgSupport.countTestAfterMethods(method.getTestClass());
        // The context stays open until this many @AfterMethod configurations finish; 0 lets
        // onTestFinish close it at once.
        testContextWrapper.setRemainingMethodsCount(afterMethodsCount);
    }

    @Override
    public void onTestFinish(ThreadContext threadContext, ITestResult testResult, TestNgTestContext testNgTest) {
        super.onTestFinish(threadContext, testResult, testNgTest);
        if (testNgTest.getTestMethodsCount() == 0) {
            log.warn("Test methods should be present (threadId={}, testMethods={}, testContextName: '{}', testName: '{}')",
                    Utils.getCurrentThreadId(), testNgTest.getTestMethodsCount(), testNgTest.getXmlTest().getName(), testResult.getName());
            return;
        }
        // Guard against the same TestResult being finished twice.
        if (finishedTests.contains(testResult)) {
            log.warn("The Test has been finished earlier (threadId={}, testMethod: {})", Utils.getCurrentThreadId(), testResult.getMethod());
            return;
        }
        finishedTests.add(testResult);
        TestContextWrapper testContextWrapper = getTestContextWrapper(threadContext, true);
        // If no afterMethods remain, finish the PEF TestContext.
        if (testContextWrapper.getRemainingMethodsCount() == 0) {
            finishTestContext(testContextWrapper, "onTestFinish");
        }
    }

    @Override
    public void onConfigurationFinish(ThreadContext threadContext, ITestResult testResult, TestNgTestContext testNgTest) {
        super.onConfigurationFinish(threadContext, testResult, testNgTest);
        if (testNgTest.getTestMethodsCount() == 0) {
            log.warn("Test methods should be present (threadId={}, testMethods={}, testContextName: '{}', testName: '{}')",
                    Utils.getCurrentThreadId(), testNgTest.getTestMethodsCount(), testNgTest.getXmlTest().getName(), testResult.getName());
            return;
        }
        TestContextWrapper testContextWrapper = getTestContextWrapper(threadContext, false);
        if (testContextWrapper == null) {
            return; // no PEF TestContext for this thread
        }
        if (TestNgSupport.isAfterMethodConfiguration(testResult)) {
            testContextWrapper.decrementRemainingMethodsCount();
            // Going negative means more @AfterMethod configurations finished than were counted for
            // the test class.
            if (testContextWrapper.getRemainingMethodsCount() < 0) {
                String errMsg = String.format("The remaining amount of methods is less than 0 (threadId=%d, remainingMethods=%d)",
                        Utils.getCurrentThreadId(), testContextWrapper.getRemainingMethodsCount());
                throw new TestCoordinatorException(errMsg);
            }
        }
        // Finish the context once no afterMethods remain, unless it is already finished.
        if (testContextWrapper.getRemainingMethodsCount() == 0 && !testContextWrapper.isFinished()) {
            finishTestContext(testContextWrapper, "onConfigurationFinish");
        }
    }

}
