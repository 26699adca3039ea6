package com.belvodex.istf.utils.teststorage.listeners;

import com.belvodex.istf.config.ClassConfigurator;
import com.belvodex.istf.config.PropertyProvider;
import com.belvodex.istf.exceptions.IstfException;
import com.belvodex.istf.metrics.ReportingContext;
import com.belvodex.istf.utils.TestInfo;
import com.belvodex.istf.utils.buglist.BugList;
import com.belvodex.istf.utils.logging.CustomLogger;
import com.belvodex.istf.utils.meters.WaitMeters;
import com.belvodex.istf.utils.screenshots.ScreenshotManager;
import com.belvodex.istf.utils.teststorage.models.Attachment;
import com.belvodex.istf.utils.teststorage.models.FailureReason;
import com.belvodex.istf.utils.teststorage.models.HasFailureReason;
import com.belvodex.istf.utils.teststorage.models.Run;
import com.belvodex.istf.utils.teststorage.models.Test;
import com.belvodex.istf.utils.teststorage.models.TestError;
import com.belvodex.istf.utils.teststorage.storages.TestStorageManager;
import com.belvodex.istf.utils.teststorage.utils.LoggingUtils;
import com.belvodex.istf.utils.teststorage.utils.RunProperties;
import com.belvodex.istf.utils.teststorage.utils.TestNGUtils;
import com.belvodex.istf.utils.teststorage.utils.UUIDGenerator;
import com.belvodex.istf.utils.teststorage.utils.helpers.IAppHelper;
import com.belvodex.istf.utils.teststorage.utils.helpers.NullAppHelper;
import com.belvodex.istf.verification.IMultiError;
import com.belvodex.istf.verification.StackTraceUtils;
import com.belvodex.istf.webdriver.BrowserController;
import com.belvodex.istf.webdriver.video.VideoService;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.IConfigurationListener2;
import org.testng.IExecutionListener;
import org.testng.IInvokedMethod;
import org.testng.IInvokedMethodListener;
import org.testng.IRetryAnalyzer;
import org.testng.ISuite;
import org.testng.ISuiteListener;
import org.testng.ITestContext;
import org.testng.ITestListener;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;
import org.testng.internal.ConstructorOrMethod;

/**
 * TestNG listener for storing run and test execution results via {@link TestStorageManager},
 * matching errors with known bugs, retrying tests and attaching screenshots, logs
 * and video recordings of browser sessions.
 * 
 * <p>Properties (passed to maven or system properties):
 * <ul>
 * <li>test.repeat.maxtries - maximum number of test retries in case of test failure.
 * Example: 2.</li>
 * <li>app.host - environment URL stored as application environment of the run.</li>
 * <li>project.name - project name stored in the run.</li>
 * <li>test.buglist.enabled - flag enabling/disabling lookup of known bugs in the bug list.
 * Example: true.</li>
 * <li>test.buglist.matchuierrors - flag enabling matching of UI errors against the bug list.</li>
 * <li>sessionArtifactUriProvider - an instance of Function<String, String> 
 * that converts session ID to a URI where artifact can be retrieved from.
 * Default implementation builds the URI from run ID, test ID and session ID.</li>
 * </ul>
 * </p>
 *  
 * @see ITestListener
 * @see IConfigurationListener2
 * @see ISuiteListener
 * @see IRetryAnalyzer
 * @see IInvokedMethodListener
 * @see IExecutionListener
 */
public class TestAnalyticsListener implements ITestListener, IConfigurationListener2, ISuiteListener, IRetryAnalyzer, IInvokedMethodListener, IExecutionListener {

    /**
     * Guards creation of the shared run and every change to it made from suite callbacks, which
     * can arrive on several threads.
     */
    private static final Object lock = new Object();
    /**
     * One run per JVM. It is created by the first suite to start and set back to null in
     * onExecutionFinish, so test reporting after that fails fast in getRunId.
     */
    private static Run run = null;

    protected static final Logger log = LoggerFactory.getLogger(TestAnalyticsListener.class);

    protected static final String SUITE_PATH_SEPARATOR = "|";

    protected static RunProperties runProperties = new RunProperties();

    @ClassConfigurator.Configurable
    private static String runIdFilePath = "external_run_id.txt";

    @ClassConfigurator.Configurable
    private static List<String> excludeMetersFromReport = new ArrayList<>();

    /**
     * Time recorded under these meters is taken off each test's effective duration in makeTest.
     */
    @ClassConfigurator.Configurable
    private static List<String> excludeMetersFromDuration = Arrays.asList(new String[] {"PEF.GET_BROWSER", "PEF.NEXT_PHASE", "PEF.EXECUTE_JOB", "PEF.THREAD_LIMITER"});

    @ClassConfigurator.Configurable(byClassName = true)
    protected static IAppHelper appHelper = new NullAppHelper();

    /**
     * Regexes removed from error messages in getTrimmedMessage. "(?s)" lets ".*" run across line
     * breaks, so everything after the matched phrase is dropped too.
     */
    @ClassConfigurator.Configurable
    private static List<String> errorPatternsToRemove = Arrays.asList(
            "(?s)\\s*For documentation on this error, please visit.*",
            "(?s)\\s*\\(Session info: chrome=.*"
    );

    /**
     * Builds the video URI as "runId/testId/sessionId.mp4" from the current reporting context.
     * Only the last 32 characters of a longer session ID are kept; a 40-character ID keeps
     * characters 9 to 40.
     */
    @ClassConfigurator.Configurable(byClassName = true)
    protected static Function<String, String> sessionArtifactUriProvider =
        sessionId -> 
            String.format(
                "%1$s/%2$s/%3$s.mp4", 
                ReportingContext.get().getRunId(), 
                ReportingContext.get().getTestId(),
                sessionId.length() > 32 ? sessionId.substring(sessionId.length() - 32) : sessionId
            );

    //Retry mechanism
    protected static final int MAX_RETRY_COUNT = PropertyProvider.getProperty("test.repeat.maxtries", 0);
    /**
     * A value of 0 or less turns retries off, and onTestStart then does not register this listener
     * as retry analyzer.
     */
    protected static final boolean IS_RETRY_ENABLED = MAX_RETRY_COUNT > 0;

    //Bug list mechanism
    protected static final String PROJECT_NAME = PropertyProvider.getProperty("project.name");
    protected static final boolean IS_BUGLIST_ENABLED = PropertyProvider.getProperty("test.buglist.enabled", false);
    protected static final boolean MATCH_UI_ERRORS = PropertyProvider.getProperty("test.buglist.matchuierrors", true);

    /**
     * Thread-local state of test execution. 
     * Contains attachments, test and configuration method errors, 
     * UI error and flags of the current test invocation.
     */
    protected static class State {
        public List<Attachment> attachments = new ArrayList<>();
        /**
         * Keyed by the Throwable object, so the same instance stored twice gives a single error.
         * Insertion order sets each error's order value.
         */
        public Map<Throwable, TestError> errors = new LinkedHashMap<>();
        /**
         * Set when a suppressed multi-error is found, so onTestFailure takes a screenshot even if
         * one already exists.
         */
        public boolean forcedSoftAssertion = false;
        /**
         * Makes afterTestInvocation run at most once per invocation, even though retry,
         * afterInvocation and onTestSkipped all call it.
         */
        public boolean processedTestInvocation = false;
        public String uiError = null;
        public boolean isTestStarted = false;
        /**
         * Must run at the end of every test outcome, or errors and attachments would carry over to
         * the next test on the same thread.
         */
        public void reset() {
            attachments.clear();
            errors.clear();
            forcedSoftAssertion = false;
            processedTestInvocation = false;
            uiError = null;
            isTestStarted = false;
            WaitMeters.resetThreadTotals();
        }
    }

    /**
     * Per-thread state, so parallel tests do not mix their errors and attachments.
     */
    protected static ThreadLocal<State> state = new ThreadLocal<State>() {
        @Override
        protected State initialValue() {
            return new State();
        }
    };

    /**
     * Results that have started but were not yet stored. Whatever is left at execution finish is
     * listed in the run comments.
     */
    protected static Set<ITestResult> unreportedTests = ConcurrentHashMap.newKeySet();  

    static {
        // Applies the Configurable fields before the static fields below are used.
        new ClassConfigurator(TestAnalyticsListener.class).applyConfiguration();
    }

    /**
     * Called on execution startup and does nothing.
     * 
     * @see IExecutionListener
     */
    @Override
    public void onExecutionStart() {
    }

    /**
     * Called after all the test execution has finished and after all Test Suites have 
     * ended their execution. Updates run storage record with Finished status and comments 
     * and the effective duration. Is run-level.
     * 
     * @see IExecutionListener
     * @throws IstfException if no run exists
     */
    @Override
    public void onExecutionFinish() {
        // Any path that reaches here without onStart(ISuite) having created a run is treated as an
        // error.
        if (run == null)
            throw new IstfException("Run does not exist! Looks like a listener bug.");
        LoggingUtils.logInfoWithPostfix(log, String.format("Run %s is finished", run.getSuiteName()));
        // A merged run already holds its test count, so extra invocations are added only to a new
        // run.
        if (!isMerging) {
            run.setTestsCount(run.getTestsCount() + extraInvocations);
        }
        run.setStatus(Run.RunStatus.FINISHED);
        long finished = System.currentTimeMillis();
        run.setFinished(finished);
        run.updateEffectiveDuration();

        // Tests whose createTest call failed or that never finished stay in this set until this
        // point.
        if (!unreportedTests.isEmpty()) {
            run.appendComments("Unreported or partially reported tests: \n" +
                    unreportedTests.stream().map(TestNGUtils::getFullTestName).collect(Collectors.joining("\n")) + "\n");
            unreportedTests.clear();
        }
        // Meter totals must be copied before updateRun so the stored run includes them.
        updateMeters(run);
        onRunFinish(run);
        TestStorageManager.updateRun(run);

        log.info("WAIT METER TOTALS: " + WaitMeters.getAllTotals());
        // Set run reference to null so that an attempt to create a new test 
        // after the run has finished results in an error
        run = null;
    }

    /**
     * Called when a Test Suite starts. 
     * If test run merging property is set will try to merge the run with existing.
     * Creates a run storage record. Is run-level.
     * 
     * @param suite Test Suite being started
     */
    @Override
    public void onStart(ISuite suite) {
        synchronized (lock) {
            // Only the first suite creates or merges the run; later suites only add their method
            // counts.
            if (run == null) {
                String mergeRunId = runProperties.getMergeRunId();
                // A blank merge ID, or one whose run cannot be found, falls back to starting a new
                // run.
                if (!StringUtils.isBlank(mergeRunId)) {
                    run = TestStorageManager.getRun(mergeRunId);
                    if (run == null) {
                        log.warn("Failed to find run " + mergeRunId + " for merging. New run will be started.");
                    } else {
                        String appBuildInfo = StringUtils.defaultString(appHelper.getBuildInfo());
                        String runBuildInfo = StringUtils.defaultString(run.getBuildInfo());
                        // Build info is compared with nulls turned into empty strings, so two runs
                        // both missing build info still merge.
                        if (canMergeRuns(runBuildInfo, appBuildInfo)) {
                            run.addCiJobIfExists(runProperties.getBuildURL());
                            run.setMergeCount(run.getMergeCount() + 1);
                            run.setLastStarted(System.currentTimeMillis());
                            run.unsetFinished();
                            run.setStatus(Run.RunStatus.STARTED);
                            // A failed update is noted in the comments and the merge still goes
                            // ahead.
                            if (!TestStorageManager.updateRun(run)) {
                                run.appendComments("There was an error on run merge\n");
                            }
                            // Static and never reset, so it affects the whole JVM: the per-suite
                            // count updates and the extra invocations are skipped from here on.
                            isMerging = true;
                        } else {
                            log.warn("Run " + mergeRunId + " has non-matching build info: " +
                                    runBuildInfo + " vs " + appBuildInfo + ". New run will be started.");
                        }
                    }
                }
                // A merged run already exists in storage, so only new runs are created there,
                // after the onRunStart hook.
                if (isMerging)
                    onRunStart(run);
                else {
                    run = makeRun(suite);
                    onRunStart(run);
                    TestStorageManager.createRun(run);
                }
                // Attachments and video URIs read the run ID from the reporting context, so it is
                // set before any test starts.
                ReportingContext.get().resetRunId(run.getId());
                LoggingUtils.logInfoWithPrefix(log, String.format("Run %s is started", run.getSuiteName()));
                LoggingUtils.logInfoWithHighlight(log, "Test run ID: " + run.getId().toString());
            } else if (!isMerging) {
                int size = suite.getAllMethods().size();
                run.setTestsCount(run.getTestsCount() + size);
                if (!TestStorageManager.updateRun(run)) {
                    run.appendComments("There was an error on run update\n");
                }
            }
        }
    }

    /**
     * Determine the possibility of merge runs. 
     *
     * @param runBuildInfo build info of the stored run
     * @param appBuildInfo build info of the tested application
     * @return <code>true</code> if possible to merge runs
     */
    protected boolean canMergeRuns(String runBuildInfo, String appBuildInfo) {
        // Exact, case-sensitive match. Subclasses can widen this rule.
        return appBuildInfo.equals(runBuildInfo);
    }

    /**
     * Called when a Test Suite ends its execution, which is only after AfterSuite has ended. 
     * Is run-level.
     * 
     * @param suite Test Suite being finished
     */
    @Override
    public void onFinish(ISuite suite) {

        synchronized (lock) {
            // Added to the test count at execution finish to cover retries and similar extra
            // invocations not included in getAllMethods.
            extraInvocations += TestNGUtils.countExtraMethodInvocations(suite);
        }
    }

    /**
     * Removes meters matching any excludeMetersFromReport wildcard (for example "PEF.*") from the
     * totals map, then stores the rest on the run.
     */
    private void updateMeters(Run run) {
        Map totals = WaitMeters.getAllTotals();
        for (Iterator<Map.Entry> iterator = totals.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry e = iterator.next();
            for (String pattern: excludeMetersFromReport) {
                // The first matching pattern removes the entry; the break stops a second remove on
                // the same iterator.
                if (FilenameUtils.wildcardMatch((String) e.getKey(), pattern)) {
                    iterator.remove();
                    break;
                }
            }
        }

        run.addMeters(totals);
    }

    private String generateLogFileName(ITestResult testResult) {
        // The random suffix keeps log files of repeated or parallel invocations of the same test
        // from overwriting each other.
        return TestNGUtils.getTestName(testResult) + "_" + RandomStringUtils.randomAlphanumeric(10);
    }

    /**
     * Called before running a configuration method. Sets log file name to test class and 
     * method name. Starts tracking of the method as executed.
     * 
     * @see IConfigurationListener2
     * @param testResult Contextual information for configurations
     */
    @Override
    public void beforeConfiguration(ITestResult testResult) {
        CustomLogger.setTestMethodName(generateLogFileName(testResult));
        ReportingContext.get().methodStarted(testResult, UUIDGenerator.generate());
    }

    /**
     * Called when a configuration method succeeded. 
     * Resets meters and test method name in logs.
     * 
     * @see IConfigurationListener2
     * @param testResult Contextual information for configurations
     */
    @Override
    public void onConfigurationSuccess(ITestResult testResult) {
        ReportingContext.get().methodFinished(testResult);
        // Meters are reset after each configuration method so its waits are not counted into the
        // next test's duration.
        WaitMeters.resetThreadTotals();
        CustomLogger.setTestMethodName(null);
    }

    /**
     * Called when a configuration method failed. Stores log and screenshots, stores failure details, 
     * resets meters and test method name in logs.
     * 
     * @see IConfigurationListener2
     * @param testResult Contextual information for configurations
     */
    @Override
    public void onConfigurationFailure(ITestResult testResult) {
        log.info("Configuration failure", testResult.getThrowable());
        // The log and screenshot are added to the thread's attachments, so they are stored with
        // the next test reported on this thread.
        createAttachment(testResult, CustomLogger.getCurrentLogFilePath(), Attachment.Type.TEST_LOG, null, null);
        makeScreenshot(testResult);
        storeThrowable(testResult.getThrowable());
        ReportingContext.get().methodFinished(testResult);
        WaitMeters.resetThreadTotals();
        CustomLogger.setTestMethodName(null);
    }

    /**
     * Called when a configuration method is skipped for any reason. 
     * Resets meters and test method name in logs.
     * 
     * @see IConfigurationListener2
     * @param testResult Contextual information for configurations
     */
    @Override
    public void onConfigurationSkip(ITestResult testResult) {
        ReportingContext.get().methodFinished(testResult);
        WaitMeters.resetThreadTotals();
        CustomLogger.setTestMethodName(null);
    }

    /**
     * Called when a test starts. Adds test to collection of unreported ones 
     * (that is to report in case of process termination). Sets this listener as retry analyzer 
     * if retries are enabled. Sets log file name to test class and method name.
     * 
     * @see ITestListener
     * @param testResult Contextual information about the test
     */
    @Override
    public void onTestStart(ITestResult testResult) {
        unreportedTests.add(testResult);
        ReportingContext.get().methodStarted(testResult, UUIDGenerator.generate());
        // The STARTED status clears any FAILURE status left by retry for the previous invocation.
        statusOnRetry.set(ITestResult.STARTED);
        state.get().isTestStarted = true;
        if (IS_RETRY_ENABLED) {
            ITestNGMethod method = testResult.getMethod();
            // Registered per method at start so that a failure of this invocation is passed to
            // retry.
            method.setRetryAnalyzer(this);
        }
        CustomLogger.setTestMethodName(generateLogFileName(testResult));
        LoggingUtils.logInfoWithPrefix(log, String.format("Test %s STARTED", TestNGUtils.getFullTestName(testResult)));
    }

    /**
     * Called when a test succeeded. Creates test storage record with Passed status, 
     * stores retry details, adds recorded session URLs to attachments, 
     * removes test from collection of unreported ones, and resets test method name in logs.
     * 
     * @see ITestListener
     * @see IRetryAnalyzer
     * @param testResult Contextual information about the test
     */
    @Override
    public void onTestSuccess(ITestResult testResult) {
        LoggingUtils.logInfoWithPostfix(log, String.format("Test %s PASSED", TestNGUtils.getFullTestName(testResult)));
        Test test = makeTest(testResult, Test.TestStatus.PASSED);
        onLastTestInvocation(testResult, test);
        // The test stays unreported when storing fails, so it shows up in the run comments.
        if (TestStorageManager.createTest(test, state.get().attachments)) {
            unreportedTests.remove(testResult);
        }
        CustomLogger.setTestMethodName(null);
        state.get().reset();
    }

    /**
     * Called when a test failed. Takes screenshot if none was taken, adds failure reason 
     * and known bugs, stores retry details, adds recorded session URLs to attachments, 
     * removes test from collection of unreported ones, and resets test method name in logs.
     * 
     * @see ITestListener
     * @see IRetryAnalyzer
     * @param testResult Contextual information about the test
     */
    @Override
    public void onTestFailure(ITestResult testResult) {
        // A screenshot already taken, for example by a failed assertion, is reused, except after a
        // forced soft assertion, which takes another.
        if (!ScreenshotManager.getInstance().hasScreenshots() || state.get().forcedSoftAssertion) {
            makeScreenshot(testResult);
        }
        Test test = makeTest(testResult, Test.TestStatus.FAILED);

        Throwable ex = testResult.getThrowable();
        if (ex != null) {
            // Stack traces are filtered before logging so the log matches the stored errors.
            filterStackTrace(ex);
            log.info(ex.getMessage());
            log.info(stackTraceToString(ex));
        }

        Set<String> bugIds = getKnownBugIds();
        String info;
        if (bugIds.isEmpty()) {
            info = "";
        } else {
            info = String.format(" (known bugs: %s)", StringUtils.join(bugIds, ", "));
        }
        LoggingUtils.logInfoWithPostfix(log, String.format("Test %1$s FAILED%2$s",
                TestNGUtils.getFullTestName(testResult), info));
        // The invocation number starts at 1. With MAX_RETRY_COUNT = 2 only invocation 3 counts as
        // the last one.
        if (test.getInvocation() > MAX_RETRY_COUNT) {
            onLastTestInvocation(testResult, test);
        }
        if (TestStorageManager.createTest(test, state.get().attachments)) {
            unreportedTests.remove(testResult);
        }
        CustomLogger.setTestMethodName(null);
        state.get().reset();

    }

    /**
     * Called when a test is skipped. Creates test storage record with Skipped status, 
     * stores retry details, adds recorded session URLs to attachments, 
     * removes test from collection of unreported ones, and resets test method name in logs.
     * A failed test that is reported as skipped because it is being retried is 
     * reported as failed instead.
     * 
     * @see ITestListener
     * @see IRetryAnalyzer
     * @param testResult Contextual information about the test
     */
    @Override
    public void onTestSkipped(ITestResult testResult) {
        // retry stored the FAILURE status. TestNG reports a retried failure as skipped, so it is
        // turned back into a failure here.
        if (statusOnRetry.get() == ITestResult.FAILURE) {
            // the test failed and is being retried, so report the failure
            statusOnRetry.set(ITestResult.STARTED);
            // From here on retry allows one fewer attempt, because the invocation count has
            // already moved on by the time retry runs.
            retryBeforeTestFinish = true;
            onTestFailure(testResult);
        } else {
            // A test skipped without starting, for example after a failed dependency, gets its own
            // reporting context entry and clean meters.
            if (!state.get().isTestStarted) {
                WaitMeters.resetThreadTotals();
                ReportingContext.get().methodStarted(testResult, UUIDGenerator.generate());
            }
            // Collects errors and the log for skipped tests that afterInvocation did not process.
            afterTestInvocation(testResult);
            LoggingUtils.logInfoWithPostfix(log, String.format("Test %s SKIPPED", TestNGUtils.getFullTestName(testResult)));
            Test test = makeTest(testResult, Test.TestStatus.SKIPPED);
            onLastTestInvocation(testResult, test);
            if (TestStorageManager.createTest(test, state.get().attachments)) {
                unreportedTests.remove(testResult);
            }
            CustomLogger.setTestMethodName(null);
            state.get().reset();
        }
    }

    /**
     * Called when a test failed but within success percentage.<p>
     * Same logic as for onTestSuccess but with another test status - Unstable.
     * 
     * @see ITestListener
     * @param testResult Contextual information about the test
     */
    @Override
    public void onTestFailedButWithinSuccessPercentage(ITestResult testResult) {
        LoggingUtils.logInfoWithPostfix(log, String.format("Test %s FAILED BUT WITHIN SUCCESS PERCENTAGE", TestNGUtils.getFullTestName(testResult)));
        Test test = makeTest(testResult, Test.TestStatus.UNSTABLE);
        onLastTestInvocation(testResult, test);
        if (TestStorageManager.createTest(test, state.get().attachments)) {
            unreportedTests.remove(testResult);
        }
        CustomLogger.setTestMethodName(null);
        state.get().reset();
    }

    protected void makeScreenshot(ITestResult testResult) {
        ScreenshotManager.getInstance().makeScreenshot(
                testResult.getTestClass().getName(), 
                testResult.getMethod().getMethodName(), 
                null, 
                testResult.getThrowable());
    }

    protected void onLastTestInvocation(ITestResult testResult, Test test) {}

    protected void onRunStart(Run run) {}

    protected void onRunFinish(Run run) {}

    private static UUID getRunId() {
        if (run == null)
            throw new IstfException("Run has not been initialized! Looks like a listener bug.");
        return run.getId();
    }

    protected Run makeRun(ISuite suite) {
        Run run = new Run();
        if (!StringUtils.isBlank(runIdFilePath)) {
            try {
                // The run ID is written to a file so outside tools can find the run. A write error
                // is only logged.
                FileUtils.writeStringToFile(new File(runIdFilePath), run.getId().toString(), Charset.defaultCharset());
            } catch (IOException e) {
                log.error("Failed to store run ID", e);
            }
        }
        run.setProjectName(PROJECT_NAME);
        run.setSuiteName(TestNGUtils.getRootSuite(suite).getName());
        run.setStatus(Run.RunStatus.STARTED);
        long now = System.currentTimeMillis();
        run.setStarted(now);
        run.setLastStarted(now);
        run.setTestsCount(suite.getAllMethods().size());
        run.setAppEnvironment(PropertyProvider.getProperty("app.host", null));
        run.setTestEnvironment(runProperties.getTestEnvironment());
        run.setTestBranch(runProperties.getTestBranch());
        run.setBuildInfo(appHelper.getBuildInfo());
        run.setGroupId(runProperties.getRunGroupId());
        run.addCiJobIfExists(runProperties.getBuildURL());
        run.setTags(runProperties.getRunTags());
        run.setIsSandbox(runProperties.getIsSandbox());
        return run;
    }

    protected Test makeTest(ITestResult testResult, Test.TestStatus status) {
        // Attachments must be collected before the record is built, because createScreenshots
        // links them to the error IDs in state.
        createScreenshots(testResult);
        createVideoAttachments(testResult);
        createAuxAttachments(testResult);
        Test test = new Test(ReportingContext.get().getTestId());
        test.setRunId(getRunId());
        test.setGroupName(testResult.getTestContext().getName());
        test.setName(TestNGUtils.getTestName(testResult));
        test.setParams(TestNGUtils.getTestParameters(testResult));
        test.setStatus(status);
        test.setStarted(testResult.getStartMillis());
        test.setFinished(testResult.getEndMillis());
        // Advances the shared invocation counter, so each makeTest call for the same unique test
        // gets the next number.
        test.setInvocation(getAndUpdateRetryCount(testResult));
        test.setDescription(testResult.getMethod().getDescription());
        test.setSuitePath(StringUtils.join(TestNGUtils.buildSuitePath(testResult.getTestContext().getSuite().getXmlSuite()), SUITE_PATH_SEPARATOR));
        setTestInfo(testResult, test);
        test.addErrors(state.get().errors.values());
        test.setIsMerging(isMerging);

        // when all errors are covered by known bugs, take the highest ranked failure reason
        FailureReason failureReason;
        // Passed and unstable tests never carry a failure reason even if errors were stored.
        if (status == Test.TestStatus.PASSED || status == Test.TestStatus.UNSTABLE) {
            failureReason = null;
        } else if (isFailureCovered() && !state.get().errors.isEmpty()) {
            TestError max = Collections.max(state.get().errors.values(), new Comparator<HasFailureReason>() {
                @Override
                public int compare(HasFailureReason o1, HasFailureReason o2) {
                    return FailureReason.comparator.compare(o1.getFailureReason(), o2.getFailureReason());
                }
            });
            failureReason = max.getFailureReason();
        } else {
            failureReason = FailureReason.UNKNOWN;
        }
        test.setFailureReason(failureReason);
        test.setUiError(state.get().uiError);
        // Effective duration is wall time minus the excluded meters of this thread. For example,
        // 10000 ms minus 3000 ms of waiting for a browser gives 7000 ms.
        long duration = testResult.getEndMillis() - testResult.getStartMillis();
        long excludedTime = 0;
        for (String pattern: excludeMetersFromDuration) {
            excludedTime += WaitMeters.getThreadTotal(pattern).getMillis();
        }
        log.debug("Test " + test.getName() + ": real duration = " + duration + " ms, " + "excluded " + excludedTime + " ms.");
        test.setEffectiveDuration(duration - excludedTime);

        // The groups are copied first, so reversing them leaves TestNG's own array unchanged.
        List<String> groups = new ArrayList<>(Arrays.asList(testResult.getMethod().getGroups()));
        Collections.reverse(groups);
        test.setTestGroups(groups);
        ReportingContext.get().methodFinished(testResult);
        // Session IDs are cleared once they are used for video links, so the next test on this
        // thread starts with none.
        BrowserController.resetSessionIdStorage();
        return test;
    }


    protected void setTestInfo(ITestResult testResult, Test test) {
        ConstructorOrMethod cm = testResult.getMethod().getConstructorOrMethod();
        Method method = cm.getMethod();
        TestInfo annotation = method.getAnnotation(TestInfo.class);
        if (annotation != null) {
            String component = annotation.component();
            test.setTestCaseId(annotation.testCaseId());
            if (!StringUtils.isBlank(component))
                test.setComponent(component);
        }
    }

    /**
     * Identity of a test across retries: name, parameters, suite and test context. Invocation
     * counts are kept per this key.
     */
    private static class UniqueTest {
        private String name;
        private String params;
        private String groupName;
        private String suiteName;
        UniqueTest(ITestResult tr) {
            this.name = TestNGUtils.getTestName(tr);
            this.params = TestNGUtils.getTestParameters(tr);
            this.suiteName = tr.getTestContext().getSuite().getName();
            this.groupName = tr.getTestContext().getName();
        }
        public int hashCode() {
            return Objects.hash(name, params, suiteName, groupName);
        }
        public boolean equals(Object other) {
            if (other == null) {
                return false;
            }
            if (getClass() != other.getClass()) {
                return false;
            }
            UniqueTest ut = (UniqueTest) other;
            return Objects.equals(name, ut.name) && Objects.equals(params, ut.params) && Objects.equals(suiteName, ut.suiteName) && Objects.equals(groupName, ut.groupName);
        }
    }

    /**
     * Map of invocation counts per unique test 
     * (test name, parameters, suite name and test context name).
     */
    protected static final Map<UniqueTest, Integer> retries = new ConcurrentHashMap<UniqueTest, Integer>();
    private static int extraInvocations = 0;

    /**
     * Returns the current invocation number, starting at 1, and stores the next one. Repeated
     * calls for the same test give 1, 2, 3 and so on.
     */
    protected static Integer getAndUpdateRetryCount(ITestResult testResult) {
        UniqueTest ut = new UniqueTest(testResult);
        int invocation = 1;
        if (retries.containsKey(ut)) {
            invocation = retries.get(ut);
        }
        retries.put(ut, invocation + 1);
        return invocation;
    }

    protected String getTrimmedMessage(Throwable t) {
        String message = "<no message>";
        if (t != null && t.getMessage() != null) {
            message = t.getMessage();
            for (String pattern: errorPatternsToRemove) {
                try {
                    // A bad configured pattern is skipped with a warning, and the other patterns
                    // still apply.
                    message = message.replaceAll(pattern, "");
                } catch (PatternSyntaxException e) {
                    log.warn("Failed to process pattern " + pattern, e);
                }
            }
        }
        return message;
    }

    protected void filterStackTrace(Throwable t) {
        t.setStackTrace(StackTraceUtils.filterStackTrace(t.getStackTrace()));

        Throwable reason = t.getCause();
        // Follows the cause chain; the self-reference check stops the recursion on a throwable
        // that is its own cause.
        if (reason != null && reason != t){
            filterStackTrace(reason);
        }
    }

    protected String stackTraceToString(Throwable t) {
        if (t == null)
            return null;
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        return sw.toString();
    }

    protected Attachment makeAttachment(String localFilePath, Attachment.Type type, String label, UUID errorId) {
        Attachment attachment = new Attachment();
        // Link and S3 types carry a remote URI and have no local file. Other types upload a local
        // file under its base name.
        if (type == Attachment.Type.LINK || type == Attachment.Type.S3_OBJECT) {
            attachment.setUri(localFilePath);
            attachment.setLocalFilePath(null);
        } else {
            String fileName = new File(localFilePath).getName();
            attachment.setUri(fileName);
            attachment.setLocalFilePath(localFilePath);
        }
        attachment.setAttachmentType(type);
        attachment.setErrorId(errorId);
        attachment.setLabel(label);
        // Attachments made before a run exists or after it finishes get no run ID.
        if (run != null)
            attachment.setRunId(run.getId());
        return attachment;
    }

    protected void createAttachment(ITestResult testResult, String localFilePath, Attachment.Type type, String label, UUID errorId) {
        if (localFilePath != null) {
            state.get().attachments.add(makeAttachment(localFilePath, type, label, errorId));
        }
    }

    protected void createScreenshots(ITestResult testResult) {
        Map<Throwable, List<String>> screenshots = ScreenshotManager.getInstance().getAndPurgeStoredScreenshots();

        // attach screenshots to errors
        Set<Throwable> screenshotKeys = new HashSet<>();
        for (Map.Entry<Throwable, TestError> e: state.get().errors.entrySet()) {
            Throwable t = e.getKey();

            for (Map.Entry<Throwable, List<String>> ss: screenshots.entrySet()) {
                // Matched by identity. A multi-error also owns the screenshots of its member
                // errors.
                boolean error = t == ss.getKey();
                if (t instanceof IMultiError) {
                    error |= ((IMultiError) t).getErrors().contains(ss.getKey());
                }
                if (error) {
                    screenshotKeys.add(ss.getKey());
                    UUID errorId = e.getValue().getId();
                    for (String image: ss.getValue()) {
                        createAttachment(testResult, image, Attachment.Type.SCREENSHOT, null, errorId);
                    }
                }
            }
        }

        // attach the rest of screenshots to test
        screenshots.keySet().removeAll(screenshotKeys);

        for (Map.Entry<Throwable, List<String>> ss: screenshots.entrySet()) {
            for (String image: ss.getValue()) {
                createAttachment(testResult, image, Attachment.Type.SCREENSHOT, null, null);
            }
        }
    }

    /*
     * Hook for subclasses to add extra attachments to a test
     */
    protected void createAuxAttachments(ITestResult testResult) {
    }

    protected void createVideoAttachments(ITestResult testResult) {
        if (VideoService.isVideoRecordingEnabled()) {
            List<String> sessionIds = BrowserController.getStoredSessionIds();
            IntStream.range(0, sessionIds.size()).forEach(i -> {
                String label = "Video";
                // Numbering appears only when a test used more than one browser session, as in
                // "Video #1" and "Video #2".
                if (sessionIds.size() > 1) 
                    label += " #" + (i + 1);
                String uri = sessionArtifactUriProvider.apply(sessionIds.get(i));
                createAttachment(testResult, uri, Attachment.Type.S3_OBJECT, label, null);
            });
        }
    }

    protected void storeThrowable(Throwable t) {
        if (t != null) {
            Map<Throwable, TestError> stored = state.get().errors;
            // Independent soft assertions are stored as separate errors. Dependent ones stay a
            // single error.
            if (t instanceof IMultiError && !((IMultiError) t).isDependentAssertions()) {
                for (Throwable error: ((IMultiError) t).getErrors()) {
                    // The current map size gives the next order index, 0-based.
                    stored.put(error, makeTestError(error, true, stored.size()));
                }
            } else {
                stored.put(t, makeTestError(t, false, stored.size()));
            }
        }
    }

    protected TestError makeTestError(Throwable t, boolean multiAssertion, int order) {
        TestError error = new TestError();
        error.setMessage(getTrimmedMessage(t));
        if (t != null) {
            filterStackTrace(t);
        }
        error.setStackTrace(stackTraceToString(t));
        error.setMultiAssertion(multiAssertion);
        error.setOrder(order);
        return error;
    }

    /**
     * Called before any configuration method is called. Does nothing.
     * 
     * @see ITestListener
     * @param context Contextual information for the test
     */
    @Override
    public void onStart(ITestContext context) {
    }

    /**
     * Called after all configuration methods for this test case have been called. Does nothing.
     * 
     * @see ITestListener
     * @param context Contextual information for the test
     */
    @Override
    public void onFinish(ITestContext context) {
    }

    /**
     * The method will be invoked after test failure. A test whose errors are all covered 
     * by known bugs is not retried.
     *  
     * @see IRetryAnalyzer
     * @param testResult Contextual information of the test
     * @return true if the test will be re-executed, up to {@link #MAX_RETRY_COUNT} times. 
     */
    public boolean retry(ITestResult testResult) {
        // Errors must be stored and matched against known bugs before the covered check below.
        afterTestInvocation(testResult);
        String fullTestName = TestNGUtils.getFullTestName(testResult);

        // With no stored errors this also returns true, so such a failure is not retried.
        if (isFailureCovered()) {
            log.info(fullTestName + " will not be retried (covered by known bugs).");
            return false;
        }

        boolean retry;
        // The lock is held on the shared static map, because tests on other threads check and
        // update the same counts.
        synchronized (this.retries) {
            UniqueTest ut = new UniqueTest(testResult);
            Integer retryCount = retries.get(ut);
            if (retryCount == null)
                retryCount = 0;

            // The limit loosens by one while retryBeforeTestFinish is false. With MAX_RETRY_COUNT
            // = 2, a stored count of 3 is retried only in that mode.
            retry = retryCount <= MAX_RETRY_COUNT + (retryBeforeTestFinish ? 0 : 1);
            if (retry)
                log.info(fullTestName + " will be retried.");
            else
                log.info(fullTestName + " will not be retried (max retry count reached: " + retryCount + ").");
            // Keeps the failure status so that onTestSkipped on this instance can report the
            // retried attempt as failed.
            statusOnRetry.set(retry ? testResult.getStatus() : -1);
        }
        return retry;
    }
    /**
     * An instance field kept per thread, so parallel tests do not overwrite each other's retry
     * status, while the flags below are static and shared by all instances.
     */
    private final ThreadLocal<Integer> statusOnRetry = ThreadLocal.withInitial(() -> -1);
    private static boolean retryBeforeTestFinish = false;
    private static boolean isMerging = false;

    /**
     * Called before each test method has been called.
     */
    @Override
    public void beforeInvocation(IInvokedMethod method, ITestResult testResult) {
    }

    /**
     * Called after each method has been called. For test methods stores errors 
     * (including suppressed ones) and UI error, attaches the test log 
     * and looks up known bugs for the errors.
     * 
     * @param method Wraps the test being invoked, including the relevant methods and annotations
     * @param testResult Contextual information of the test
     */
    @Override
    public void afterInvocation(IInvokedMethod method, ITestResult testResult) {
        if (method.isTestMethod()) {
            afterTestInvocation(testResult);
        }
    }

    protected void afterTestInvocation(ITestResult testResult) {
        // Every caller passes through this guard, so errors are not stored twice for one
        // invocation.
        if (!state.get().processedTestInvocation) {
            Throwable t = testResult.getThrowable();
            if (t != null) {
                storeThrowable(t);
                // Suppressed multi-errors mark the test as a soft-assertion failure for screenshot
                // handling.
                Throwable[] suppressed = t.getSuppressed();
                for (Throwable th : suppressed) {
                    storeThrowable(th);
                    if (th instanceof IMultiError) {
                        state.get().forcedSoftAssertion = true;
                    }
                }
                // The UI error is fetched only when the invocation threw.
                String exception = appHelper.fetchKnownException();
                if (!StringUtils.isBlank(exception)) {
                    log.info("UI Error: " + exception);
                    state.get().uiError = exception;
                }
            }
            // The test log is attached even when the test passed.
            createAttachment(testResult, CustomLogger.getCurrentLogFilePath(), Attachment.Type.TEST_LOG, null, null);
            updateKnownBugs(testResult);
            state.get().processedTestInvocation = true;
        }
    }

    protected void updateKnownBugs(ITestResult testResult) {
        String testName = TestNGUtils.getTestName(testResult);
        for (Map.Entry<Throwable, TestError> e: state.get().errors.entrySet()) {
            Throwable error = e.getKey();
            if (error == null)
                continue;

            // Errors are always iterated, but bugs are looked up only when the bug list is
            // enabled, so otherwise nothing counts as covered.
            if (IS_BUGLIST_ENABLED) {
                String[] messages = prepareErrorMessages(testResult, error);
                TestError testError = e.getValue();
                testError.addBugs(BugList.getBugs(testName, messages));
            }
        }
    }

    protected String[] prepareErrorMessages(ITestResult testResult, Throwable error) {
        String[] messages;
        if (MATCH_UI_ERRORS) {
            // The UI error may be null and is still passed on as the second message.
            messages = new String[] { error.getMessage(), state.get().uiError };
        } else {
            messages = new String[] { error.getMessage() };
        }
        return messages;
    }

    protected boolean isFailureCovered() {
        for (TestError error: state.get().errors.values()) {
            if (error.getBugs().isEmpty())
                return false;
        }
        return true;
    }

    protected Set<String> getKnownBugIds() {
        // Sorted set, so the bug IDs in the failure log line are ordered and free of duplicates.
        Set<String> bugIds = new TreeSet<>();
        for (TestError error: state.get().errors.values()) {
            bugIds.addAll(error.getBugs().keySet());
        }
        return bugIds;
    }

    /**
     * Adds attachment for test run. The attachment gets the current run ID if a run exists.
     *  
     * @param localFilePath path to attachment
     * @param type type of attachment
     * @param label attachment label displayed in report
     */
    protected void createRunAttachment(String localFilePath, Attachment.Type type, String label) {
        TestStorageManager.createAttachment(makeAttachment(localFilePath, type, label, null));
    }
}
