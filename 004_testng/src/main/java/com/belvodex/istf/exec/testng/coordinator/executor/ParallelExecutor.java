/*
 * Defines the callbacks through which TestNG suite, test-context, test and configuration events
 * reach an executor. Each callback receives the calling thread's ThreadContext and the matching
 * model node. BaseParallelExecutor gives the defaults. NoneParallelExecutor keeps one PEF context
 * across sequential suites, and MethodParallelExecutor opens one per @Test invocation.
 */
package com.belvodex.istf.exec.testng.coordinator.executor;

import com.belvodex.istf.exec.testng.coordinator.ThreadContext;
import com.belvodex.istf.exec.testng.model.TestNgSuite;
import com.belvodex.istf.exec.testng.model.TestNgTestContext;

import org.testng.ISuite;
import org.testng.ITestContext;
import org.testng.ITestResult;

public interface ParallelExecutor {

    void onSuiteStart(ThreadContext threadContext, ISuite suite, TestNgSuite testNgSuite);

    void onSuiteFinish(ThreadContext threadContext, ISuite suite, TestNgSuite testNgSuite);

    void onTestContextStart(ThreadContext threadContext, ITestContext context, TestNgTestContext testNgTest);

    void onTestContextFinish(ThreadContext threadContext, ITestContext context, TestNgTestContext testNgTest);

    void onTestStart(ThreadContext threadContext, ITestResult result, TestNgTestContext testNgTest);

    void onTestFinish(ThreadContext threadContext, ITestResult result, TestNgTestContext testNgTest);

    void onConfigurationFinish(ThreadContext threadContext, ITestResult testResult, TestNgTestContext testNgTest);

}
