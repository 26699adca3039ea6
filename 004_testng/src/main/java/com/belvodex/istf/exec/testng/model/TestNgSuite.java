/*
 * Models one XmlSuite node in a tree of suites. The constructor resolves the inherited thread
 * priority and several parallel modes from configuration, the suite XML and the parent suite, then
 * logs warnings when they disagree. A parent must be constructed before its children, because the
 * constructor reads the parent's resolved values. Afterwards, the pef context mode is set through
 * updatePefContextParallelMode, and children, tests and counters are added by callers. None of the
 * mutable fields are synchronized.
 */
package com.belvodex.istf.exec.testng.model;

import com.belvodex.istf.exec.testng.support.ParallelMode;
import com.belvodex.istf.exec.testng.support.ParallelModeSupport;
import com.belvodex.istf.exec.testng.support.ThreadPrioritySupport;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.xml.XmlSuite;

public class TestNgSuite {

    private static final Logger log = LoggerFactory.getLogger(TestNgSuite.class);
    /**
     * Shared across all instances, so ids are unique within the JVM, start at 1 and follow
     * construction order; they appear only in toString.
     */
    private static final AtomicLong idGen = new AtomicLong();

    private final long id = idGen.incrementAndGet();

    private final XmlSuite xmlSuite;
    private final TestNgSuite parentSuite;
    private final List<TestNgSuite> childSuites = new ArrayList<>();
    private final List<TestNgTestContext> testNgTests = new ArrayList<>();

    /**
     * True only when the XML has neither tests nor child suites; packages are not considered.
     */
    private final boolean isEmpty;
    private final Integer threadPriority;
    /**
     * Fixed at construction from the XML test list, unlike pefTestContextsCount, which callers
     * increment as contexts are opened.
     */
    private final int testContextsCount;
    private final boolean isParallelTestContexts;
    private final ParallelMode xmlScenarioParallelMode;
    private final ParallelMode xmlNativeParallelMode;
    private final ParallelMode systemScenarioParallelMode;
    private final ParallelMode superParallelMode;
    private final ParallelMode subParallelMode;
    /**
     * This is the only non-final mode; it stays null until updatePefContextParallelMode is first
     * called.
     */
    private ParallelMode pefContextParallelMode;

    private boolean testsAreNotAvailable;
    private int pefTestContextsCount;
    private int testMethodsCount;
    private int invokedTestMethodsCount;

    public TestNgSuite(XmlSuite xmlSuite, TestNgSuite parentSuite) {
        this.xmlSuite = xmlSuite;
        this.parentSuite = parentSuite;

        this.isEmpty = xmlSuite.getTests().isEmpty() && xmlSuite.getChildSuites().isEmpty();
        // initThreadPriority reads xmlSuite and parentSuite, so both must be assigned before this
        // call.
        this.threadPriority = initThreadPriority();
        this.testContextsCount = xmlSuite.getTests().size();

        this.xmlScenarioParallelMode = ParallelModeSupport.getScenarioParallelModeFromXmlSuite(xmlSuite);
        this.xmlNativeParallelMode = ParallelModeSupport.getNativeParallelMode(xmlSuite);
        // The order matters: initSystemParallelMode reads xmlScenarioParallelMode and
        // initParallelMode reads xmlNativeParallelMode, so moving these lines above those
        // assignments would make them see null.
        this.systemScenarioParallelMode = initSystemParallelMode(true, true, true);
        // The super mode skips the suite's own native mode, so it is the parent's sub mode or
        // NONE. The sub mode prefers the native mode. For example, a root suite with native TEST
        // gets super=NONE and sub=TEST, and a child with no native mode then gets super=TEST and
        // sub=TEST.
        this.superParallelMode = initParallelMode("superParallelMode", false, true);
        this.subParallelMode = initParallelMode("subParallelMode", true, true);

        // This holds whether TEST came from the suite's own XML or was inherited from the parent.
        this.isParallelTestContexts = subParallelMode == ParallelMode.TEST;

        // Additional checks
        if (isEmpty) {
            log.warn("TestNgSuite. Is Empty ({})", this);
        }
        // initParallelMode returns the native mode whenever it is non-null and never returns null.
        // This warning therefore fires exactly when the XmlSuite has no native parallel mode.
        if (subParallelMode != xmlNativeParallelMode) {
            log.warn("TestNgSuite{}. SubParallelMode ({}) is not equal to XmlNativeParallelMode ({}) ({})",
                    getRootStr(), subParallelMode, xmlNativeParallelMode, this);
        }
    }

    /**
     * The XML value wins; otherwise the parent's already-resolved priority is used, which may
     * itself be inherited. A root suite without a value gets null.
     */
    private Integer initThreadPriority() {
        Integer nativePriority = ThreadPrioritySupport.getThreadPriorityFromXmlSuite(xmlSuite);
        if (nativePriority != null) return nativePriority;
        return parentSuite != null ? parentSuite.getThreadPriority() : null;
    }

    /**
     * The precedence is configuration, then this suite's XML scenario mode, then the parent's
     * resolved system mode. Unlike initParallelMode, this can return null when none of them is
     * set.
     */
    private ParallelMode initSystemParallelMode(boolean fromConfig, boolean fromXmlSuiteScenario, boolean fromParentSuite) {
        if (fromConfig) {
            ParallelMode parallelMode = TestNgTree.getConfigScenarioParallelMode();
            if (parallelMode != null) {
                log.debug("TestNgSuite{}.systemScenarioParallelMode is taken from Config (mode={}, suiteName: '{}')",
                        getRootStr(), parallelMode, xmlSuite.getName());
                return parallelMode;
            }
        }
        if (fromXmlSuiteScenario) {
            ParallelMode parallelMode = xmlScenarioParallelMode;
            if (parallelMode != null) {
                log.debug("TestNgSuite{}.systemScenarioParallelMode is taken from XmlSuite Scenario (mode={}, suiteName: '{}')",
                        getRootStr(), parallelMode, xmlSuite.getName());
                return parallelMode;
            }
        }
        if (fromParentSuite && parentSuite != null) {
            ParallelMode parallelMode = parentSuite.getSystemScenarioParallelMode();
            if (parallelMode != null) {
                log.debug("TestNgSuite{}.systemScenarioParallelMode is taken from ParentSuite Scenario (mode={}, suiteName: '{}')",
                        getRootStr(), parallelMode, xmlSuite.getName());
                return parallelMode;
            }
        }
        return null;
    }

    /**
     * The precedence is the native mode, then the parent's sub mode, then NONE, so the result is
     * never null.
     */
    private ParallelMode initParallelMode(String logModeName, boolean fromNativeSuite, boolean fromParentSuite) {
        if (fromNativeSuite) {
            ParallelMode parallelMode = xmlNativeParallelMode;
            if (parallelMode != null) {
                log.debug("TestNgSuite{}.{} is taken from NativeSuite (mode={}, suiteName: '{}')",
                        getRootStr(), logModeName, parallelMode, xmlSuite.getName());
                return parallelMode;
            }
        }
        if (fromParentSuite && parentSuite != null) {
            // The parent's sub mode is used, not its super mode, so each level inherits what its
            // parent hands down to its children.
            ParallelMode parallelMode = parentSuite.getSubParallelMode();
            if (parallelMode != null) {
                log.debug("TestNgSuite{}.{} is taken from ParentSuite (mode={}, suiteName: '{}')",
                        getRootStr(), logModeName, parallelMode, xmlSuite.getName());
                return parallelMode;
            }
        }

        ParallelMode parallelMode = ParallelMode.NONE;
        log.debug("TestNgSuite{}.{} becames 'None' (mode={}, suiteName: '{}')",
                getRootStr(), logModeName, parallelMode, xmlSuite.getName());
        return parallelMode;
    }

    public void updatePefContextParallelMode(ParallelMode pefContextParallelMode) {
        // Repeating the current value returns without logging or re-checking, so the mismatch
        // warning appears only when the value actually changes.
        if (this.pefContextParallelMode == pefContextParallelMode) return;

        log.debug("TestNgSuite{}. initialization of PefContextParallelMode (mode: {} -> {}, suiteName: '{}')",
                getRootStr(), this.pefContextParallelMode, pefContextParallelMode, xmlSuite.getName());
        // This is assigned before the analyzer check so the analyzer sees the new value when it
        // inspects this suite.
        this.pefContextParallelMode = pefContextParallelMode;

        if (!TestNgTreeAnalyzer.checkMatchingWithScenarioParallelModeForSuite(this)) {
            log.warn("TestNgSuite{}. PefContextParallelMode ({}) does not match Suite ScenarioParallelMode ({}) ({})",
                    getRootStr(), pefContextParallelMode, systemScenarioParallelMode, this);
        }
    }

    /**
     * Root status comes from the XmlSuite's own parent link, not from the parentSuite passed to
     * the constructor.
     */
    public boolean isRoot() {
        return xmlSuite.getParentSuite() == null;
    }

    private String getRootStr() {
        return isRoot() ? "(ROOT)" : "";
    }

    public void addChildSuite(TestNgSuite childTestNgSuite) {
        // There is no duplicate check, and getChildSuites returns this same live list.
        childSuites.add(childTestNgSuite);
    }

    public void addTest(TestNgTestContext testNgTest) {
        // Tests are appended in call order without deduplication; getTestNgTests exposes the live
        // list.
        testNgTests.add(testNgTest);
    }

    public XmlSuite getXmlSuite() {
        return xmlSuite;
    }

    public TestNgSuite getParentSuite() {
        return parentSuite;
    }

    public List<TestNgSuite> getChildSuites() {
        return childSuites;
    }

    public List<TestNgTestContext> getTestNgTests() {
        return testNgTests;
    }

    public ParallelMode getXmlScenarioParallelMode() {
        return xmlScenarioParallelMode;
    }

    public ParallelMode getSystemScenarioParallelMode() {
        return systemScenarioParallelMode;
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

    public boolean isEmpty() {
        return isEmpty;
    }

    public Integer getThreadPriority() {
        return threadPriority;
    }

    public boolean isParallelTestContexts() {
        return isParallelTestContexts;
    }

    public ParallelMode getPefContextParallelMode() {
        return pefContextParallelMode;
    }

    public boolean getTestsAreNotAvailable() {
        return testsAreNotAvailable;
    }

    public void setTestsAreNotAvailable() {
        // This is a one-way flag: nothing in this class clears it again.
        this.testsAreNotAvailable = true;
    }

    public int getTestContextsCount() {
        return testContextsCount;
    }

    public int getTestMethodsCount() {
        return testMethodsCount;
    }

    public int getPefTestContextsCount() {
        return pefTestContextsCount;
    }

    public void incrementPefTestContextsCount() {
        this.pefTestContextsCount++;
    }

    public void addTestMethodsCount(int testMethodsCount) {
        // The value adds to the running total rather than replacing it, whereas
        // TestNgTestContext.setTestMethodsCount overwrites.
        this.testMethodsCount = this.testMethodsCount + testMethodsCount;
    }

    public int getInvokedTestMethodsCount() {
        return invokedTestMethodsCount;
    }

    public void addInvokedTestMethodsCount(int invokedTestMethodsCount) {
        this.invokedTestMethodsCount = this.invokedTestMethodsCount + invokedTestMethodsCount;
    }

    @Override
    public String toString() {
        // The XML-derived counts here are read live from xmlSuite on each call, not from the
        // values captured at construction.
        return "TestNgSuite{" +
                "id=" + id +
                (isRoot() ? ",ROOT" : "") +
                (isEmpty ? ",EMPTY" : "") +
                (testsAreNotAvailable ? ",TESTS_ARE_NOT_AVAILABLE" : "") +
                (threadPriority != null ? ",threadPriority=" + threadPriority : "") +
                ",pefMode=" + pefContextParallelMode +
                ",superMode=" + superParallelMode +
                ",subMode=" + subParallelMode +
                ",suiteName='" + xmlSuite.getName() + '\'' +
                ",parentSuite=" + (xmlSuite.getParentSuite() != null ? "'" + xmlSuite.getParentSuite().getName() + "'" : null) +
                ",childSuites=" + xmlSuite.getChildSuites().size() +
                ",xmlPackages=" + xmlSuite.getPackages().size() +
                ",xmlTests=" + xmlSuite.getTests().size() +
                ",isParallelTests=" + isParallelTestContexts +
                ",pefTests=" + pefTestContextsCount +
                ",testMethods=" + testMethodsCount +
                ",invokedTestMethods=" + invokedTestMethodsCount +
                '}';
    }
}
