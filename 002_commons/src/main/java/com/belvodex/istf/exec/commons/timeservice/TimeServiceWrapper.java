package com.belvodex.istf.exec.commons.timeservice;

import java.time.LocalDateTime;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic time service wrapper, when TimeService implementation extends TimeService interface.
 * Responsible for wrapping real TimeService instances and providing additional logging.
 */
public class TimeServiceWrapper {

  private static final Logger log = LoggerFactory.getLogger(TimeServiceWrapper.class);

  private final TimeService timeService;
  private final Properties timeServiceProperties;
  private final TimeServiceInfo timeServiceInfo;
  
  private final String wrapperName;

  public TimeServiceWrapper(TimeService timeService, Properties timeServiceProperties) {
    this.wrapperName = getClass().getSimpleName();
    this.timeService = timeService;
    // A null argument becomes empty properties so start() never passes null to the service.
    this.timeServiceProperties = timeServiceProperties != null ? timeServiceProperties : new Properties();
    // This receives the original argument, not the defaulted field, so getTimeServiceProperties()
    // can return null even though start() was given an empty set.
    this.timeServiceInfo = new TimeServiceInfo(timeService.getClass().getName(), timeServiceProperties);
  }


  public void start() {
    try {
      timeService.start(timeServiceProperties);
      log.debug("{} is started ({})", getWrapperName(), getTimeServiceClassName());
    } catch (RuntimeException e) {
      log.error(String.format("TimeService.start. %s", e), e);
      throw e;
    }
  }

  public void stop(boolean isAdjustTime) {
    // The finally block stops the service even when adjustment throws; the adjustment exception
    // still propagates after stop.
    try {
      if (isAdjustTime) {
        adjustServerTime();
      }
    } finally {
      timeService.stop();
      log.debug("{} is stopped ({})", getWrapperName(), getTimeServiceClassName());
    }
  }

  /**
   * Proxy method of TimeService.getTime().
   * Gets the time via method of appropriate TimeService instance.
   */
  public LocalDateTime getServerTime() {
    LocalDateTime dateTime = timeService.getTime();
    log.debug("{}.getServerTime (dateTime: {})", getWrapperName(), dateTime);
    return dateTime;
  }

  /**
   * Proxy method of TimeService.setTime().
   * Sets the new time via appropriate TimeService instance. 
   * @param dateTime  The new date-time value.
   */
  public void setServerTime(LocalDateTime dateTime) {
    log.debug("{}.setServerTime (newDateTime: {})", getWrapperName(), dateTime);
    timeService.setTime(dateTime);
  }

  /**
   * Proxy method of TimeService.adjustTime().
   * Adjusts the server time in specific value via appropriate TimeService instance.
   */
  public void adjustServerTime() {
    timeService.adjustTime();
    log.debug("{}.adjustServerTime", getWrapperName());
  }

  public TimeServiceInfo getTimeServiceInfo() {
    return timeServiceInfo;
  }


  protected String getTimeServiceClassName() {
    return timeService.getClass().getName();
  }

  protected String getWrapperName() {
    return wrapperName;
  }

}
