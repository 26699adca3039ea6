/*
 * Resolves a ParallelMode from one of three sources: the scenario mode in TestNgConfig, the
 * timeshift-scenario-mode parameter of an XmlSuite, or TestNG's own parallel setting of a suite or
 * test. Each public method reads a raw string through a private getter that trims it and turns
 * empty into null. getParallelMode then converts it, so a value that is missing or unknown yields
 * null, not an exception.
 */
package com.belvodex.istf.exec.testng.support;

import com.belvodex.istf.exec.commons.util.GenUtils;
import com.belvodex.istf.exec.testng.config.TestNgConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.xml.XmlSuite;
import org.testng.xml.XmlTest;

public final class ParallelModeSupport {
	
	private static final Logger log = LoggerFactory.getLogger(ParallelModeSupport.class);
	
	private static final String XML_SCENARIO_MODE_PARAMETER = "timeshift-scenario-mode";
	
	public static ParallelMode getScenarioParallelModeFromConfig() {
		String modeParameter = getScenarioModeParameterFromConfig();
		return getParallelMode(modeParameter);
	}
	
	public static ParallelMode getScenarioParallelModeFromXmlSuite(XmlSuite xmlSuite) {
		String modeParameter = getScenarioModeParameterFromXmlSuite(xmlSuite);
		return getParallelMode(modeParameter);
	}
	
	public static ParallelMode getNativeParallelMode(XmlSuite xmlSuite) {
		// Failures while reading the parallel setting by reflection are thrown as RuntimeException
		// by TestNgSupport; the null fallback covers only unknown values.
		String modeParameter = getParallelFromXmlSuite(xmlSuite);
		return getParallelMode(modeParameter);
	}
	
	public static ParallelMode getNativeParallelMode(XmlTest xmlTest) {
		String modeParameter = getParallelFromXmlTest(xmlTest);
		return getParallelMode(modeParameter);
	}
	
	private static String getScenarioModeParameterFromConfig() {
		String value = TestNgConfig.getInstance().getTimeshiftScenarioMode();
		value = GenUtils.trim(value);
		return !GenUtils.isEmpty(value) ? value : null;
	}
	
	private static String getScenarioModeParameterFromXmlSuite(XmlSuite xmlSuite) {
		String value = xmlSuite.getParameter(XML_SCENARIO_MODE_PARAMETER);
		value = GenUtils.trim(value);
		return !GenUtils.isEmpty(value) ? value : null;
	}
	
	private static String getParallelFromXmlSuite(XmlSuite xmlSuite) {
		String value = TestNgSupport.getXmlSuiteParallel(xmlSuite);
		value = GenUtils.trim(value);
		return !GenUtils.isEmpty(value) ? value : null;
	}
	
	private static String getParallelFromXmlTest(XmlTest xmlTest) {
		String value = TestNgSupport.getXmlTestParallel(xmlTest);
		value = GenUtils.trim(value);
		return !GenUtils.isEmpty(value) ? value : null;
	}
	
	/**
	 * Callers get null both for "not set" and for "not recognized". ParallelMode.of throws
	 * IllegalArgumentException for an unknown value, which the catch below turns into null.
	 */
	private static ParallelMode getParallelMode(String modeParameter) {
		if (modeParameter == null) {
			return null;
		}
		
		try {
			return ParallelMode.of(modeParameter);
		} catch (Exception e) {
			//an unknown mode value is logged and treated as absent
			log.error(e.getMessage(), e);
			return null;
		}
	}
}
