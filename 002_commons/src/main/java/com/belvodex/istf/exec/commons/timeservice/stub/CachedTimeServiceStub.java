/*
 * Implements the cached time interface on top of the stub: cached and uncached reads both return
 * the same value stored in the base class, so they always agree and differ only in the debug
 * message they log.
 */
package com.belvodex.istf.exec.commons.timeservice.stub;

import com.belvodex.istf.exec.commons.timeservice.CachedTimeService;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stubbed TimeService with cache support.
 * Ignores all cache functionality and returns the current stub time.
 */
public class CachedTimeServiceStub extends TimeServiceStub implements CachedTimeService {
  
  private static final Logger log = LoggerFactory.getLogger(CachedTimeServiceStub.class);

  @Override
  public LocalDateTime getTimeWithoutCache() {
    LocalDateTime currentTime = getCurrentTime();
    log.debug("{}.getTimeWithoutCache: {}", getTimeServiceName(), currentTime);
    return currentTime;
  }

  @Override
  public LocalDateTime getCachedTime() {
    LocalDateTime currentTime = getCurrentTime();
    log.debug("{}.getCachedTime: {}", getTimeServiceName(), currentTime);
    return currentTime;
  }
  
}
