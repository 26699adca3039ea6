package com.belvodex.istf.exec.testng.coordinator;

import com.belvodex.istf.exec.core.TimedTestContext;
import com.belvodex.istf.exec.core.context.TestOutcome;

/**
 * A PEF test context with what the TestNG events tell about it: whether it is finished, its outcome
 * and failure (null until set), and how many of its methods are still to run.
 */
public class TestContextWrapper {

    private final TimedTestContext testContext;
    private volatile boolean finished;
    private volatile TestOutcome testOutcome;
    private volatile Throwable failure;
    private volatile int remainingMethodsCount;

    public TestContextWrapper(TimedTestContext testContext) {
        this.testContext = testContext;
    }

    public TimedTestContext getTestContext() {
        return testContext;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished() {
        this.finished = true;
    }

    public TestOutcome getTestOutcome() {
        return testOutcome;
    }

    public void setTestOutcome(TestOutcome testOutcome) {
        this.testOutcome = testOutcome;
    }

    public Throwable getFailure() {
        return failure;
    }

    public void setFailure(Throwable failure) {
        this.failure = failure;
    }

    public int getRemainingMethodsCount() {
        return remainingMethodsCount;
    }

    public void setRemainingMethodsCount(int remainingMethodsCount) {
        this.remainingMethodsCount = remainingMethodsCount;
    }

    public void decrementRemainingMethodsCount() {
        remainingMethodsCount--;
    }

    @Override
    public String toString() {
        return String.format("TestContextWrapper(context=%s, finished=%b, outcome=%s, remainingMethods=%d)",
                testContext, finished, testOutcome, remainingMethodsCount);
    }
}
