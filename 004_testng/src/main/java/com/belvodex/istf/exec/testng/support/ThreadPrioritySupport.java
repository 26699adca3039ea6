/*
 * Looks up a thread priority from the pef-thread-priority parameter of an XmlSuite or XmlTest, or
 * from a PefTest annotation on a test method or its declaring class. Each getter returns null when
 * nothing is set, so callers can fall back from one source to another.
 * getThreadPriorityFromPefTest prefers the method's annotation over the class's.
 */
package com.belvodex.istf.exec.testng.support;

import com.belvodex.istf.exec.commons.util.ClassUtils;
import com.belvodex.istf.exec.commons.util.GenUtils;
import com.belvodex.istf.exec.testng.annotation.PefTest;

import java.lang.reflect.Method;

import org.testng.ITestResult;
import org.testng.xml.XmlSuite;
import org.testng.xml.XmlTest;

public final class ThreadPrioritySupport {

	private static final String XML_THREAD_PRIORITY_PARAMETER = "pef-thread-priority";	

	public static Integer getThreadPriorityFromXmlSuite(XmlSuite xmlSuite) {
		String value = xmlSuite.getParameter(XML_THREAD_PRIORITY_PARAMETER);
		// Blank gives null. Otherwise the value is parsed untrimmed, so " 5" or "high" throws
		// NumberFormatException.
		return GenUtils.isBlank(value) ? null : Integer.valueOf(value);
	}

	public static Integer getThreadPriorityFromXmlTest(XmlTest xmlTest) {
		String value = xmlTest.getParameter(XML_THREAD_PRIORITY_PARAMETER);
		return GenUtils.isBlank(value) ? null : Integer.valueOf(value);
	}

	public static Integer getThreadPriorityFromPefTest(ITestResult testResult) {
		// A method-level annotation, even one left at its default threadPriority, stops the
		// fallback to the class.
		Integer priority = getThreadPriorityFromPefTestMethod(testResult);
		
		if (priority != null) {
			return priority;
		}
		
		return getThreadPriorityFromPefTestClass(testResult);
	}

	public static Integer getThreadPriorityFromPefTestMethod(ITestResult testResult) {
		Method testMethod = testResult.getMethod().getConstructorOrMethod().getMethod();
		PefTest annotation = ClassUtils.findAnnotationInAnnotatedElement(testMethod, PefTest.class, null);
		return annotation == null ? null : Integer.valueOf(annotation.threadPriority());
	}

	public static Integer getThreadPriorityFromPefTestClass(ITestResult testResult) {
		// Uses the class that declares the method, which is not necessarily the subclass the test
		// ran on.
		Class<?> testClass = testResult.getMethod().getConstructorOrMethod().getDeclaringClass();
		PefTest annotation = ClassUtils.findAnnotationInAnnotatedElement(testClass, PefTest.class, null);
		return annotation == null ? null : Integer.valueOf(annotation.threadPriority());
	}
}
