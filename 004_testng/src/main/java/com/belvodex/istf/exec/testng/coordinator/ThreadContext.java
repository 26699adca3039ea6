package com.belvodex.istf.exec.testng.coordinator;

import java.util.Deque;
import java.util.LinkedList;

/**
 * Thread Context is defined per TestNG thread of execution, to hold thread-specific information: i.e.
 * multiple PEF TestContexts of one execution thread. There might be more than one PEF TestContext
 * created for one TestNG thread; adding a new one marks the previous one as finished.
 * <p>
 * Note: ThreadContext is not the same as PEF ThreadContext.
 */
public class ThreadContext {

    /**
     * Thread Id.
     */
    private final long threadId;
    /**
     * Thread Local Test Contexts.
     */
    private final Deque<TestContextWrapper> testContexts = new LinkedList<>();

    /**
     * One instance per TestNG thread; the deque is not synchronized, so it is meant to be touched
     * by its own thread only.
     */
    public ThreadContext(long threadId) {
        this.threadId = threadId;
    }

    /**
     * Marks the previous wrapper finished before appending, so at most the last wrapper can still
     * be running.
     */
    public void addTestContextWrapper(TestContextWrapper testContextWrapper) {
        TestContextWrapper lastTestContextWrapper = getLastTestContextWrapper();
        if (lastTestContextWrapper != null) {
            lastTestContextWrapper.setFinished();
        }
        testContexts.addLast(testContextWrapper);
    }

    /**
     * Returns null on an empty deque so callers can tell that no PEF context exists yet for this
     * thread.
     */
    public TestContextWrapper getLastTestContextWrapper() {
        return (!testContexts.isEmpty()) ? testContexts.getLast() : null;
    }

    /**
     * Counts finished wrappers too; a value above 1 means several contexts were created on one
     * thread.
     */
    public int getSize() {
        return testContexts.size();
    }

    @Override
    public String toString() {
        return "ThreadContext{" +
                "threadId=" + threadId +
                ",pefTestContexts(" + testContexts.size() + ")=" + testContexts +
        '}';
    }

}
