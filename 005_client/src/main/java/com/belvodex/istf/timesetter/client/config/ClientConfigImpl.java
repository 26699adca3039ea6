/*
 * Holds the client's time-setting options: adjusting by client time, falling back to local time,
 * the cache switch, its lifetime and forced-refresh rule, the log datetime pattern, and the class
 * and method names used to build the time service adapter. initFromProperties fills every field
 * through the shared ConfigSupport instance. For each option it tries the current property name,
 * then a legacy name, then a built-in default. The two adapter factory settings have only one name
 * each. Until initFromProperties runs, the fields keep Java defaults (null, false, 0), so call it
 * before the getters or logProperties.
 */
package com.belvodex.istf.timesetter.client.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientConfigImpl implements ClientConfig {

	private static final Logger log = LoggerFactory.getLogger(ClientConfigImpl.class);
	
	/**
	 * Pads the property name to 60 characters, left-justified, so the logged values line up in one
	 * column.
	 */
	private static final String PROPERTY_LOG_FORMAT = "%-60s : %s";

	private static final String LOG_DATETIME_PATTERN_PROPERTY = "timesetter.client.log.datetime.pattern";
	private static final String ADJUST_BY_CLIENT_TIME_PROPERTY = "timesetter.client.adjust-by-client-time";
	private static final String USE_LOCAL_TIME_PROPERTY = "timesetter.client.use-local-time";
	private static final String CACHE_IS_ENABLED_PROPERTY = "timesetter.client.cache.is-enabled";
	private static final String CACHE_TIMEOUT_PROPERTY = "timesetter.client.cache.timeout";
	private static final String CACHE_HAS_TO_BE_UPDATED_BY_FORCED_TIME_GETTING_PROPERTY = "timesetter.client.cache.has-to-be-updated-by-forced-time-getting";
	
	/**
	 * Legacy names, read only when the matching current name yields null; logProperties never
	 * prints them.
	 */
	private static final String OLD_LOG_DATETIME_PATTERN_PROPERTY = "time.log.date-pattern";
	private static final String OLD_ADJUST_BY_CLIENT_TIME_PROPERTY = "time.server.adjust-by-client-time";
	private static final String OLD_USE_LOCAL_TIME_PROPERTY = "time.uselocal";
	private static final String OLD_CACHE_IS_ENABLED_PROPERTY = "time.usecached";
	private static final String OLD_CACHE_TIMEOUT_PROPERTY = "time.cache.timeout";
	private static final String OLD_CACHE_HAS_TO_BE_UPDATED_BY_FORCED_TIME_GETTING_PROPERTY = "time.cache.need-update-by-force-get-time";
	
	/**
	 * The adapter factory settings have no legacy name and are read with a single lookup each.
	 */
	private static final String SERVICE_ADAPTER_FACTORY_CLASS_PROPERTY = "timesetter.service-adapter.factory-class";
	private static final String SERVICE_ADAPTER_FACTORY_METHOD_PROPERTY = "timesetter.service-adapter.factory-method";
	
	private static final String DEFAULT_LOG_DATETIME_PATTERN = "MM/dd/yyyy HH:mm:ss";
	private static final boolean DEFAULT_ADJUST_BY_CLIENT_TIME = false;
	private static final boolean DEFAULT_USE_LOCAL_TIME = true;
	private static final boolean DEFAULT_CACHE_IS_ENABLED = true;
	/**
	 * Zero means the cached time never expires, as the interface describes for getCacheTimeout.
	 */
	private static final long DEFAULT_CACHE_TIMEOUT = 0l;
	private static final boolean DEFAULT_CACHE_HAS_TO_BE_UPDATED_BY_FORCED_TIME_GETTING = true;
	
	/**
	 * Read as a class name and a method name for creating the adapter; nothing in this class
	 * checks that they exist or can be called.
	 */
	private static final String DEFAULT_SERVICE_ADAPTER_FACTORY_CLASS = "com.belvodex.istf.timesetter.client.service.http.HttpTimeSetterAdapterFactory";
	private static final String DEFAULT_SERVICE_ADAPTER_FACTORY_METHOD = "createTimeServiceAdapter";
		
	private String logDateTimePattern;
	private boolean adjustByClientTime;
	private boolean useLocalTime;
	private boolean cacheIsEnabled;
	private long cacheTimeout;
	private boolean cacheHasToBeUpdatedByForcedTimeGetting;
	
	private String serviceAdapterFactoryClass;
	private String serviceAdapterFactoryMethod;
	
	
	/**
	 * Reads every setting again, overwriting earlier values and any changes made through the
	 * setters. Example: if timesetter.client.cache.timeout is absent and time.cache.timeout is
	 * set, the legacy value is converted to long; if both are absent, cacheTimeout becomes 0.
	 * Getting the ConfigSupport instance first loads the property provider, so a bad provider
	 * setup fails here with an error rather than falling back to defaults.
	 */
	public void initFromProperties() {
		ConfigSupport support = ConfigSupport.getInstance();
		
		logDateTimePattern = support.getMultipleStringValue(LOG_DATETIME_PATTERN_PROPERTY, OLD_LOG_DATETIME_PATTERN_PROPERTY, DEFAULT_LOG_DATETIME_PATTERN);
		adjustByClientTime = support.getMultipleBooleanValue(ADJUST_BY_CLIENT_TIME_PROPERTY, OLD_ADJUST_BY_CLIENT_TIME_PROPERTY, DEFAULT_ADJUST_BY_CLIENT_TIME);
		useLocalTime = support.getMultipleBooleanValue(USE_LOCAL_TIME_PROPERTY, OLD_USE_LOCAL_TIME_PROPERTY, DEFAULT_USE_LOCAL_TIME);
		cacheIsEnabled = support.getMultipleBooleanValue(CACHE_IS_ENABLED_PROPERTY, OLD_CACHE_IS_ENABLED_PROPERTY, DEFAULT_CACHE_IS_ENABLED);
		cacheTimeout = support.getMultipleLongValue(CACHE_TIMEOUT_PROPERTY, OLD_CACHE_TIMEOUT_PROPERTY, DEFAULT_CACHE_TIMEOUT);
		cacheHasToBeUpdatedByForcedTimeGetting = support.getMultipleBooleanValue(CACHE_HAS_TO_BE_UPDATED_BY_FORCED_TIME_GETTING_PROPERTY, 
				OLD_CACHE_HAS_TO_BE_UPDATED_BY_FORCED_TIME_GETTING_PROPERTY, 
				DEFAULT_CACHE_HAS_TO_BE_UPDATED_BY_FORCED_TIME_GETTING);
		
		serviceAdapterFactoryClass = support.getStringValue(SERVICE_ADAPTER_FACTORY_CLASS_PROPERTY, DEFAULT_SERVICE_ADAPTER_FACTORY_CLASS);
		serviceAdapterFactoryMethod = support.getStringValue(SERVICE_ADAPTER_FACTORY_METHOD_PROPERTY, DEFAULT_SERVICE_ADAPTER_FACTORY_METHOD);
	}
	
	/**
	 * Logs the current field values at debug level under the current property names, even when a
	 * value came from a legacy name. Called before initFromProperties, it logs null, false and 0.
	 * Each line is formatted before the logger checks its level.
	 */
	public void logProperties() {
		log.debug(String.format(PROPERTY_LOG_FORMAT, LOG_DATETIME_PATTERN_PROPERTY, logDateTimePattern));
		log.debug(String.format(PROPERTY_LOG_FORMAT, ADJUST_BY_CLIENT_TIME_PROPERTY, adjustByClientTime));
		log.debug(String.format(PROPERTY_LOG_FORMAT, USE_LOCAL_TIME_PROPERTY, useLocalTime));
		log.debug(String.format(PROPERTY_LOG_FORMAT, CACHE_IS_ENABLED_PROPERTY, cacheIsEnabled));
		log.debug(String.format(PROPERTY_LOG_FORMAT, CACHE_TIMEOUT_PROPERTY, cacheTimeout));
		log.debug(String.format(PROPERTY_LOG_FORMAT, CACHE_HAS_TO_BE_UPDATED_BY_FORCED_TIME_GETTING_PROPERTY, cacheHasToBeUpdatedByForcedTimeGetting));
		log.debug(String.format(PROPERTY_LOG_FORMAT, SERVICE_ADAPTER_FACTORY_CLASS_PROPERTY, serviceAdapterFactoryClass));
		log.debug(String.format(PROPERTY_LOG_FORMAT, SERVICE_ADAPTER_FACTORY_METHOD_PROPERTY, serviceAdapterFactoryMethod));
	}

	
	@Override
	public String getLogDateTimePattern() {
		return logDateTimePattern;
	}
	
	/**
	 * The setters store any value, including null, without validation, and the next
	 * initFromProperties call overwrites them.
	 */
	public void setLogDateTimePattern(String logDateTimePattern) {
		this.logDateTimePattern = logDateTimePattern;
	}

	
	@Override
	public boolean isAdjustByClientTime() {
		return adjustByClientTime;
	}
	
	public void setAdjustByClientTime(boolean adjustByClientTime) {
		this.adjustByClientTime = adjustByClientTime;
	}
	
	
	@Override
	public boolean isUseLocalTime() {
		return useLocalTime;
	}
	
	public void setUseLocalTime(boolean useLocalTime) {
		this.useLocalTime = useLocalTime;
	}
	

	@Override
	public boolean isCacheIsEnabled() {
		return cacheIsEnabled;
	}
	
	public void setCacheIsEnabled(boolean cacheEnabled) {
		this.cacheIsEnabled = cacheEnabled;
	}
	
	
	@Override
	public long getCacheTimeout() {
		return cacheTimeout;
	}
	
	/**
	 * No range check is made, so a negative value is stored as given.
	 */
	public void setCacheTimeout(long cacheTimeout) {
		this.cacheTimeout = cacheTimeout;
	}
	
	
	@Override
	public boolean isCacheHasToBeUpdatedByForcedTimeGetting() {
		return cacheHasToBeUpdatedByForcedTimeGetting;
	}
	
	public void setCacheHasToBeUpdatedByForcedTimeGetting(boolean cacheHasToBeUpdatedByForcedTimeGetting) {
		this.cacheHasToBeUpdatedByForcedTimeGetting = cacheHasToBeUpdatedByForcedTimeGetting;
	}
	

	@Override
	public String getTimeServiceAdapterFactoryClass() {
		return serviceAdapterFactoryClass;
	}
	
	public void setTimeServiceAdapterFactoryClass(String serviceAdapterFactoryClass) {
		this.serviceAdapterFactoryClass = serviceAdapterFactoryClass;
	}
	
	
	@Override
	public String getTimeServiceAdapterFactoryMethod() {
		return serviceAdapterFactoryMethod;
	}
	
	public void setTimeServiceAdapterFactoryMethod(String serviceAdapterFactoryMethod) {
		this.serviceAdapterFactoryMethod = serviceAdapterFactoryMethod;
	}
}
