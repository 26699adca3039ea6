package com.belvodex.istf.exec.commons.timeservice;

import java.time.LocalDateTime;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Time service wrapper, when TimeService implementation extends CachedTimeService interface.
 * Responsible for wrapping real TimeService instances and providing additional  logging.
 */
public class CachedTimeServiceWrapper extends TimeServiceWrapper {

  private static final Logger log = LoggerFactory.getLogger(CachedTimeServiceWrapper.class);

  private final CachedTimeService cachedTimeService;

  /**
   * The wrapper class is created reflectively with constructor types (interface, Properties), so
   * this signature must stay matched to the interface the factory is given.
   */
  public CachedTimeServiceWrapper(CachedTimeService cachedTimeService, Properties timeServiceProperties) {
    super(cachedTimeService, timeServiceProperties);
    // Kept alongside the superclass reference so cache-bypassing calls can be made without a cast.
    this.cachedTimeService = cachedTimeService;
  }
  
  /**
   * Proxy method of CachedTimeService.getTimeWithoutCache().
   * Gets the server time bypassing the cache.
   */
  public LocalDateTime getServerTimeWithoutCache() {
    LocalDateTime dateTime = cachedTimeService.getTimeWithoutCache();
    log.debug("{}.getServerTimeWithoutCache (dateTime: {})", getWrapperName(), dateTime);
    return dateTime;
  }

}
