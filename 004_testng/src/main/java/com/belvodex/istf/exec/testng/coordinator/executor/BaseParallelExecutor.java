package com.belvodex.istf.exec.testng.coordinator.executor;

import com.belvodex.istf.exec.core.TestCoordinatorException;
import com.belvodex.istf.exec.core.TimedTestContext;
import com.belvodex.istf.exec.core.context.TestOutcome;
import com.belvodex.istf.exec.testng.Utils;
import com.belvodex.istf.exec.testng.coordinator.TestContextWrapper;
import com.belvodex.istf.exec.testng.coordinator.TestNgCoordinator;
import com.belvodex.istf.exec.testng.coordinator.TestNgExternalSupport;
import com.belvodex.istf.exec.testng.coordinator.ThreadContext;
import com.belvodex.istf.exec.testng.model.TestNgSuite;
import com.belvodex.istf.exec.testng.model.TestNgTestContext;
import com.belvodex.istf.exec.testng.model.TestNgTree;
import com.belvodex.istf.exec.testng.support.TestNgSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.ISuite;
import org.testng.ITestContext;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;

/**
 * The base class for TestNG parallel executors, mapping TestNG events to PEF TestContexts.
 */
public abstract class BaseParallelExecutor implements ParallelExecutor {

    private static final Logger log = LoggerFactory.getLogger(BaseParallelExecutor.class);

    private final TestNgCoordinator testNgCoordinator;
    private final TestNgExternalSupport externalSupport;

    /**
     * Both collaborators are shared by all callbacks; subclasses reach them only through the
     * protected helpers below.
     */
    public BaseParallelExecutor(TestNgCoordinator testNgCoordinator, TestNgExternalSupport externalSupport) {
        this.testNgCoordinator = testNgCoordinator;
        this.externalSupport = externalSupport;
    }

    @Override
    public void onSuiteStart(ThreadContext threadContext, ISuite suite, TestNgSuite testNgSuite) {
        // Implemented in childs only.
    }

    @Override
    public void onSuiteFinish(ThreadContext threadContext, ISuite suite, TestNgSuite testNgSuite) {
        // Implemented in childs only.
    }

    @Override
    public void onTestContextStart(ThreadContext threadContext, ITestContext context, TestNgTestContext testNgTest) {
        // Counting happens on every test context start, before subclasses read
        // getTestMethodsCount, so super must be called first.
        int testMethodsCount = TestNgSupport.countTestContextTestMethods(context);
        getTestNgTree().addTestMethodsCount(testNgTest, testMethodsCount);
        log.debug("The amount of test methods for the TestContext is counted (threadId={}, testMethods={}, pefMode={}, suite: '{}', testContext: '{}')",
                Utils.getCurrentThreadId(), testMethodsCount, testNgTest.getPefContextParallelMode(), testNgTest.getSuite().getXmlSuite().getName(), testNgTest.getXmlTest().getName());
    }

    @Override
    public void onTestContextFinish(ThreadContext threadContext, ITestContext context, TestNgTestContext testNgTest) {
        // Implemented in childs only.
    }

    @Override
    public void onTestStart(ThreadContext threadContext, ITestResult testResult, TestNgTestContext testNgTest) {
        ITestNGMethod method = testResult.getMethod();
        String methodKey = TestNgSupport.createMethodKey(method);
        // Each method key is counted once, so later invocations of the same method do not add its
        // invocation count again.
        if (!getTestNgTree().getInvokedTestMethods().containsKey(methodKey)) {
            int testsCount = TestNgSupport.getInvocationCount(method);
            getTestNgTree().addInvokedTestMethodsCount(testNgTest, testsCount);
            getTestNgTree().getInvokedTestMethods().put(methodKey, testsCount);
        }
    }

    @Override
    public void onTestFinish(ThreadContext threadContext, ITestResult testResult, TestNgTestContext testNgTest) {
        TestContextWrapper testContextWrapper = getTestContextWrapper(threadContext, false);
        if (testContextWrapper == null) {
            return; // no PEF TestContext for this thread
        }
        updateTestOutcome(testContextWrapper, testResult);
    }

    @Override
    public void onConfigurationFinish(ThreadContext threadContext, ITestResult testResult, TestNgTestContext testNgTest) {
        // A missing wrapper means the configuration ran outside any PEF context, so it is ignored.
        TestContextWrapper testContextWrapper = getTestContextWrapper(threadContext, false);
        if (testContextWrapper == null) {
            return; // no PEF TestContext for this thread
        }
        // A failed configuration method turns a successful test outcome into an error.
        if (testResult.getStatus() == ITestResult.FAILURE && testContextWrapper.getTestOutcome() == TestOutcome.SUCCESS) {
            testContextWrapper.setTestOutcome(TestOutcome.ERROR);
            testContextWrapper.setFailure(testResult.getThrowable());
        }
    }

    /**
     * Creates a new TestContext for the current TestNG thread. If isStandardMode=true (i.e. thread limiter is used),
     * the current thread is registered (if not registered yet) and requested to be acquired with the ThreadPriority.
     */
    protected void createTestContext(ThreadContext threadContext, String testContextName,
            String testNgMethodName, Integer threadPriority) {
        // Order matters: the wrapper is added to the thread context before the thread is
        // requested, so later callbacks find it.
        long threadId = Utils.getCurrentThreadId();
        TimedTestContext newTimedTestContext = externalSupport.beforeTest(testContextName);
        TestContextWrapper newTestContextWrapper = new TestContextWrapper(newTimedTestContext);
        threadContext.addTestContextWrapper(newTestContextWrapper);
        log.debug("--- TestNG. A new PEF TestContext is created (threadId={}, testNgMethod='{}', threadPriority={}, threadContext: {})",
                threadId, testNgMethodName, threadPriority, threadContext);
        if (threadContext.getSize() > 1) {
            log.warn("TestNG. MULTIPLE amount of PEF TestContexts (in one thread) (threadId={}, testNgMethod='{}', threadPriority={}, threadContext: {})",
                    threadId, testNgMethodName, threadPriority, threadContext);
        }
        // Request the acquisition of the thread (the standard mode).
        if (externalSupport.isStandardMode()) {
            externalSupport.requestToAcquireThread(threadPriority);
        }
    }

    /**
     * Stops the given PEF TestContext, releases the thread (the standard mode) and unregisters the current thread.
     */
    protected void finishTestContext(TestContextWrapper testContextWrapper, String testNgMethodName) {
        long threadId = Utils.getCurrentThreadId();
        // A null outcome is only logged; afterTest still receives it.
        if (testContextWrapper.getTestOutcome() == null) {
            log.warn("TestNG. TestContextWrapper.TestOutcome cannot be null (threadId={}, testNgMethod='{}', testContextWrapper: {})",
                    threadId, testNgMethodName, testContextWrapper);
        }
        externalSupport.afterTest(testContextWrapper.getTestContext(), testContextWrapper.getTestOutcome(), testContextWrapper.getFailure());
        testContextWrapper.setFinished();
        log.debug("--- TestNG. PEF TestContext is finished (threadId={}, testNgMethod='{}', testContextWrapper: {})",
                threadId, testNgMethodName, testContextWrapper);
        // Release the thread (the standard mode).
        if (externalSupport.isStandardMode()) {
            // Release comes before unregister; the thread limiter expects a registered thread
            // while releasing.
            externalSupport.releaseThread();
        }
        externalSupport.unregisterThread();
    }

    /**
     * Request to expand the PEF tests and, if allowed, release the thread.
     */
    protected void expandTestContexts(String testContextName, int testMethodsCount, boolean allowRelease) {
        // Zero means nothing to add, and the thread is not released either.
        if (testMethodsCount == 0) {
            return;
        }
        externalSupport.expandTests(testContextName, testMethodsCount);
        // The thread is released only if allowed and a test context is running in the standard mode.
        if (allowRelease && getTestContext() != null && externalSupport.isStandardMode()) {
            externalSupport.releaseThread();
        }
    }

    /**
     * Updates TestContextWrapper.TestOutcome which is used to report the whole PEF TestContext (i.e. the current suite,
     * test or method) so, if at least one Test fails, the failure should be reported for the whole
     * PEF TestContext.
     */
    protected void updateTestOutcome(TestContextWrapper testContextWrapper, ITestResult testResult) {
        TestOutcome newTestOutcome;
        Throwable newFailure;
        switch (testResult.getStatus()) {
            case ITestResult.SUCCESS:
            // SUCCESS_PERCENTAGE_FAILURE counts as success here.
            case ITestResult.SUCCESS_PERCENTAGE_FAILURE:
                newTestOutcome = TestOutcome.SUCCESS;
                newFailure = null;
                break;
            case ITestResult.FAILURE:
                newTestOutcome = TestOutcome.FAILED;
                newFailure = testResult.getThrowable();
                break;
            case ITestResult.SKIP:
                newTestOutcome = TestOutcome.SKIPPED;
                newFailure = testResult.getThrowable();
                break;
            default: {
                String errMsg = "Unable to decode test resultStatus: " + testResult;
                log.error(errMsg);
                newTestOutcome = TestOutcome.ERROR;
                newFailure = new TestCoordinatorException(errMsg);
            }
        }
        TestOutcome contextTestOutcome = testContextWrapper.getTestOutcome();
        // Outcome precedence: null and SKIPPED are always overwritten, SUCCESS is overwritten by
        // anything but SKIPPED, FAILED and ERROR stay. E.g. SUCCESS then FAILED then SUCCESS ends
        // FAILED.
        if (contextTestOutcome == null ||
                contextTestOutcome == TestOutcome.SKIPPED ||
                    (contextTestOutcome == TestOutcome.SUCCESS && newTestOutcome != TestOutcome.SKIPPED)) {
            testContextWrapper.setTestOutcome(newTestOutcome);
        }
        if (testContextWrapper.getFailure() == null) {
            // Keep the first failure.
            testContextWrapper.setFailure(newFailure);
        }
    }

    /**
     * Returns the current TestContextWrapper associated to the specific ThreadContext.
     */
    protected TestContextWrapper getTestContextWrapper(ThreadContext threadContext, boolean allowException) {
        return testNgCoordinator.getTestContextWrapper(threadContext, allowException);
    }

    /**
     * Returns TimedTestContext associated to the current thread (i.e. running on that thread).
     */
    private TimedTestContext getTestContext() {
        return testNgCoordinator.getContext();
    }

    protected TestNgTree getTestNgTree() {
        return testNgCoordinator.getTestNgTree();
    }

}
