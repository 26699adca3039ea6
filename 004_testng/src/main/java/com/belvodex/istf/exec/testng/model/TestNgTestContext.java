/*
 * Models one XmlTest inside its TestNgSuite. The constructor resolves the thread priority and the
 * super and sub parallel modes from the test's own XML and from the suite. It then fixes the pef
 * context mode once through TestNgTreeAnalyzer and logs warnings when modes disagree. The owning
 * suite must be fully constructed first and must not be null: although initThreadPriority
 * tolerates null, initParallelMode and the debug log call suite methods directly. Callers update
 * the counters afterwards.
 */
package com.belvodex.istf.exec.testng.model;

import com.belvodex.istf.exec.testng.support.ParallelMode;
import com.belvodex.istf.exec.testng.support.ParallelModeSupport;
import com.belvodex.istf.exec.testng.support.ThreadPrioritySupport;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.xml.XmlTest;

public class TestNgTestContext {

    private static final Logger log = LoggerFactory.getLogger(TestNgTestContext.class);
    private static final AtomicLong idGen = new AtomicLong();

    /**
     * Ids come from a counter separate from TestNgSuite's, so a suite and a test context can share
     * the same id value.
     */
    private final long id = idGen.incrementAndGet();

    private final XmlTest xmlTest;
    private final TestNgSuite suite;

    private final Integer threadPriority;
    private final ParallelMode xmlNativeParallelMode;
    private final ParallelMode superParallelMode;
    private final ParallelMode subParallelMode;
    /**
     * Unlike the suite's pef mode, this is final and derived only from this test's super and sub
     * modes.
     */
    private final ParallelMode pefContextParallelMode;

    private int pefTestContextsCount;
    private int testMethodsCount;
    private int invokedTestMethodsCount;

    public TestNgTestContext(XmlTest xmlTest, TestNgSuite suite) {
        this.xmlTest = xmlTest;
        this.suite = suite;

        this.threadPriority = initThreadPriority();
        // The native mode must be read before the initParallelMode calls below, which use it.
        this.xmlNativeParallelMode = ParallelModeSupport.getNativeParallelMode(xmlTest);
        // The super mode is the suite's sub mode or NONE, and the sub mode prefers the test's
        // native mode. For example, in a suite whose sub mode is TEST, a test with no native mode
        // gets super=TEST and sub=TEST.
        this.superParallelMode = initParallelMode("superParallelMode", false, true);
        this.subParallelMode = initParallelMode("subParallelMode", true, true);

        // This runs only after both modes are resolved, since the analyzer receives them as
        // arguments.
        this.pefContextParallelMode = TestNgTreeAnalyzer.definePefContextParallelModeForTest(superParallelMode, subParallelMode);
        log.debug("TestNgTestContext. initialization of PefContextParallelMode (mode={}, xmlSuiteName: '{}', xmlTestName: '{}')",
                pefContextParallelMode, suite.getXmlSuite().getName(), xmlTest.getName());

        // Additional checks
        if (subParallelMode != xmlNativeParallelMode) {
            log.warn("TestNgTestContext. SubParallelMode ({}) is not equal to XmlNativeParallelMode ({}) ({})",
                    subParallelMode, xmlNativeParallelMode, this);
        }

        // The analyzer receives this object at the end of the constructor, when every final field
        // is already set.
        if (!TestNgTreeAnalyzer.checkMatchingWithScenarioParallelModeForTest(this)) {
            log.warn("TestNgTestContext. PefContextParallelMode ({}) does not match Suite ScenarioParallelMode ({}) ({})",
                    pefContextParallelMode, suite.getSystemScenarioParallelMode(), this);
        }
    }

    /**
     * The XML test value wins; otherwise the suite's resolved priority is used, which may in turn
     * come from parent suites.
     */
    private Integer initThreadPriority() {
        Integer nativePriority = ThreadPrioritySupport.getThreadPriorityFromXmlTest(xmlTest);
        if (nativePriority != null) return nativePriority;
        return suite != null ? suite.getThreadPriority() : null;
    }

    private ParallelMode initParallelMode(String logModeName, boolean fromNativeTest, boolean fromSuite) {
        if (fromNativeTest) {
            ParallelMode parallelMode = xmlNativeParallelMode;
            if (parallelMode != null) {
                log.debug("TestNgTestContext.{} is taken from NativeTest (mode={}, xmlTestName: '{}')", logModeName, parallelMode, xmlTest.getName());
                return parallelMode;
            }
        }
        if (fromSuite) {
            // TestNgSuite's sub mode is never null, so when fromSuite is true this branch always
            // returns and the NONE fallback below is reached only when fromSuite is false.
            ParallelMode parallelMode = suite.getSubParallelMode();
            if (parallelMode != null) {
                log.debug("TestNgTestContext.{} is taken from Suite (mode={}, xmlTestName: '{}')", logModeName, parallelMode, xmlTest.getName());
                return parallelMode;
            }
        }

        ParallelMode parallelMode = ParallelMode.NONE;
        log.debug("TestNgTestContext.{} becames 'None' (mode={}, xmlTestName: '{}')", logModeName, parallelMode, xmlTest.getName());
        return parallelMode;
    }

    public XmlTest getXmlTest() {
        return xmlTest;
    }

    public TestNgSuite getSuite() {
        return suite;
    }

    public Integer getThreadPriority() {
        return threadPriority;
    }

    public ParallelMode getXmlNativeParallelMode() {
        return xmlNativeParallelMode;
    }

    public ParallelMode getSuperParallelMode() {
        return superParallelMode;
    }

    public ParallelMode getSubParallelMode() {
        return subParallelMode;
    }

    public ParallelMode getPefContextParallelMode() {
        return pefContextParallelMode;
    }

    public int getPefTestContextsCount() {
        return pefTestContextsCount;
    }

    /**
     * This is incremented by the executor each time a context is opened for this test.
     */
    public void incrementPefTestContextsCount() {
        this.pefTestContextsCount++;
    }

    public int getTestMethodsCount() {
        return testMethodsCount;
    }

    public void setTestMethodsCount(int testMethodsCount) {
        // This overwrites any previous value, unlike addInvokedTestMethodsCount, which
        // accumulates.
        this.testMethodsCount = testMethodsCount;
    }

    public int getInvokedTestMethodsCount() {
        return invokedTestMethodsCount;
    }

    public void addInvokedTestMethodsCount(int invokedTestMethodsCount) {
        this.invokedTestMethodsCount = this.invokedTestMethodsCount + invokedTestMethodsCount;
    }

    @Override
    public String toString() {
        // The name, suite name, index and package and class counts are read live from xmlTest on
        // each call.
        return "TestNgTestContext{" +
                "id=" + id +
                (threadPriority != null ? ",threadPriority=" + threadPriority : "") +
                ",pefMode=" + pefContextParallelMode +
                ",superMode=" + superParallelMode +
                ",subMode=" + subParallelMode +
                ",testContextName='" + xmlTest.getName() + '\'' +
                ",suite='" + xmlTest.getSuite().getName() + '\'' +
                ",orderIndex=" + xmlTest.getIndex() +
                ",xmlPackages=" + xmlTest.getPackages().size() +
                ",xmlClasses=" + xmlTest.getClasses().size() +
                ",pefTests=" + pefTestContextsCount +
                ",testMethods=" + testMethodsCount +
                ",invokedTestMethods=" + invokedTestMethodsCount +
                '}';
    }

}
