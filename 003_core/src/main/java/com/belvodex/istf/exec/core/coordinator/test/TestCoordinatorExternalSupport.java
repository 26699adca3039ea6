/*
 * Gives TestCoordinator narrow access to the main coordinator's thread coordinator, phase
 * coordinator and listener, and each method forwards exactly one call. Its only state is the main
 * coordinator reference. The components are fetched from it on every call rather than cached, so
 * each call reaches whatever the main coordinator returns at that moment. The constructor is
 * protected in a final class, which in practice limits creation to this package.
 */
package com.belvodex.istf.exec.core.coordinator.test;

import com.belvodex.istf.exec.commons.ExternalSupport;
import com.belvodex.istf.exec.core.TimedTestContext;
import com.belvodex.istf.exec.core.context.TestOutcome;
import com.belvodex.istf.exec.core.coordinator.MainCoordinator;
import com.belvodex.istf.exec.core.coordinator.thread.TestThreadState;

public final class TestCoordinatorExternalSupport implements ExternalSupport {

	private final MainCoordinator mainCoordinator;
	
	protected TestCoordinatorExternalSupport(MainCoordinator mainCoordinator) {
		this.mainCoordinator = mainCoordinator;
	}
	
	// ---------------------------------------------------------------------------------------------
	// --------------------------- ThreadCoordinator external services ----------------------------
	// ---------------------------------------------------------------------------------------------
	
	public void registerTestThread(Thread thread, TimedTestContext testContext) {
		// beforeTest passes the current thread here. Later removal and state changes identify the
		// thread only by its id.
		mainCoordinator.getThreadCoordinator().registerTestThread(thread, testContext);
	}
	
	public void removeTestThread(Long threadId) {
		mainCoordinator.getThreadCoordinator().removeTestThread(threadId);
	}
	
	public void setTestThreadState(Long threadId, TestThreadState newState) {
		mainCoordinator.getThreadCoordinator().setTestThreadState(threadId, newState);
	}
	
	// ---------------------------------------------------------------------------------------------
	// -------------------------- PhaseCoordinator external services ------------------------------
	
	public void registerTestContextInCurrentPhase(TimedTestContext testContext) {
		mainCoordinator.getPhaseCoordinator().registerTestContextInCurrentPhase(testContext);
	}
	
	public void startFirstPhase(int testsCount) {
		mainCoordinator.getPhaseCoordinator().startFirstPhase(testsCount);
	}

	public void expandPhase(int testsCount) {
		mainCoordinator.getPhaseCoordinator().expandPhase(testsCount);
	}
	
	public void checkAndStartNextPhase() {
		mainCoordinator.getPhaseCoordinator().checkAndStartNextPhase();
	}
	
	public void removeTestContextInNextPhases(TimedTestContext testContext) {
		mainCoordinator.getPhaseCoordinator().removeTestContextInNextPhases(testContext);
	}
	
	/**
	 * Returns a flag and leaves the reaction to the caller. verifyTimephaseException below returns
	 * nothing, so it can only affect beforeAllTests and beforeTest by throwing.
	 */
	public boolean checkTimephaseException() {
		return mainCoordinator.getPhaseCoordinator().checkTimephaseException();
	}
	
	public void verifyTimephaseException() {
		mainCoordinator.getPhaseCoordinator().verifyTimephaseException();
	}
	
	// ---------------------------------------------------------------------------------------------
	// ------------------------------------- Listener services -------------------------------------
	
	public void fireTestSuiteStarted() {
		// Suite-level events pass the main coordinator itself, while per-test events pass the test
		// context.
		mainCoordinator.listener().testSuiteStarted(mainCoordinator);
	}

	public void fireTestSuiteFinished() {
		mainCoordinator.listener().testSuiteFinished(mainCoordinator);
	} 

	public void fireTestStarted(TimedTestContext testContext) {
		mainCoordinator.listener().testStarted(testContext);
	}

	public void fireTestFinished(TimedTestContext testContext, TestOutcome testOutcome, Throwable failure) {
		mainCoordinator.listener().testFinished(testContext, testOutcome, failure);
	}

}
