package com.belvodex.istf.exec.commons.timeservice;

import java.time.LocalDateTime;
import java.util.Properties;

/**
 * Interface are used to define alternative Time service implementation.
 */
public interface TimeService {
  
  /**
   * Starts and initializes time service with properties.
   * @param properties  {@link Properties} instance for initialization.
   */
  void start(Properties properties);
  
  /**
   * Stops and destroys time service. 
   */
  void stop();
  
  /**
   * Gets time from the time service. 
   * @return {@link LocalDateTime} instance.
   */
  LocalDateTime getTime();

  /**
   * Sets new time.
   * @param newDate  {@link LocalDateTime} instance.
   */
  void setTime(LocalDateTime newDate);

  /**
   * Adjusts time to pre-defined value.
   */
  void adjustTime();

}
