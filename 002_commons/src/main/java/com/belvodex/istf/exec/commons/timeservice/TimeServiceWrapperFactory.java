/*
 * Builds a time service wrapper from configuration in three ordered steps: load a properties file,
 * choose and instantiate the time service class, then construct the wrapper around it by
 * reflection. The same Properties object is used for the class lookup and is passed to the wrapper
 * constructor, so settings read here reach the service later. A missing or unreadable file falls
 * back to empty properties, while failures creating the service or the wrapper are logged and
 * rethrown as unchecked exceptions.
 */
package com.belvodex.istf.exec.commons.timeservice;

import com.belvodex.istf.exec.commons.util.ClassUtils;
import com.belvodex.istf.exec.commons.util.FileUtils;
import com.belvodex.istf.exec.commons.util.GenUtils;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TimeService factory. Creates corresponding TimeService instances and its wrappers according to
 * specific TimeService interface.
 */
public class TimeServiceWrapperFactory {

  private static final Logger log = LoggerFactory.getLogger(TimeServiceWrapperFactory.class);

  /**
   * timeServiceInterface has two roles: the type the service object is created as, and the first
   * parameter type of the wrapper constructor requested by reflection, so it must match that
   * constructor, e.g. TimeService for TimeServiceWrapper and CachedTimeService for
   * CachedTimeServiceWrapper.
   */
  public static <W, T> W createTimeServiceWrapper(Class<W> timeServiceWrapperClass, 
      Class<T> timeServiceInterface, String timeServiceClassName, String timeServicePropsFilePath, String timeServiceClassProperty) {
    
    log.debug("TimeServiceWrapperFactory.createTimeServiceWrapper (timeServiceWrapperClass: '{}', timeServiceInterface: '{}', timeServiceClass: '{}', timeServiceFile: '{}', timeServiceClassProperty: '{}')",
        timeServiceWrapperClass.getName(), timeServiceInterface.getName(), timeServiceClassName, timeServicePropsFilePath, timeServiceClassProperty);

    // Properties are loaded before the service is created because they may override
    // timeServiceClassName.
    Properties timeServiceProperties = loadTimeServiceProperties(timeServicePropsFilePath);

    T timeServiceObject = createTimeServiceObject(timeServiceInterface, timeServiceClassName, timeServiceProperties, timeServiceClassProperty);

    return createTimeServiceWrapperObject(timeServiceWrapperClass, timeServiceInterface, timeServiceObject, timeServiceProperties);
  }

  private static Properties loadTimeServiceProperties(String timeServicePropsFilePath) {
    // No path means no configuration: an empty Properties is returned rather than null, so later
    // getProperty calls need no null check.
    if (GenUtils.isBlank(timeServicePropsFilePath)) {
      return new Properties();
    }
    try {
      return performLoadingTimeServiceProperties(timeServicePropsFilePath);
    } catch (Throwable t) {
      log.warn(t.toString());
      return new Properties();
    }
  }

  private static Properties performLoadingTimeServiceProperties(String timeServicePropsFilePath) {
    Properties timeServiceProperties;
    try {
      timeServiceProperties = FileUtils.loadPropertiesFromFileOrResource(timeServicePropsFilePath);
    } catch (Exception e) {
      throw new IllegalStateException(String.format("Failed to load TimeService properties (filePath: '%s'). %s", timeServicePropsFilePath, e), e);
    }
    GenUtils.logPropertiesFromFile(timeServiceProperties.entrySet(), timeServicePropsFilePath);
    return timeServiceProperties;
  }

  private static <T> T createTimeServiceObject(Class<T> timeServiceInterface, String timeServiceClassName, Properties timeServiceProperties, String timeServiceClassProperty) {
    try {
      return performCreatingTimeServiceObject(timeServiceInterface, timeServiceClassName, timeServiceProperties, timeServiceClassProperty);
    } catch (RuntimeException e) {
      log.error(String.format("TimeServiceWrapperFactory. Cannot create TimeService object. %s", e), e);
      throw e;
    } catch (Throwable t) {
      log.error(String.format("TimeServiceWrapperFactory. Cannot create TimeService object. %s", t), t);
      throw new RuntimeException(t.getMessage(), t);
    }
  }

  private static <T> T performCreatingTimeServiceObject(Class<T> timeServiceInterface, String timeServiceClassName, Properties timeServiceProperties, String timeServiceClassProperty) throws Exception {
    // A non-empty value under timeServiceClassProperty wins over the caller's class name; e.g.
    // argument A with file entry B instantiates B.
    String classNameFromProperties = timeServiceProperties.getProperty(timeServiceClassProperty);
    if (!GenUtils.isEmpty(classNameFromProperties)) {
      timeServiceClassName = classNameFromProperties;
      log.debug("TimeServiceWrapperFactory.createTimeService (timeServiceClass '{}' updated by TimeServiceProperties)", timeServiceClassName);
    }
    // Reached only when neither the file nor the caller supplied a class name.
    if (GenUtils.isEmpty(timeServiceClassName)) {
      throw new IllegalStateException(String.format("Failed to instantiate class (%s) by property (%s), className is absent", timeServiceInterface, timeServiceClassProperty));
    }
    return ClassUtils.createObject(timeServiceInterface, timeServiceClassName);
  }
  
  private static <W, T> W createTimeServiceWrapperObject(Class<W> timeServiceWrapperClass, Class<T> timeServiceInterface, T timeServiceObject, Properties timeServiceProperties) {
    try {
      return performCreatingTimeServiceWrapperObject(timeServiceWrapperClass, timeServiceInterface, timeServiceObject, timeServiceProperties);
    } catch (RuntimeException e) {
      log.error(String.format("TimeServiceWrapperFactory. Cannot create TimeServiceWrapper object. %s", e), e);
      throw e;
    } catch (Throwable t) {
      log.error(String.format("TimeServiceWrapperFactory. Cannot create TimeServiceWrapper object. %s", t), t);
      throw new RuntimeException(t.getMessage(), t);
    }
  }

  private static <W, T> W performCreatingTimeServiceWrapperObject(Class<W> timeServiceWrapperClass, Class<T> timeServiceInterface, T timeServiceObject, Properties timeServiceProperties) throws Exception {
    // These types, not the runtime class of the service object, describe the wrapper constructor
    // being requested: (timeServiceInterface, Properties).
    Class<?>[] constructorArgTypes = new Class[] {timeServiceInterface, Properties.class};
    Object[] constructorArgs = new Object[] {timeServiceObject, timeServiceProperties};
    return ClassUtils.createObject(timeServiceWrapperClass, false, constructorArgTypes, constructorArgs);
  }



}
