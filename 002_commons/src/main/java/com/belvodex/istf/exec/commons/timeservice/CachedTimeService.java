package com.belvodex.istf.exec.commons.timeservice;

import java.time.LocalDateTime;

/**
 * TimeService interface with cache functionality.
 * Caching logic should be implemented in specific TimeService implementation.
 */
public interface CachedTimeService extends TimeService {

  /**
   * Gets time without using cache functionality. 
   * @return {@link LocalDateTime} time
   */
  LocalDateTime getTimeWithoutCache();

  /**
   * Gets time using cache functionality. 
   * @return {@link LocalDateTime} time
   */
  LocalDateTime getCachedTime();

}
