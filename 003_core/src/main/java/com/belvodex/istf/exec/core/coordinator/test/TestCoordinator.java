/*
 * Runs a suite of timed test contexts through three states (initial, started, finished) and keeps
 * atomic counts of registered, started and finished tests, which are compared when the suite ends.
 * start arms the coordinator. beforeAllTests moves it to started and opens the first phase.
 * beforeTest and afterTest bracket each test on its own thread, expandTests raises the expected
 * total during the run, and afterAllTests moves the coordinator to finished once the counts agree.
 * Thread, phase and listener work goes through the external support object built from the main
 * coordinator, and stop resets the counts and state so start can arm it again.
 */
package com.belvodex.istf.exec.core.coordinator.test;

import com.belvodex.istf.exec.commons.Component;
import com.belvodex.istf.exec.core.TestCoordinatorException;
import com.belvodex.istf.exec.core.TimedTestContext;
import com.belvodex.istf.exec.core.Utils;
import com.belvodex.istf.exec.core.context.TestContextExternalSupport;
import com.belvodex.istf.exec.core.context.TestOutcome;
import com.belvodex.istf.exec.core.context.TimedTestContextImpl;
import com.belvodex.istf.exec.core.coordinator.MainCoordinator;
import com.belvodex.istf.exec.core.coordinator.thread.TestThreadState;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestCoordinator implements Component {

	private static final Logger log = LoggerFactory.getLogger(TestCoordinator.class);
	
	private final TestCoordinatorExternalSupport externalSupport;
	private final TestContextExternalSupport testContextExternalSupport;
	/**
	 * Holds null before start and after stop, so every state check fails until start sets INITIAL.
	 * The compare-and-set transitions let only one caller begin the suite and only one finish it.
	 */
	private final AtomicReference<TestCoordinatorState> testCoordinatorState = new AtomicReference<TestCoordinator.TestCoordinatorState>();
	/**
	 * The expected total of tests. beforeAllTests sets it and expandTests raises it, while the
	 * started and finished counts below go up by one for each beforeTest and afterTest call.
	 */
	private final AtomicInteger registeredTestsCount = new AtomicInteger();
	private final AtomicInteger startedTestsCount = new AtomicInteger();
	private final AtomicInteger finishedTestsCount = new AtomicInteger();
	
	public TestCoordinator(MainCoordinator mainCoordinator) {
		this.externalSupport = new TestCoordinatorExternalSupport(mainCoordinator);
		this.testContextExternalSupport = new TestContextExternalSupport(mainCoordinator);
	}
	
	@Override
	public void start() {
		log.debug("TestCoordinator.start");
		testCoordinatorState.set(TestCoordinatorState.INITIAL);
	}
	
	@Override
	public void stop() {
		log.debug("TestCoordinator.stop");
		//clear
		registeredTestsCount.set(0);
		startedTestsCount.set(0);
		finishedTestsCount.set(0);
		// Setting null rather than INITIAL means beforeAllTests throws until start is called
		// again.
		testCoordinatorState.set(null);
	}

	public void beforeAllTests(int testsCount) throws TestCoordinatorException {
		long threadId = Utils.getCurrentThreadId();
		log.debug("TestCoordinator.beforeAllTests BEGIN (threadId={}, tests={})", threadId, testsCount);
		
		// Atomically moves the state from INITIAL to STARTED. A second call, or a call without
		// start, throws here.
		validateTestCoordinatorStateForStarting();
		
		if (testsCount < 0) {
			throw new TestCoordinatorException(String.format("The number of PEF TestContexts (%d) cannot be less than 0", testsCount));	
		}
		registeredTestsCount.set(testsCount);
		log.info("Running the PEF TestContexts is started (expected PEF TestContexts: {})", testsCount);
		
		// The first phase is sized by the initial count, and the timephase verification runs
		// before listeners hear that the suite started.
		externalSupport.startFirstPhase(testsCount);
		
		externalSupport.verifyTimephaseException();
		
		externalSupport.fireTestSuiteStarted();
		
		log.debug("TestCoordinator.beforeAllTests END (threadId={}, tests={}, registeredTests={})", threadId, testsCount, registeredTestsCount.get());
	}
	
	public void afterAllTests() throws TestCoordinatorException {
		long threadId = Utils.getCurrentThreadId();
		log.debug("TestCoordinator.afterAllTests BEGIN (threadId={})", threadId);
		
		validateTestCoordinatorStateForFinishing();
		
		int registeredTests = registeredTestsCount.get();
		int startedTests = startedTestsCount.get();
		int finishedTests = finishedTestsCount.get();

		// Example: with 3 registered and then 2 added by expandTests, registered is 5. If 5 tests
		// started but only 4 finished, this first check throws. Both checks run after the state
		// has already become FINISHED.
		if (finishedTests != registeredTests) {
			String errMsg = String.format("The number of finishedTests (%d) is not equal to the number of registeredTests (%d)", 
					finishedTests, registeredTests);
			throw new TestCoordinatorException(errMsg);
		}
		if (finishedTests != startedTests) {
			String errMsg = String.format("The number of finishedTests (%d) is not equal to the number of startedTests (%d)", 
					finishedTests, startedTests);
			throw new TestCoordinatorException(errMsg);
		}
		
		log.info("Running all PEF TestContexts ({}) is finished", finishedTests);
		
		externalSupport.fireTestSuiteFinished();
		
		log.debug("TestCoordinator.afterAllTests END (threadId={})", threadId);
	}
	
	public TimedTestContext beforeTest(String testContextName) 
			throws TestCoordinatorException {
		
		Thread currentThread = Utils.getCurrentThread();
		log.debug("TestCoordinator.beforeTest BEGIN (threadId={}, pefTestContext='{}')", currentThread.getId(), testContextName);
		
		validateTestCoordinatorStateForRunning();
		
		// The count is incremented before the context is built, so the logged position, such as "3
		// of 10", includes this test.
		int testsCount = startedTestsCount.incrementAndGet();
		TimedTestContext testContext = new TimedTestContextImpl(testContextExternalSupport, testContextName);
		log.info("Starting the PEF TestContext: '{}' ({} of {}) (threadId={})", 
				testContextName, testsCount, registeredTestsCount.get(), currentThread.getId());
		// The thread is registered, then the context joins the current phase, listeners are told,
		// and only then is the timephase verified. An exception from that verification therefore
		// comes after the test is registered and announced.
		externalSupport.registerTestThread(currentThread, testContext);
		
		externalSupport.registerTestContextInCurrentPhase(testContext);
		
		externalSupport.fireTestStarted(testContext);
		
		externalSupport.verifyTimephaseException();
		
		log.debug("TestCoordinator.beforeTest END (threadId={}, pefTestContext='{}')", currentThread.getId(), testContextName);
		
		return testContext;
	}
	
	public void afterTest(TimedTestContext testContext, TestOutcome testOutcome, Throwable failure)
			throws TestCoordinatorException {
		
		// Boxed because the thread methods of the external support take a Long id.
		Long threadId = Utils.getCurrentThreadId();
		log.debug("TestCoordinator.afterTest BEGIN (threadId={}, pefTestContext='{}', testOutcome={})", 
				threadId, testContext.getName(), testOutcome);
		
		validateTestCoordinatorStateForRunning();
		
		int testsCount = finishedTestsCount.incrementAndGet();
		log.info("Finishing the PEF TestContext: '{}' ({} of {}), testOutcome={}", 
				testContext.getName(), testsCount, registeredTestsCount.get(), testOutcome);
		
		if (failure != null) {
			log.warn(String.format("Finishing test failure has occurred (threadId=%s, testContext: '%s'). Failure: %s", 
					threadId, testContext.getName(), failure), failure);
		}
		// A false result is only logged here, so finishing the test goes on regardless.
		if (!externalSupport.checkTimephaseException()) {
			log.error("Timephase exception was detected (threadId={}, pefTestContext='{}')", 
					threadId, testContext.getName());
		}

		try {
			externalSupport.removeTestContextInNextPhases(testContext);
			
			// The context is taken out of later phases first, so the next-phase check no longer
			// counts this test.
			externalSupport.checkAndStartNextPhase();
			
			externalSupport.setTestThreadState(threadId, TestThreadState.FINISHED);
			
			externalSupport.fireTestFinished(testContext, testOutcome, failure);
		} 
		finally {
			// The finally block removes the thread from the thread coordinator even if phase
			// handling or a listener throws.
			externalSupport.removeTestThread(threadId);
		}
		
		log.debug("TestCoordinator.afterTest END (threadId={}, pefTestContext='{}', testOutcome={})", 
				threadId, testContext.getName(), testOutcome);
	}

	public void expandTests(String testContextName, int testsCount) throws TestCoordinatorException {
		long threadId = Utils.getCurrentThreadId();
		log.trace("TestCoordinator.expandTests BEGIN (threadId={}, pefTestContext='{}', testsCount={}, registeredTests={})", 
				threadId, testContextName, testsCount, registeredTestsCount.get());
		
		validateTestCoordinatorStateForRunning();

		// getAndAdd returns the old value, and the new one is computed locally, so concurrent
		// expansions cannot change what is logged. Example: with 10 registered and testsCount 4,
		// the log shows 10 -> 14.
		int oldRegisteredTestsCount = registeredTestsCount.getAndAdd(testsCount);
		int newRegisteredTestsCount = oldRegisteredTestsCount + testsCount;
		log.debug("PEF TestContexts are expanded (threadId={}, testsCount={}, registeredTests: {} -> {}, pefTestContext: '{}')", 
				threadId, testsCount, oldRegisteredTestsCount, newRegisteredTestsCount, testContextName);

		externalSupport.expandPhase(testsCount);
		
		log.trace("TestCoordinator.expandTests END (threadId={}, pefTestContext='{}', registeredTests={})", 
				threadId, testContextName, registeredTestsCount.get());
	}

	public int getRegisteredTestsCount() {
		return registeredTestsCount.get();
	}
	
	private void validateTestCoordinatorStateForStarting() {
		if (!testCoordinatorState.compareAndSet(TestCoordinatorState.INITIAL, TestCoordinatorState.STARTED)) {
			throw new TestCoordinatorException(String.format("The TestCoordinator must be in initial state (currentState: %s)", testCoordinatorState.get()));
		}
	}
	
	private void validateTestCoordinatorStateForRunning() {
		TestCoordinatorState coordinatorState = testCoordinatorState.get();
		if (coordinatorState != TestCoordinatorState.STARTED) {
			throw new TestCoordinatorException(String.format("The TestCoordinator must be started (currentState: %s)", coordinatorState));
		}
	}
	/**
	 * FINISHED stays in place until stop and start reset it.
	 */
	private void validateTestCoordinatorStateForFinishing() {
		if (!testCoordinatorState.compareAndSet(TestCoordinatorState.STARTED, TestCoordinatorState.FINISHED)) {
			throw new TestCoordinatorException(String.format("The TestCoordinator must be started (currentState: %s)", testCoordinatorState.get()));
		}
	}
	
	private enum TestCoordinatorState {
		INITIAL, STARTED, FINISHED
	}
}
