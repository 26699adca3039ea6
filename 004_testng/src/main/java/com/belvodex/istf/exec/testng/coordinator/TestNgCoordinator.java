/*
 * Listens to every TestNG execution, suite, test-context, test, configuration and invocation event
 * and routes each to a ParallelExecutor chosen by the PEF parallel mode stored in a TestNgTree.
 * The tree is built from TestNG's first XML suite at execution start. When so configured it is
 * built again at the first suite start, and the four executors and the beforeAllTests report wait
 * for that suite. Execution start and finish share a static lock, while all other events and the
 * per-thread ThreadContext map share coordinatorLock. Thread acquisition runs outside that lock:
 * per event in STANDARD mode and per invocation in METHOD mode.
 */
package com.belvodex.istf.exec.testng.coordinator;

import com.belvodex.istf.exec.commons.util.ObjectUtils;
import com.belvodex.istf.exec.core.TestCoordinatorException;
import com.belvodex.istf.exec.core.TimedTestContext;
import com.belvodex.istf.exec.core.coordinator.MainCoordinator;
import com.belvodex.istf.exec.testng.Utils;
import com.belvodex.istf.exec.testng.config.TestNgConfig;
import com.belvodex.istf.exec.testng.coordinator.executor.MethodParallelExecutor;
import com.belvodex.istf.exec.testng.coordinator.executor.NoneParallelExecutor;
import com.belvodex.istf.exec.testng.coordinator.executor.ParallelExecutor;
import com.belvodex.istf.exec.testng.coordinator.executor.SuiteParallelExecutor;
import com.belvodex.istf.exec.testng.coordinator.executor.TestParallelExecutor;
import com.belvodex.istf.exec.testng.model.TestNgSuite;
import com.belvodex.istf.exec.testng.model.TestNgTestContext;
import com.belvodex.istf.exec.testng.model.TestNgTree;
import com.belvodex.istf.exec.testng.support.ParallelMode;
import com.belvodex.istf.exec.testng.support.TestNgSupport;
import com.belvodex.istf.exec.testng.support.ThreadPrioritySupport;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.IConfigurationListener;
import org.testng.IExecutionListener;
import org.testng.IInvokedMethod;
import org.testng.IInvokedMethodListener;
import org.testng.ISuite;
import org.testng.ISuiteListener;
import org.testng.ITestContext;
import org.testng.ITestListener;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;
import org.testng.TestNG;
import org.testng.xml.XmlSuite;
import org.testng.xml.XmlTest;

/**
 * Entry point of TestNG framework. Listens to all TestNG events.
 */
public final class TestNgCoordinator implements
		// TestNG interfaces
		IExecutionListener, ISuiteListener, ITestListener,
		IConfigurationListener, IInvokedMethodListener {
	private static final Logger log = LoggerFactory.getLogger(TestNgCoordinator.class);

	/** Prevents to create more than a single instance */
	private static final AtomicReference<TestNgCoordinator> instanceRef = new AtomicReference<>();
	/**
	 * instanceLock and instanceSupplier are handed, with instanceRef, to
	 * ObjectUtils.getSingleInstance in getInstance. The supplier refers to the private
	 * constructor, which code outside this class cannot call directly.
	 */
	private static final Object instanceLock = new Object();
	private static final Supplier<TestNgCoordinator> instanceSupplier = TestNgCoordinator::new;

	/** TestNG has been started */
	private static final Object startedLock = new Object();
	/**
	 * Static and guarded by startedLock rather than coordinatorLock. It is set true at the end of
	 * a successful onExecutionStart and false at the start of onExecutionFinish, so a repeated
	 * start or finish event is ignored.
	 */
	private static boolean isTestNgStarted;

	/**
	 * Wraps the MainCoordinator created in the constructor; all calls to the external side go
	 * through it: thread acquisition and release, before/after all tests, mode checks and the
	 * start time.
	 */
	private final TestNgExternalSupport externalSupport;

	/** Object lock for any kind of synchronization */
	private final Object coordinatorLock = new Object();
	/**
	 * Records suites by object identity: TRUE after onStart(ISuite), FALSE after onFinish(ISuite).
	 * Two distinct ISuite objects count separately even if they are equal. Values are only ever
	 * TRUE or FALSE, which onFinish unboxes directly.
	 */
	private final Map<ISuite, Boolean> startedSuites = new IdentityHashMap<>();
	/**
	 * Holds one ThreadContext per TestNG thread id. getThreadContext creates entries on first use,
	 * and only closePefTestNgTree removes them. It is a plain HashMap, so each access here holds
	 * coordinatorLock.
	 */
	private final Map<Long, ThreadContext> threadContexts = new HashMap<>();

	/**
	 * Filled with one executor per ParallelMode by startPefTests and emptied by
	 * closePefTestNgTree; getParallelExecutor throws while it has no entry for the requested mode.
	 */
	private final Map<ParallelMode, ParallelExecutor> parallelExecutors = new HashMap<>();

	/**
	 * Built by createTestNgTree and set to null by closePefTestNgTree. Every event handler looks
	 * up its TestNgSuite or TestNgTestContext here, so an event handled while it is null ends in a
	 * TestCoordinatorException.
	 */
	private TestNgTree testNgTree;
	/**
	 * Makes the deferred tree build and PEF start in onStart(ISuite) happen only on the first
	 * suite event after execution start; closePefTestNgTree resets it.
	 */
	private boolean isStartedFirstSuite;

	/**
	 * Any failure, whether from obtaining the configuration or from starting the main coordinator,
	 * is logged and rethrown as TestCoordinatorException, so construction fails as a whole.
	 */
	private TestNgCoordinator() {
		try {
			// The returned configuration is discarded. The call sits here so that any failure in
			// obtaining it happens during construction and goes through the catch below.
			TestNgConfig.getInstance();
			externalSupport = new TestNgExternalSupport(new MainCoordinator());
			externalSupport.startMainCoordinator();
		} catch (Throwable t) {
			log.error(t.getMessage(), t);
			// Interrupts TestNG at the start
			throw new TestCoordinatorException(t.getMessage(), t);
		}
	}

	/**
	 * Delegates to ObjectUtils.getSingleInstance with the atomic reference, lock and constructor
	 * supplier declared above.
	 */
	public static TestNgCoordinator getInstance() {
		return ObjectUtils.getSingleInstance(instanceRef, instanceLock, instanceSupplier);
	}

	/**
	 * Unlike getInstance, this never constructs anything. It returns whatever instanceRef
	 * currently holds, which is null until an instance has been stored there.
	 */
	public static TestNgCoordinator get() {
		return instanceRef.get();
	}

	/**
	 * Reads the flag under startedLock, so a caller sees the value written by onExecutionStart or
	 * onExecutionFinish on another thread.
	 */
	public static boolean isTestNgStarted() {
		synchronized (startedLock) {
			return isTestNgStarted;
		}
	}

	@Override
	public void onExecutionStart() {
		final long threadId = getCurrentThreadId();
		final String testNgMethodName = "onExecutionStart";
		// startedLock is held for the whole start. A concurrent finish or a duplicate start
		// therefore waits until the tree is complete, and a start while the flag is already set
		// returns without rebuilding.
		synchronized (startedLock) {
			if (isTestNgStarted) {
				log.debug("TestNG has been started earlier");
				return;
			}
			try {
				// --- Not Suite-related operations ---
				log.debug("TestNG.{} (threadId={})", testNgMethodName, threadId);
				log.debug("TestNG.version: {}", TestNgSupport.getTestNgVersion());
				createTestNgTree(testNgMethodName);
				// When PEF tests start with the first suite, the tree is built again and the
				// executors are built in onStart(ISuite) instead. In that case no executor exists
				// until the first suite event arrives.
				if (!TestNgConfig.getInstance().isPefStartsWithOnSuiteStart()) {
					startPefTests(testNgMethodName);
				}
				// Set only after the tree and, where applicable, the executors exist. A failure
				// above leaves the flag false, so a later onExecutionFinish does nothing.
				isTestNgStarted = true;
				// -----------------------------------
			} catch (TestCoordinatorException e) {
				// A TestCoordinatorException is logged and rethrown unchanged; any other Throwable
				// is wrapped, so this method only ever throws TestCoordinatorException. Every
				// handler below follows the same pattern.
				log.error(String.format("TestNG.%s. Error has occurred (threadId=%d). Error: %s",
						testNgMethodName, threadId, e), e);
				throw e; // interrupts TestNG at this moment
			} catch (Throwable t) {
				log.error(String.format("TestNG.%s. Error has occurred (threadId=%d). Error: %s",
						testNgMethodName, threadId, t), t);
				throw new TestCoordinatorException(t.getMessage(), t); // interrupts TestNG at this moment
			}
		}
	}

	@Override
	public void onExecutionFinish() {
		final long threadId = getCurrentThreadId();
		final String testNgMethodName = "onExecutionFinish";
		synchronized (startedLock) {
			if (!isTestNgStarted) {
				log.debug("TestNG has not been started earlier");
				return;
			}
			// Cleared before the work below, so that even if finishing throws, a repeated
			// onExecutionFinish returns early instead of reporting afterAllTests twice.
			isTestNgStarted = false;
			try {
				// --- Not Suite-related operations ---
				log.debug("TestNG.{} (threadId={}, allSuites={}, allTestContexts={}, allPefTests={}, allTestMethods={}, allInvokedTestMethods={})",
						testNgMethodName, threadId,
						testNgTree.getAllSuitesCount(),
						testNgTree.getAllTestContextsCount(),
						testNgTree.getAllPefTestContextsCount(),
						testNgTree.getAllTestMethodsCount(),
						testNgTree.getAllInvokedTestMethodsCount());
				// afterAllTests must be reported first, because closePefTestNgTree stops the main
				// coordinator and drops the tree and executors that finishPefTests checks.
				finishPefTests();
				closePefTestNgTree();
				// -----------------------------------
			} catch (TestCoordinatorException e) {
				log.error(String.format("TestNG.%s. Error has occurred (threadId=%d). Error: %s",
						testNgMethodName, threadId, e), e);
				throw e; // interrupts TestNG at this moment
			} catch (Exception e) {
				log.error(String.format("TestNG.%s. Error has occurred (threadId=%d). Error: %s",
						testNgMethodName, threadId, e), e);
				throw new TestCoordinatorException(e.getMessage(), e); // interrupts TestNG at this moment
			}
		}
	}

	/**
	 * Reads the XML suites from the running TestNG instance, builds and analyses a new TestNgTree
	 * from the first of them, and sizes TestNG's suite thread pool from the result. Calling it
	 * again replaces the previous tree.
	 */
	private void createTestNgTree(final String testNgMethodName) throws Exception {
		log.debug("--- PEF analysis of the TestNG has started ('{}' event)", testNgMethodName);
		final TestNG testNg = TestNgSupport.getTestNgInstance();
		final List<XmlSuite> xmlSuites = TestNgSupport.getXmlSuites(testNg);
		log.trace("xmlSuites({}): {}", xmlSuites.size(), xmlSuites);
		// Guards the get(0) below. With no suites there is nothing to build, and execution is
		// stopped.
		if (xmlSuites.isEmpty()) {
			throw new TestCoordinatorException("XmlSuites cannot be empty");
		}
		// Log xmlSuites
		if (log.isDebugEnabled()) {
			TestNgSupport.logXmlSuites(xmlSuites);
		}

		testNgTree = new TestNgTree();
		// Only element 0 is handed to the tree; the other entries of the list are not read here.
		testNgTree.createTestNgSuites(xmlSuites.get(0)); // create TestNG Tree from the first suite
		testNgTree.analyze();

		// Parallelism for each Suite
		if (testNgTree.isParallelSuites()) {
			testNg.setSuiteThreadPoolSize(Integer.MAX_VALUE);
			log.debug("Parallelism for each Suite is enabled");
		} else {
			testNg.setSuiteThreadPoolSize(1);
			log.debug("Parallelism for each Suite is disabled");
		}

		if (log.isDebugEnabled()) {
			testNgTree.logTestNgTree();
		}
		log.debug("--- PEF analysis of the TestNG has finished ('{}' event)", testNgMethodName);
	}

	/**
	 * Stops the main coordinator and puts the suite map, thread map, executor map, tree and
	 * first-suite flag back to their initial empty, null or false values.
	 */
	private void closePefTestNgTree() {
		externalSupport.stopMainCoordinator();
		startedSuites.clear();
		threadContexts.clear();
		parallelExecutors.clear();
		testNgTree = null;
		isStartedFirstSuite = false;
	}

	/**
	 * Creates one executor each for NONE, SUITE, TEST and METHOD, each holding this coordinator
	 * and externalSupport, and only then reports the estimated PEF test count through
	 * beforeAllTests. Existing map entries for those modes are replaced.
	 */
	private void startPefTests(final String testNgMethodName) throws Exception {
		log.debug("--- The process of starting the PEF tests is begun ('{}' event)", testNgMethodName);
		// The estimate comes from the analysed tree, so this method runs only after
		// createTestNgTree.
		final int pefTestsCount = testNgTree.getEstimatedPefTestContextsCount();
		log.debug("Estimated PEF TestContexts: {}", pefTestsCount);

		parallelExecutors.put(ParallelMode.NONE, new NoneParallelExecutor(this, externalSupport));
		parallelExecutors.put(ParallelMode.SUITE, new SuiteParallelExecutor(this, externalSupport));
		parallelExecutors.put(ParallelMode.TEST, new TestParallelExecutor(this, externalSupport));
		parallelExecutors.put(ParallelMode.METHOD, new MethodParallelExecutor(this, externalSupport));

		externalSupport.beforeAllTests(pefTestsCount);

		log.debug("--- The process of starting the PEF tests is ended ('{}' event)", testNgMethodName);
	}

	private void finishPefTests() {
		// The tree is null if onExecutionStart never built it, and no executor exists if PEF tests
		// start with the first suite and no suite has started yet. In those cases beforeAllTests
		// never ran and afterAllTests is not called.
		if (testNgTree == null || parallelExecutors.isEmpty()) {
			return;
		}
		log.debug("--- The process of finishing the PEF tests is begun");
		externalSupport.afterAllTests();
		// The unavailable part is appended only when its count is nonzero. For example, 7 contexts
		// with 3 unavailable log "all TestNG TestContexts: 7, all Unavailable TestNG TestContexts:
		// 3", and 0 unavailable adds nothing.
		log.debug("All Suites: {}, all TestNG TestContexts: {}{}, all PEF TestContexts: {}, all testMethods: {}, all invokedTestMethods: {}",
				testNgTree.getAllSuitesCount(),
				testNgTree.getAllTestContextsCount(),
				testNgTree.getAllUnavailableTestContextsCount() != 0
						? ", all Unavailable TestNG TestContexts: " + testNgTree.getAllUnavailableTestContextsCount()
						: "",
				testNgTree.getAllPefTestContextsCount(),
				testNgTree.getAllTestMethodsCount(), testNgTree.getAllInvokedTestMethodsCount());
		log.debug("--- The process of finishing the PEF tests is ended");
	}

	/*
	 * TestNG method events
	 */
	@Override
	public void onStart(final ISuite suite) {
		// Marks the suite as started and, if configured, performs the deferred tree build and PEF
		// start on the first suite. It then passes the event to the executor for the suite's PEF
		// context mode.
		final long threadId = getCurrentThreadId();
		final String testNgMethodName = "onSuiteStart";
		final String resultStr = String.format("suite: '%s'", suite.getName());
		synchronized (coordinatorLock) {
			// Bypasses excessive TestNG Suite events calls
			if (startedSuites.containsKey(suite)) {
				log.trace("The Suite already exists (threadId={}, {})", threadId, resultStr);
				return;
			}
			// The suite is recorded before the try, so a repeated start event for it is still
			// skipped even if handling below throws.
			startedSuites.put(suite, Boolean.TRUE);

			try {
				// The flag is set before the configuration check, so the deferred start is
				// attempted at most once per run, even if it throws.
				if (!isStartedFirstSuite) {
					isStartedFirstSuite = true;
					if (TestNgConfig.getInstance().isPefStartsWithOnSuiteStart()) {
						// Creates TestNgTree and starts PEF tests
						// with the start of the first suite (not on start execution event)
						createTestNgTree(testNgMethodName);
						startPefTests(testNgMethodName);
					}
				}

				final XmlSuite xmlSuite = suite.getXmlSuite();
				// Lookup is by the suite's XmlSuite, which the tree built at execution start, or
				// just above, is expected to contain.
				final TestNgSuite testNgSuite = testNgTree.getTestNgSuite(xmlSuite);
				final String rootSuiteStr = testNgSuite.isRoot() ? ", ROOT" : "";
				final ParallelMode parallelMode = testNgSuite.getPefContextParallelMode();
				final ParallelMode superParallelMode = testNgSuite.getSuperParallelMode();
				final ParallelMode subParallelMode = testNgSuite.getSubParallelMode();
				log.info("TestNG.{} (threadId={}{}, pefMode={}, superMode={}, subMode={}) {}",
						testNgMethodName, threadId, rootSuiteStr, parallelMode,
						superParallelMode, subParallelMode, resultStr);

				final ThreadContext threadContext = getThreadContext(threadId);
				// The executor is chosen by the PEF context mode alone; the super and sub modes
				// are only logged.
				final ParallelExecutor parallelExecutor = getParallelExecutor(parallelMode);
				parallelExecutor.onSuiteStart(threadContext, suite, testNgSuite);
			} catch (TestCoordinatorException e) {
				log.error(String.format("TestNG.%s. Error has occurred (threadId=%d, %s). Error: %s",
						testNgMethodName, threadId, resultStr, e), e);
				throw e; // interrupts TestNG at this moment
			} catch (Exception e) {
				log.error(String.format("TestNG.%s. Error has occurred (threadId=%d, %s). Error: %s",
						testNgMethodName, threadId, resultStr, e), e);
				throw new TestCoordinatorException(e.getMessage(), e); // interrupts TestNG at this moment
			}
		}

		// Only in STANDARD mode
		performAcquiringRequestedThread(testNgMethodName, resultStr);
	}

	@Override
	public void onFinish(final ISuite suite) {
		final long threadId = getCurrentThreadId();
		final String testNgMethodName = "onSuiteFinish";
		final String resultStr = String.format("suite: '%s'", suite.getName());
		synchronized (coordinatorLock) {
			// Bypasses excessive TestNG Suite events calls
			if (startedSuites.containsKey(suite) && !startedSuites.get(suite)) {
				log.trace("The Suite has been finished earlier (threadId={}, {})", threadId, resultStr);
				return;
			}
			startedSuites.put(suite, Boolean.FALSE);

			try {
				final XmlSuite xmlSuite = suite.getXmlSuite();
				final TestNgSuite testNgSuite = testNgTree.getTestNgSuite(xmlSuite);
				final String rootSuiteStr = testNgSuite.isRoot() ? ", ROOT" : "";
				final ParallelMode parallelMode = testNgSuite.getPefContextParallelMode();
				final ParallelMode superParallelMode = testNgSuite.getSuperParallelMode();
				final ParallelMode subParallelMode = testNgSuite.getSubParallelMode();
				log.info(
						"TestNG.{} (threadId={}{}, pefMode={}, superMode={}, subMode={}, testContexts={}, pefTests={}, testMethods={}, invokedTestMethods={}) {}",
						testNgMethodName, threadId, rootSuiteStr, parallelMode,
						superParallelMode, subParallelMode, testNgSuite.getTestContextsCount(),
						testNgSuite.getPefTestContextsCount(), testNgSuite.getTestMethodsCount(),
						testNgSuite.getInvokedTestMethodsCount(), resultStr);

				final ThreadContext threadContext = getThreadContext(threadId);
				final ParallelExecutor parallelExecutor = getParallelExecutor(parallelMode);
				// Mode selection matches onStart(ISuite), so the start and finish of a suite reach
				// the same executor while the tree and executor map are unchanged.
				parallelExecutor.onSuiteFinish(threadContext, suite, testNgSuite);
			} catch (TestCoordinatorException e) {
				log.error(String.format("TestNG.%s. Error has occurred (threadId=%d, %s). Error: %s",
						testNgMethodName, threadId, resultStr, e), e);
				throw e; // interrupts TestNG at this moment
			} catch (Exception e) {
				log.error(String.format("TestNG.%s. Error has occurred (threadId=%d, %s). Error: %s",
						testNgMethodName, threadId, resultStr, e), e);
				throw new TestCoordinatorException(e.getMessage(), e); // interrupts TestNG at this moment
			}
		}

		// Only in STANDARD mode
		performAcquiringRequestedThread(testNgMethodName, resultStr);
	}

	@Override
	public void onStart(final ITestContext context) {
		// Unlike suite events, test-context events are not de-duplicated. Each call looks up the
		// TestNgTestContext by the context's current XmlTest and goes to the executor for that
		// context's PEF mode.
		final long threadId = getCurrentThreadId();
		final String testNgMethodName = "onTestContextStart";
		final String resultStr = String.format("suite: '%s', testContext: '%s'",
				context.getSuite().getName(),
				context.getName());
		synchronized (coordinatorLock) {
			try {
				final XmlTest xmlTest = context.getCurrentXmlTest();
				final TestNgTestContext testNgTest = testNgTree.getTestNgTestContext(xmlTest);
				final ParallelMode parallelMode = testNgTest.getPefContextParallelMode();
				final ParallelMode superParallelMode = testNgTest.getSuperParallelMode();
				final ParallelMode subParallelMode = testNgTest.getSubParallelMode();
				log.debug("TestNG.{} (threadId={}, pefMode={}, superMode={}, subMode={}) {}",
						testNgMethodName, threadId, parallelMode, superParallelMode,
						subParallelMode, resultStr);

				final ThreadContext threadContext = getThreadContext(threadId);
				final ParallelExecutor parallelExecutor = getParallelExecutor(parallelMode);
				parallelExecutor.onTestContextStart(threadContext, context, testNgTest);
			} catch (TestCoordinatorException e) {
				log.error(String.format("TestNG.%s. Error has occurred (threadId=%d, %s). Error: %s",
						testNgMethodName, threadId, resultStr, e), e);
				throw e; // interrupts TestNG at this moment
			} catch (Exception e) {
				log.error(String.format("TestNG.%s. Error has occurred (threadId=%d, %s). Error: %s",
						testNgMethodName, threadId, resultStr, e), e);
				throw new TestCoordinatorException(e.getMessage(), e); // interrupts TestNG at this moment
			}
		}

		// Only in STANDARD mode
		performAcquiringRequestedThread(testNgMethodName, resultStr);
	}

	@Override
	public void onFinish(final ITestContext context) {
		// Mirrors onStart(ITestContext). Finishing also logs the node's counts of PEF tests, test
		// methods and invoked test methods.
		final long threadId = getCurrentThreadId();
		final String testNgMethodName = "onTestContextFinish";
		final String resultStr = String.format("suite: '%s', testContext: '%s'",
				context.getSuite().getName(),
				context.getName());
		synchronized (coordinatorLock) {
			try {
				final XmlTest xmlTest = context.getCurrentXmlTest();
				final TestNgTestContext testNgTest = testNgTree.getTestNgTestContext(xmlTest);
				final ParallelMode parallelMode = testNgTest.getPefContextParallelMode();
				final ParallelMode superParallelMode = testNgTest.getSuperParallelMode();
				final ParallelMode subParallelMode = testNgTest.getSubParallelMode();
				log.debug("TestNG.{} (threadId={}, pefMode={}, superMode={}, subMode={}, pefTests={}, testMethods={}, invokedTestMethods={}) {}",
						testNgMethodName, threadId, parallelMode, superParallelMode,
						subParallelMode, testNgTest.getPefTestContextsCount(),
						testNgTest.getTestMethodsCount(), testNgTest.getInvokedTestMethodsCount(),
						resultStr);

				final ThreadContext threadContext = getThreadContext(threadId);
				final ParallelExecutor parallelExecutor = getParallelExecutor(parallelMode);
				parallelExecutor.onTestContextFinish(threadContext, context, testNgTest);
			} catch (TestCoordinatorException e) {
				log.error(String.format("TestNG.%s. Error has occurred (threadId=%d, %s). Error: %s",
						testNgMethodName, threadId, resultStr, e), e);
				throw e; // interrupts TestNG at this moment
			} catch (Exception e) {
				log.error(String.format("TestNG.%s. Error has occurred (threadId=%d, %s). Error: %s",
						testNgMethodName, threadId, resultStr, e), e);
				throw new TestCoordinatorException(e.getMessage(), e); // interrupts TestNG at this moment
			}
		}

		// Only in STANDARD mode
		performAcquiringRequestedThread(testNgMethodName, resultStr);
	}

	@Override
	public void onTestStart(final ITestResult testResult) {
		// Handles only real test methods; the lookup and executor choice match those of the
		// enclosing test context.
		final long threadId = getCurrentThreadId();
		final String testNgMethodName = "onTestStart";
		final String resultStr = getTestResultStr(testResult);
		synchronized (coordinatorLock) {
			// Skips methods that are not tests
			final ITestNGMethod method = testResult.getMethod();
			// Returning here also skips performAcquiringRequestedThread at the end, so a non-test
			// method takes no requested thread in STANDARD mode.
			if (!method.isTest()) {
				log.warn("TestNG.{}. Method is not a Test (threadId={}, method: '{}')",
						testNgMethodName, threadId, method);
				return;
			}
			try {
				final XmlTest xmlTest = testResult.getTestContext().getCurrentXmlTest();
				final TestNgTestContext testNgTest = testNgTree.getTestNgTestContext(xmlTest);
				final ParallelMode parallelMode = testNgTest.getPefContextParallelMode();
				final ParallelMode superParallelMode = testNgTest.getSuperParallelMode();
				final ParallelMode subParallelMode = testNgTest.getSubParallelMode();
				log.info("TestNG.{} (threadId={}, pefMode={}, superMode={}, subMode={}) {}",
						testNgMethodName, threadId, parallelMode, superParallelMode,
						subParallelMode, resultStr);

				final ThreadContext threadContext = getThreadContext(threadId);
				final ParallelExecutor parallelExecutor = getParallelExecutor(parallelMode);
				parallelExecutor.onTestStart(threadContext, testResult, testNgTest);
			} catch (TestCoordinatorException e) {
				log.error(String.format("TestNG.%s. Error has occurred (threadId=%d, %s). Error: %s",
						testNgMethodName, threadId, resultStr, e), e);
				throw e; // interrupts TestNG at this moment
			} catch (Exception e) {
				log.error(String.format("TestNG.%s. Error has occurred (threadId=%d, %s). Error: %s",
						testNgMethodName, threadId, resultStr, e), e);
				throw new TestCoordinatorException(e.getMessage(), e); // interrupts TestNG at this moment
			}
		}

		// Only in STANDARD mode
		performAcquiringRequestedThread(testNgMethodName, resultStr);
	}

	@Override
	public void onTestSuccess(final ITestResult testResult) {
		// All four outcome callbacks share onTestFinish. The label appears only in the log, and
		// the executor gets the same onTestFinish call for each outcome.
		onTestFinish(testResult, "SUCCESS");
	}

	@Override
	public void onTestFailure(final ITestResult testResult) {
		onTestFinish(testResult, "FAILURE");
	}

	@Override
	public void onTestSkipped(final ITestResult testResult) {
		onTestFinish(testResult, "SKIPPED");
	}

	@Override
	public void onTestFailedButWithinSuccessPercentage(final ITestResult testResult) {
		onTestFinish(testResult, "SUCCESS_PERCENTAGE_FAILURE");
	}

	/**
	 * Filters and routes like onTestStart but calls the executor's onTestFinish; resultOutput is
	 * used only in the info log.
	 */
	private void onTestFinish(final ITestResult testResult, final String resultOutput) {
		final long threadId = getCurrentThreadId();
		final String testNgMethodName = "onTestFinish";
		final String resultStr = getTestResultStr(testResult);
		synchronized (coordinatorLock) {
			// Skips methods that are not tests
			final ITestNGMethod method = testResult.getMethod();
			if (!method.isTest()) {
				log.warn("TestNG.{}. Method is not a Test (threadId={}, method: '{}')",
						testNgMethodName, threadId, method);
				return;
			}
			try {
				final XmlTest xmlTest = testResult.getTestContext().getCurrentXmlTest();
				final TestNgTestContext testNgTest = testNgTree.getTestNgTestContext(xmlTest);
				final ParallelMode parallelMode = testNgTest.getPefContextParallelMode();
				final ParallelMode superParallelMode = testNgTest.getSuperParallelMode();
				final ParallelMode subParallelMode = testNgTest.getSubParallelMode();
				log.info("TestNG.{} (threadId={}, pefMode={}, superMode={}, subMode={}, result={}) {}",
						testNgMethodName, threadId, parallelMode, superParallelMode,
						subParallelMode, resultOutput, resultStr);

				final ThreadContext threadContext = getThreadContext(threadId);
				final ParallelExecutor parallelExecutor = getParallelExecutor(parallelMode);
				parallelExecutor.onTestFinish(threadContext, testResult, testNgTest);
			} catch (TestCoordinatorException e) {
				log.error(String.format("TestNG.%s. Error has occurred (threadId=%d, %s). Error: %s",
						testNgMethodName, threadId, resultStr, e), e);
				throw e; // interrupts TestNG at this moment
			} catch (Exception e) {
				log.error(String.format("TestNG.%s. Error has occurred (threadId=%d, %s). Error: %s",
						testNgMethodName, threadId, resultStr, e), e);
				throw new TestCoordinatorException(e.getMessage(), e); // interrupts TestNG at this moment
			}
		}

		// Only in STANDARD mode
		performAcquiringRequestedThread(testNgMethodName, resultStr);
	}

	@Override
	public void onConfigurationSuccess(final ITestResult testResult) {
		// The three configuration callbacks share one handler and pass their own name as the label
		// used in log messages.
		onConfigurationFinish(testResult, "onConfigurationSuccess");
	}

	@Override
	public void onConfigurationFailure(final ITestResult testResult) {
		onConfigurationFinish(testResult, "onConfigurationFailure");
	}

	@Override
	public void onConfigurationSkip(final ITestResult testResult) {
		onConfigurationFinish(testResult, "onConfigurationSkip");
	}

	private void onConfigurationFinish(final ITestResult testResult,
			final String testNgMethodName) {
		// Unlike test events, configuration results are not filtered by isTest. Every one is
		// routed by its test context's PEF mode to the executor's onConfigurationFinish.
		final long threadId = getCurrentThreadId();
		final String resultStr = getTestResultStr(testResult);
		synchronized (coordinatorLock) {
			try {
				final XmlTest xmlTest = testResult.getTestContext().getCurrentXmlTest();
				final TestNgTestContext testNgTest = testNgTree.getTestNgTestContext(xmlTest);
				final ParallelMode parallelMode = testNgTest.getPefContextParallelMode();
				final ParallelMode superParallelMode = testNgTest.getSuperParallelMode();
				final ParallelMode subParallelMode = testNgTest.getSubParallelMode();
				log.debug("TestNG.{} (threadId={}, pefMode={}, superMode={}, subMode={}) {}",
						testNgMethodName, threadId, parallelMode, superParallelMode,
						subParallelMode, resultStr);

				final ThreadContext threadContext = getThreadContext(threadId);
				final ParallelExecutor parallelExecutor = getParallelExecutor(parallelMode);
				parallelExecutor.onConfigurationFinish(threadContext, testResult, testNgTest);
			} catch (TestCoordinatorException e) {
				log.error(String.format("TestNG.%s. Error has occurred (threadId=%d, %s). Error: %s",
						testNgMethodName, threadId, resultStr, e), e);
				throw e; // interrupts TestNG at this moment
			} catch (Exception e) {
				log.error(String.format("TestNG.%s. Error has occurred (threadId=%d, %s). Error: %s",
						testNgMethodName, threadId, resultStr, e), e);
				throw new TestCoordinatorException(e.getMessage(), e); // interrupts TestNG at this moment
			}
		}

		// Only in STANDARD mode
		performAcquiringRequestedThread(testNgMethodName, resultStr);
	}

	/*
	 * TestNG Invoked method events (only in METHOD mode)
	 */
	@Override
	public void beforeInvocation(final IInvokedMethod method, final ITestResult testResult) {
		// Invocation events are handled only in METHOD mode; otherwise they return before touching
		// any lock or state.
		if (!externalSupport.isMethodMode()) {
			return;
		}
		try {
			/*
			 * Priorities support: the priority is taken from the PEF test or, if absent,
			 * from the TestNG TestContext, and then a thread is acquired with it.
			 */
			Integer threadPriority = null;
			// With priorities off, threadPriority stays null and acquireThread receives null. With
			// them on, the PEF test's own priority wins, and the TestNgTestContext priority, which
			// may itself be null, is used only when that is null.
			if (TestNgConfig.getInstance().isThreadLimiterEnablePriorities()) {
				threadPriority = ThreadPrioritySupport.getThreadPriorityFromPefTest(testResult);
				if (threadPriority == null) {
					// Only the tree lookup takes coordinatorLock. acquireThread runs outside it,
					// so any wait inside acquireThread does not hold the lock that other threads'
					// events need.
					synchronized (coordinatorLock) {
						final XmlTest xmlTest = testResult.getTestContext().getCurrentXmlTest();
						final TestNgTestContext testNgTest = testNgTree.getTestNgTestContext(xmlTest);
						threadPriority = testNgTest.getThreadPriority();
					}
				}
			}
			externalSupport.acquireThread(threadPriority);
		} catch (Exception e) {
			log.error(String.format(
					"TestNG.beforeInvocation. Error has occurred (threadId=%d, %s). Error: %s",
					getCurrentThreadId(), getTestResultStr(testResult), e), e);
			throw new TestCoordinatorException(e.getMessage(), e); // interrupts TestNG at this moment
		}
	}

	@Override
	public void afterInvocation(final IInvokedMethod method, final ITestResult testResult) {
		// Mirrors beforeInvocation by calling releaseThread after each invocation in METHOD mode.
		// It takes no lock and consults no tree.
		if (!externalSupport.isMethodMode()) {
			return;
		}
		try {
			externalSupport.releaseThread();
		} catch (Exception e) {
			log.error(String.format(
					"TestNG.afterInvocation. Error has occurred (threadId=%d, %s). Error: %s",
					getCurrentThreadId(), getTestResultStr(testResult), e), e);
			throw new TestCoordinatorException(e.getMessage(), e); // interrupts TestNG at this moment
		}
	}

	/**
	 * Gets global starting time
	 *
	 * @return starting time
	 */
	public LocalDateTime getStartTime() {
		return externalSupport.getGlobalStartTime();
	}

	/*
	 * TestNG Context
	 */

	/**
	 * Gets TestContext for the current thread. Note: this method can be used only for
	 * test methods. If it is called for non-test methods or if the test method is
	 * finished, then null is returned. Use the method for auxiliary purposes (e.g.,
	 * output to log file) only
	 *
	 * @return TestContext (associated with a specific test) that can be used to share
	 *         data between test steps or {@code null} if test context should not be
	 *         used
	 */
	public TimedTestContext getContext() {
		// Uses the calling thread's id, so called from a helper thread it reads that helper's
		// entry rather than the test thread's.
		return getContext(getCurrentThreadId());
	}

	/**
	 * Gets TestContext for a given thread id. This is useful when test methods are
	 * running in different threads. Note: this method can be used only for test
	 * methods. If it is called for non-test methods or if the test method is
	 * finished, then null is returned. Use the method for auxiliary purposes (e.g.,
	 * output to log file) only
	 *
	 * @param testContextThreadId a linked to the test thread id
	 * @return TestContext (associated with a given test) that can be used to share data
	 *         between test steps or {@code null} if test context should not be used
	 */
	public TimedTestContext getContext(final long testContextThreadId) {
		// getThreadContext creates and stores an empty ThreadContext for an unknown id, so
		// querying an unused id adds a map entry. With allowException false, a missing wrapper
		// gives null, while a finished wrapper is still returned and its context handed back. Any
		// exception becomes a warning and a null result.
		synchronized (coordinatorLock) {
			try {
				final ThreadContext threadContext = getThreadContext(testContextThreadId);
				final TestContextWrapper testContextWrapper = getTestContextWrapper(threadContext, false);
				return testContextWrapper != null ? testContextWrapper.getTestContext() : null;
			} catch (Exception e) {
				log.warn("TestNG.getContext (threadId={}, targetThreadId={}). Error: {}",
						getCurrentThreadId(), testContextThreadId, e.toString());
				return null;
			}
		}
	}

	/**
	 * Checks whether the last TestContextWrapper of the current thread exists and is
	 * not finished.
	 *
	 * @return is a TestContext of the current thread available
	 */
	public boolean isTestContextAvailable() {
		return isTestContextAvailable(getCurrentThreadId());
	}

	/**
	 * Read-only counterpart of getContext: an unknown id returns false without adding a map entry.
	 * It returns true only when the thread's last wrapper exists and is not finished.
	 */
	public boolean isTestContextAvailable(final long testContextThreadId) {
		synchronized (coordinatorLock) {
			final ThreadContext threadContext = threadContexts.get(testContextThreadId);
			if (threadContext == null) {
				return false;
			}
			final TestContextWrapper testContextWrapper = threadContext.getLastTestContextWrapper();
			return testContextWrapper != null && !testContextWrapper.isFinished();
		}
	}

	/**
	 * Runs after the event handler has released coordinatorLock, and only in STANDARD mode. A
	 * failure is logged with the event name and wrapped so that it stops TestNG.
	 */
	private void performAcquiringRequestedThread(final String testNgMethodName,
			final String resultStr) {
		if (!externalSupport.isStandardMode()) {
			return;
		}
		try {
			externalSupport.acquireRequestedThread();
		} catch (Exception e) {
			log.error(String.format("TestNG.%s. Error has occurred (threadId=%d, %s). Error: %s",
					testNgMethodName, getCurrentThreadId(), resultStr, e), e);
			throw new TestCoordinatorException(e.getMessage(), e); // interrupts TestNG at this moment
		}
	}

	/**
	 * Builds a one-line log description. The invocation count is appended only when positive, and
	 * the failure only when a throwable is set; for example, count 2 with no throwable ends with
	 * "testMethod: 'm', invocationCount=2".
	 */
	private static String getTestResultStr(final ITestResult testResult) {
		final int invocationCount = testResult.getMethod().getCurrentInvocationCount();
		final Throwable failure = testResult.getThrowable();
		return "suite: '" + testResult.getTestContext().getSuite().getName()
				+ "', testContext: '" + testResult.getTestContext().getName()
				+ "', testClass: '" + testResult.getTestClass().getName()
				+ "', testMethod: '" + testResult.getMethod().getMethodName()
				+ "'" + (invocationCount > 0 ? ", invocationCount="
				+ invocationCount : "")
				+ (failure != null ? ", failure: '" + failure + "'" : "");
	}

	private static long getCurrentThreadId() {
		return Utils.getCurrentThreadId();
	}

	/**
	 * Returns the current tree without locking; it is null before createTestNgTree has run and
	 * after closePefTestNgTree.
	 */
	public TestNgTree getTestNgTree() {
		return testNgTree;
	}

	/**
	 * Creates and stores a ThreadContext for an id on first use. It is not synchronized itself, so
	 * callers must hold coordinatorLock, as every caller here does.
	 */
	private ThreadContext getThreadContext(final long threadId) {
		ThreadContext threadContext = threadContexts.get(threadId);
		if (threadContext == null) {
			threadContext = new ThreadContext(threadId);
			threadContexts.put(threadId, threadContext);
		}
		return threadContext;
	}

	/**
	 * Returns the thread's last wrapper. With allowException true, a missing or finished wrapper
	 * raises TestCoordinatorException; with false, a missing one gives null and a finished one is
	 * returned as is. Not synchronized: in this class it is called under coordinatorLock.
	 */
	public TestContextWrapper getTestContextWrapper(final ThreadContext threadContext,
			final boolean allowException) {
		final TestContextWrapper testContextWrapper = threadContext.getLastTestContextWrapper();
		if (testContextWrapper == null) {
			if (allowException) {
				String errMsg = String.format(
						"TestContextWrapper cannot be null (threadId=%d, testContextWrapper: %s)",
						getCurrentThreadId(), threadContext);
				throw new TestCoordinatorException(errMsg);
			}
			return null;
		}
		if (testContextWrapper.isFinished() && allowException) {
			String errMsg = String.format(
					"The TestContextWrapper was finished (threadId=%d, testContextWrapper: %s)",
					getCurrentThreadId(), testContextWrapper);
			throw new TestCoordinatorException(errMsg);
		}
		return testContextWrapper;
	}

	/**
	 * Throws for any mode with no registered executor. That includes every mode before
	 * startPefTests has run and after closePefTestNgTree has cleared the map.
	 */
	private ParallelExecutor getParallelExecutor(final ParallelMode parallelMode) {
		final ParallelExecutor parallelExecutor = parallelExecutors.get(parallelMode);
		if (parallelExecutor == null) {
			final String errMsg = String.format("Unknown ParallelExecutor (parallelMode=%s)",
					parallelMode);
			throw new TestCoordinatorException(errMsg);
		}
		return parallelExecutor;
	}
}
