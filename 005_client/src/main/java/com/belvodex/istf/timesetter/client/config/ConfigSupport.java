/*
 * Reads configuration values through a property provider chosen at startup by two system
 * properties, each with a default. Together they name a class and a method on it that takes two
 * String arguments. One instance is built eagerly when the class loads and is shared through
 * getInstance. Every typed getter fetches the raw string through getStringValue with a null
 * default, then passes it to a Utils converter along with the caller's typed default. The Multiple
 * variants try a second property name when the first yields null.
 */
package com.belvodex.istf.timesetter.client.config;

import com.belvodex.istf.timesetter.client.Utils;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConfigSupport {
	
	private static final Logger log = LoggerFactory.getLogger(ConfigSupport.class);
	private static final String PROPERTY_LOG_FORMAT = "%-60s : %s";
	
	private static final String PROPERTY_PROVIDER_CLASS_PROPERTY = "timesetter.client.property-provider.class";
	private static final String PROPERTY_PROVIDER_METHOD_PROPERTY = "timesetter.client.property-provider.method";
	
	private static final String DEFAULT_PROPERTY_PROVIDER_CLASS = "com.belvodex.istf.exec.commons.PefPropertyProvider";
	private static final String DEFAULT_PROPERTY_PROVIDER_METHOD = "getProperty";
	
	/**
	 * The provider method is looked up by this exact parameter list: property name, then default
	 * value.
	 */
	private static final Class<?>[] PROPERTY_PROVIDER_METHOD_ARG_TYPES = 
			new Class<?>[] { String.class, String.class }; 
	
	/**
	 * Built during class initialization; if the constructor throws, the JVM wraps the error in
	 * ExceptionInInitializerError and later uses of the class fail as well.
	 */
	private static final ConfigSupport instance = new ConfigSupport();
	
	private final Class<?> propertyProviderClass;
	private final Method propertyProviderMethod;
	

	private ConfigSupport() {
		String className = Utils.getSystemProperty(PROPERTY_PROVIDER_CLASS_PROPERTY, DEFAULT_PROPERTY_PROVIDER_CLASS);
		String methodName = Utils.getSystemProperty(PROPERTY_PROVIDER_METHOD_PROPERTY, DEFAULT_PROPERTY_PROVIDER_METHOD);
		
		// Catching Throwable turns any lookup failure, linkage errors included, into one
		// RuntimeException that names both system properties and the values that were tried.
		try {
			propertyProviderClass = Utils.getClassByName(className);
			propertyProviderMethod = Utils.getMethod(propertyProviderClass, methodName, PROPERTY_PROVIDER_METHOD_ARG_TYPES);
		} catch (Throwable t) {
			throw new RuntimeException(String.format("Cannot initialize PropertyProvider class ('%s'='%s', '%s'='%s')",
					PROPERTY_PROVIDER_CLASS_PROPERTY, className, PROPERTY_PROVIDER_METHOD_PROPERTY, methodName), t);
		}
	}
 
	public static ConfigSupport getInstance() {
		return instance;
	}

	
	public void logProperties() {
		log.debug(String.format(PROPERTY_LOG_FORMAT, PROPERTY_PROVIDER_CLASS_PROPERTY, propertyProviderClass.getName()));
		log.debug(String.format(PROPERTY_LOG_FORMAT, PROPERTY_PROVIDER_METHOD_PROPERTY, propertyProviderMethod.getName()));
	}
	
	
	/**
	 * The provider must return a String or null; any other type makes this throw.
	 */
	public String getStringValue(String propertyName, String defaultValue) {
		// Any exception from the invocation is rethrown with the property name and default value
		// in the message, so a provider failure is never swallowed.
		try {
			return Utils.invokeStaticMethod(propertyProviderMethod, propertyName, defaultValue);
		} catch (Exception e) {
			throw new RuntimeException(String.format(
					"Cannot invoke PropertyProvider method (propertyName='%s', defaultValue='%s')", propertyName, defaultValue), e);
		}
	}
	
	public String getMultipleStringValue(String propertyName1, String propertyName2, String defaultValue) {
		// Passing null as the default lets a null result mean the first name is unset; only then
		// is the second name consulted, with the caller's real default.
		String value = getStringValue(propertyName1, null);
		if (value != null) {
			return value;
		} else {
			return getStringValue(propertyName2, defaultValue);
		}
	}
	
	
	public boolean getBooleanValue(String propertyName, boolean defaultValue) {
		// The raw string is fetched with a null default so the typed default is applied by the
		// converter instead.
		String value = getStringValue(propertyName, null);
		return Utils.convertStringToBoolean(value, defaultValue);
	}
	
	public boolean getMultipleBooleanValue(String propertyName1, String propertyName2, boolean defaultValue) {
		// Both names are tried before defaultValue is applied through the conversion, so a legacy
		// value still wins over the default.
		String value = getMultipleStringValue(propertyName1, propertyName2, null);
		return Utils.convertStringToBoolean(value, defaultValue);
	}
	
	
	public long getLongValue(String propertyName, long defaultValue) {
		String value = getStringValue(propertyName, null);
		return Utils.convertStringToLong(value, defaultValue);
	}
	
	public long getMultipleLongValue(String propertyName1, String propertyName2, long defaultValue) {
		String value = getMultipleStringValue(propertyName1, propertyName2, null);
		return Utils.convertStringToLong(value, defaultValue);
	}
	

	public int getIntValue(String propertyName, int defaultValue) {
		String value = getStringValue(propertyName, null);
		return Utils.convertStringToInt(value, defaultValue);
	}
	
	public int getMultipleIntValue(String propertyName1, String propertyName2, int defaultValue) {
		String value = getMultipleStringValue(propertyName1, propertyName2, null);
		return Utils.convertStringToInt(value, defaultValue);
	}


	/**
	 * Exposes the provider class resolved in the constructor; it stays fixed for the life of the
	 * instance.
	 */
	public Class<?> getPropertyProviderClass() {
		return propertyProviderClass;
	}


	public Method getPropertyProviderMethod() {
		return propertyProviderMethod;
	}
	
	
	
}
