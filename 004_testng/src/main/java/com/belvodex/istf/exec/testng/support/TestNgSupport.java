/*
 * Reaches TestNG internals through reflection and derives counts and string keys from TestNG's
 * runtime objects. The TestNG version is read once at class load from Version.VERSION. Two flags
 * computed from that version decide how getInvocationCount treats tests fed by a data provider.
 * The remaining helpers fetch the running TestNG instance and its suites through named fields,
 * read parallel settings reflectively, count test and after-test methods, build keys for methods,
 * results and xml tests, and log the suite tree.
 */
package com.belvodex.istf.exec.testng.support;

import com.belvodex.istf.exec.commons.util.ClassUtils;
import com.belvodex.istf.exec.commons.util.GenUtils;
import com.belvodex.istf.exec.commons.util.ObjectUtils;
import com.belvodex.istf.exec.testng.Utils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiPredicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.ITestClass;
import org.testng.ITestContext;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;
import org.testng.TestNG;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;
import org.testng.internal.Version;
import org.testng.xml.XmlSuite;
import org.testng.xml.XmlTest;

public final class TestNgSupport {
	
	private static final Logger log = LoggerFactory.getLogger(TestNgSupport.class);
	
	private static final String VERSION_FIELD_NAME = "VERSION";
	
	private static final String TESTNG_INSTANCE_FIELD_NAME = "m_instance";
	private static final String XML_SUITES_FIELD_NAME = "m_suites";

	private static final String XML_SUITE_GET_PARALLEL_METHOD_NAME = "getParallel";
	private static final String XML_TEST_GET_PARALLEL_METHOD_NAME = "getParallel";

	private static final String UNSUPPORTED_TESTNG_VERSION_FROM = "6.9.12";
	private static final String UNSUPPORTED_TESTNG_VERSION_TO = "6.10";
	private static final String DATA_PROVIDER_MODE_2_TESTNG_VERSION = "6.11";

	/**
	 * Static fields initialise in textual order, so TESTNG_VERSION must stay above the two flags
	 * that read it, or they would compare against null.
	 */
	private static final String TESTNG_VERSION = initTestNgVersion();
	private static final boolean IS_UNSUPPORTED_DATA_PROVIDER = initIsUnsupportedDataProvider();
	private static final boolean IS_DATA_PROVIDER_MODE_2 = initIsDataProviderMode2();

	/**
	 * Any failure here is rethrown unchecked during static initialisation, so the class itself
	 * fails to initialise and none of its methods become usable.
	 */
	private static String initTestNgVersion() {
		try {
			return ClassUtils.getStaticFieldValue(Version.class, VERSION_FIELD_NAME, false);
		} catch (Throwable t) {
			log.error(t.getMessage(), t);
			throw new RuntimeException(t);
		}
	}
	
	/**
	 * True when the running version lies in the inclusive range 6.9.12 to 6.10. For example,
	 * 6.9.13 gives true and 6.11 gives false.
	 */
	private static boolean initIsUnsupportedDataProvider() {
		return Utils.compareVersions(TESTNG_VERSION, UNSUPPORTED_TESTNG_VERSION_FROM) >= 0 && Utils.compareVersions(TESTNG_VERSION, UNSUPPORTED_TESTNG_VERSION_TO) <= 0;
	}
	
	/**
	 * True from 6.11 upward. It adds one invocation per count in
	 * getInvocationCountFromDataProvider and enables the check that rejects 'indices'.
	 */
	private static boolean initIsDataProviderMode2() {
		return Utils.compareVersions(TESTNG_VERSION, DATA_PROVIDER_MODE_2_TESTNG_VERSION) >= 0;
	}

	public static String getTestNgVersion() {
		return TESTNG_VERSION;
	}
	
	/**
	 * Reads the static m_instance field of TestNG; reflection exceptions propagate to the caller
	 * unchanged.
	 */
	public static TestNG getTestNgInstance() throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
		return ClassUtils.getStaticFieldValue(TestNG.class, TESTNG_INSTANCE_FIELD_NAME, true);
	}

	/**
	 * Reads the m_suites field of the given TestNG instance.
	 */
	public static List<XmlSuite> getXmlSuites(TestNG testNg) throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
		return ClassUtils.getObjectFieldValue(TestNG.class, XML_SUITES_FIELD_NAME, true, testNg);
	}

	public static String getXmlSuiteParallel(XmlSuite xmlSuite) {
		try {
			//invoked reflectively since the return type of getParallel differs between TestNG versions
			Object res = ClassUtils.invokeObjectMethod(XmlSuite.class, XML_SUITE_GET_PARALLEL_METHOD_NAME, false, xmlSuite, null, null);
			// A null result stays null; any other result becomes its toString() value.
			return res == null ? null : res.toString();
		} catch (Throwable t) {
			log.error(t.getMessage(), t);
			// Reflection failures are logged and rethrown unchecked, so callers see an exception
			// rather than a null setting.
			throw new RuntimeException(t);
		}
	}
	
	public static String getXmlTestParallel(XmlTest xmlTest) {
		try {
			Object res = ClassUtils.invokeObjectMethod(XmlTest.class, XML_TEST_GET_PARALLEL_METHOD_NAME, false, xmlTest, null, null);
			return res == null ? null : res.toString();
		} catch (Throwable t) {
			log.error(t.getMessage(), t);
			throw new RuntimeException(t);
		}
	}
	
	/**
	 * Counts only entries whose isTest() is true; an empty context yields 0.
	 */
	public static int countTestContextTestMethods(ITestContext context) {
		int count = 0;
		
		for (ITestNGMethod testNgMethod : context.getAllTestMethods()) {
			if (testNgMethod.isTest()) {
				count ++;
			}
		}
		
		return count;
	}
	
	/**
	 * Counts only the class's after-test methods that canRunFromClass reports as runnable from
	 * this class.
	 */
	public static int countTestAfterMethods(ITestClass testClass) {
		int count = 0;
		
		for (ITestNGMethod testNgMethod : testClass.getAfterTestMethods()) {
			if (testNgMethod.canRunFromClass(testClass)) {
				count ++;
			}
		}
		
		return count;
	}
	
	public static boolean isAfterMethodConfiguration(ITestResult testResult) {
		return testResult.getMethod().isAfterMethodConfiguration();
	}

	public static int getInvocationCount(ITestNGMethod testNgMethod) {
		Method testMethod = testNgMethod.getConstructorOrMethod().getMethod();
		
		Test testAnnotation = ClassUtils.findAnnotationInAnnotatedElement(testMethod, Test.class, null);
		
		if (testAnnotation == null) {
			return 1;
		}

		int testAnnotationInvocationCount = testAnnotation.invocationCount();
		String dataProviderName = testAnnotation.dataProvider();
		
		if (!GenUtils.isEmpty(dataProviderName)) {
			return getInvocationCountFromDataProvider(testNgMethod, testMethod, testAnnotation, testAnnotationInvocationCount, dataProviderName);
		}
		else {
			return testAnnotationInvocationCount;	
		}
	}
	
	private static int getInvocationCountFromDataProvider(ITestNGMethod testNgMethod, Method testMethod, Test testAnnotation, int testAnnotationInvocationCount, String dataProviderName) {
		if (IS_UNSUPPORTED_DATA_PROVIDER) {
			String errMsg = String.format("TestNG (%s - %s) versions are not supported for DataProvider (currentTestNgVersion='%s', testMethod='%s_%s')", UNSUPPORTED_TESTNG_VERSION_FROM, UNSUPPORTED_TESTNG_VERSION_TO, TESTNG_VERSION, testNgMethod.getTestClass().getName(), testNgMethod.getMethodName());
			throw new IllegalStateException(errMsg);
		} else {
			// Matches provider methods by the name given in @DataProvider; an unnamed provider is named after its method.
			BiPredicate<Method, DataProvider> annotationFilter = (method, annotation) -> ObjectUtils.equal(annotation.name().isEmpty() ? method.getName() : annotation.name(), dataProviderName);
			Method dataProviderMethod;
			
			//first look in the dataProviderClass of the @Test annotation
			dataProviderMethod = ClassUtils.findAnnotationMethodInClassHierarchy(testAnnotation.dataProviderClass(), DataProvider.class, false, annotationFilter);
			
			//then in the class hierarchy of the test method
			if (dataProviderMethod == null) {
				dataProviderMethod = ClassUtils.findAnnotationMethodInClassHierarchy(testMethod.getDeclaringClass(), DataProvider.class, false, annotationFilter);
			}

			// Reached only when neither the dataProviderClass hierarchy nor the test method's
			// declaring class hierarchy holds a matching provider.
			if (dataProviderMethod == null) {
				String errMsg = String.format("DataProvider is not found (threadId=%d, dataProviderName='%s', testMethod='%s_%s')", Utils.getCurrentThreadId(), dataProviderName, testNgMethod.getTestClass().getName(), testNgMethod.getMethodName());
				throw new IllegalStateException(errMsg);
			} else {
				DataProvider dataProviderAnnotation = ClassUtils.findAnnotationInAnnotatedElement(dataProviderMethod, DataProvider.class, null);
				
				// The indices check applies only from 6.11 on; earlier versions skip it.
				if (IS_DATA_PROVIDER_MODE_2 && dataProviderAnnotation.indices() != null && dataProviderAnnotation.indices().length > 0) {
					String errMsg = String.format("The parameter 'indices' for the DataProvider is not supported (threadId=%d, dataProviderName='%s', testMethod='%s_%s', dataProviderMethod='%s_%s', indices(%d): %s)", Utils.getCurrentThreadId(), dataProviderName, testNgMethod.getTestClass().getName(), testNgMethod.getMethodName(), dataProviderMethod.getDeclaringClass().getName(), dataProviderMethod.getName(), dataProviderAnnotation.indices().length, Arrays.toString(dataProviderAnnotation.indices()));
					throw new IllegalStateException(errMsg);
				} else {
					int testAnnotationThreadPoolSize = testAnnotation.threadPoolSize();
					int paramInvocationCount = testNgMethod.getParameterInvocationCount();
					int addedInvocationCount = IS_DATA_PROVIDER_MODE_2 ? 1 : 0;
					// Example: invocationCount 2 with parameterInvocationCount 3 gives 2*(3+1)=8
					// from 6.11 on, and 2*3=6 before.
					int resultInvocationCount = testAnnotationInvocationCount * (paramInvocationCount + addedInvocationCount);
					
					//a parallel data provider must not have more method calls than the thread pool size of the @Test annotation
					if (dataProviderAnnotation.parallel() && resultInvocationCount > testAnnotationThreadPoolSize) {
						// Example: with a parallel provider, a count of 8 and a threadPoolSize of
						// 4, 8 > 4, so this throws; a non-parallel provider never does.
						String errMsg = String.format("The size of testAnnotation_threadPool is less than the number of method calls (threadId=%d, dataProviderName='%s', testMethod='%s_%s', dataProviderMethod='%s_%s', testAnnotation_threadPoolSize=%d, result_invocationCount=%d (testAnnotation_invocationCount=%d, method_parameterInvocationCount=%d, addedInvocationCount=%d))", Utils.getCurrentThreadId(), dataProviderName, testNgMethod.getTestClass().getName(), testNgMethod.getMethodName(), dataProviderMethod.getDeclaringClass().getName(), dataProviderMethod.getName(), testAnnotationThreadPoolSize, resultInvocationCount, testAnnotationInvocationCount, paramInvocationCount, addedInvocationCount);
						throw new IllegalStateException(errMsg);
					}
					
					log.debug("DataProvider is used (threadId={}, dataProviderName='{}', testMethod='{}_{}', dataProviderMethod='{}_{}', testAnnotation_threadPoolSize={}, result_invocationCount={} (testAnnotation_invocationCount={}, method_parameterInvocationCount={}, addedInvocationCount={}))", Utils.getCurrentThreadId(), dataProviderName, testNgMethod.getTestClass().getName(), testNgMethod.getMethodName(), dataProviderMethod.getDeclaringClass().getName(), dataProviderMethod.getName(), testAnnotationThreadPoolSize, resultInvocationCount, testAnnotationInvocationCount, paramInvocationCount, addedInvocationCount);
					return resultInvocationCount;
				}
			}
		}
	}

	/**
	 * The key joins suite name, xml test name, class name and Method.toString(), e.g.
	 * "(S)_(T)_com.x.C_public void com.x.C.m()". Overloads therefore get distinct keys.
	 */
	public static String createMethodKey(ITestNGMethod method) {
		String suiteName = method.getTestClass().getXmlTest().getSuite().getName();
		String testName = method.getTestClass().getXmlTest().getName();
		return String.format("(%s)_(%s)_%s_%s", suiteName, testName, method.getTestClass().getName(), method.getConstructorOrMethod().getMethod());
	}

	/**
	 * uniqueTestNumber separates repeated runs of one method, and parameters are appended only
	 * when present. Example: "(S)_(T)_com.x.C_m_7_[a, 1]", or "(S)_(T)_com.x.C_m_7" without
	 * parameters.
	 */
	public static String createTestKey(ITestResult testResult, long uniqueTestNumber) {
		String suiteName = testResult.getTestContext().getSuite().getName();
		String testName = testResult.getTestContext().getName();
		Object[] parameters = testResult.getParameters();
		return String.format("(%s)_(%s)_%s_%s_%s%s", suiteName, testName, testResult.getTestClass().getName(), testResult.getName(), uniqueTestNumber, (!GenUtils.isEmpty(parameters) ? "_" + Arrays.toString(parameters) : ""));
	}

	/**
	 * Gives the "(suite)_(test)" form that also starts the result keys built from the same
	 * context.
	 */
	public static String createXmlTestKey(ITestContext context) {
		return String.format("(%s)_(%s)", context.getSuite().getName(), context.getName());
	}
	
	/**
	 * Follows getParentSuite links up to the suite that has no parent; null input returns null,
	 * and a suite without a parent returns itself.
	 */
	public static XmlSuite getRootXmlSuite(XmlSuite xmlSuite) {
		if (xmlSuite == null) {
			return null;
		} else {
			XmlSuite rootXmlSuite = xmlSuite;
			while (rootXmlSuite.getParentSuite() != null) {
				rootXmlSuite = rootXmlSuite.getParentSuite();
			}
			return rootXmlSuite;
		}
	}
	
	/**
	 * Each listed suite is numbered from 01 and marked ROOT when it has no parent, then its tests
	 * and child suites are logged recursively from depth 1. The format arguments are evaluated
	 * even when debug logging is off, so the reflective parallel lookup runs, and can throw, on
	 * every call.
	 */
	public static void logXmlSuites(List<XmlSuite> xmlSuites) {
		log.debug("XmlSuites({}):", xmlSuites.size());
		int suitesCount = 0;
		for (XmlSuite xmlSuite : xmlSuites) {
			suitesCount ++;
			String rootStr = xmlSuite.getParentSuite() == null ? " ROOT" : "";
			log.debug(String.format("%02d.%s suite='%s', parallel='%s', xmlTests=%d, subSuites=%d, threadCount=%d, xmlSuiteFile='%s'", suitesCount, rootStr, xmlSuite.getName(), getXmlSuiteParallel(xmlSuite), xmlSuite.getTests().size(), xmlSuite.getChildSuites().size(), xmlSuite.getThreadCount(), xmlSuite.getFileName()));

			logXmlSuite(xmlSuite, 1);
		}
	}

	/**
	 * Depth 1 gives the prefix " - " and depth 2 gives " - - "; depth 0 gives no prefix. Each
	 * nested child suite is logged one level deeper.
	 */
	private static void logXmlSuite(XmlSuite xmlSuite, int depth) {
		StringBuilder indent = new StringBuilder();
		for (int i=0; i<depth; i++) {
			indent.append(" -");
		}
		if (depth > 0) {
			indent.append(" ");
		}
		
		int testsCount = 0;
		for (XmlTest xmlTest : xmlSuite.getTests()) {
			testsCount ++;
			log.debug(String.format("%s%02d. test='%s', parallel='%s', packages=%d, classes=%d", indent, testsCount, xmlTest.getName(), getXmlTestParallel(xmlTest), xmlTest.getPackages().size(), xmlTest.getClasses().size()));
		}
		
		int suitesCount = 0;
		for (XmlSuite subSuite : xmlSuite.getChildSuites()) {
			suitesCount ++;
			log.debug(String.format("%s%02d. suite='%s', parallel='%s', xmlTests=%d, subSuites=%d, threadCount=%d, xmlSuiteFile='%s'", indent, suitesCount, subSuite.getName(), getXmlSuiteParallel(subSuite), subSuite.getTests().size(), subSuite.getChildSuites().size(), subSuite.getThreadCount(), subSuite.getFileName()));
			
			logXmlSuite(subSuite, depth + 1);
		}
	}
}
