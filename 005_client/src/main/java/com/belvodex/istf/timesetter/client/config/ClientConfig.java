package com.belvodex.istf.timesetter.client.config;

/**
 * Read-only view of the client settings; the implementation fills its values once from properties,
 * and setters exist only on the implementation.
 */
public interface ClientConfig {

	/**
	 * <p>Returns pattern for formatting log datetime values
	 * 
	 * @see SimpleDateFormat
	 */
	String getLogDateTimePattern();
	
	/**
	 * <p>Returns {@code TRUE} if time must be adjusted using difference between client and service times, {@code FALSE} otherwise
	 */
	boolean isAdjustByClientTime();
	
	/**
	 * <p>Returns {@code TRUE} if local time must be used if no exception occurs during use of the remote one, {@code FALSE} otherwise
	 */
	boolean isUseLocalTime();

	
	/**
	 * <p>Returns  {@code TRUE} if network time must be cached after first request and should be retrieved from the cache 
	 * for future requests, {@code FALSE} otherwise
	 */
	boolean isCacheIsEnabled();
	
	/**
	 * <p>Returns reasonable lifetime in milliseconds for the time cached if it is enabled, {@code 0} if it is forever one
	 */
	long getCacheTimeout();
	
	/**
	 * <p>Returns {@code TRUE} if the requests with 'dirty'-parameter must drop the cached time and network one 
	 * must be restored, {@code FALSE} otherwise
	 */
	boolean isCacheHasToBeUpdatedByForcedTimeGetting();

	/**
	 * <p>Returns name of a class configured for creating time service adapter object
	 */
	String getTimeServiceAdapterFactoryClass();

	/**
	 * <p>Returns name of a method configured for creating time service adapter object
	 */
	String getTimeServiceAdapterFactoryMethod();
}
