/*
 * Keeps one fixed LocalDateTime that start and adjustTime reset to DateUtils.getCurrentDateTime(),
 * that setTime overwrites and that getTime returns; the value does not advance on its own between
 * those calls.
 */
package com.belvodex.istf.exec.commons.timeservice.stub;

import com.belvodex.istf.exec.commons.timeservice.TimeService;
import com.belvodex.istf.exec.commons.util.DateUtils;

import java.time.LocalDateTime;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stubbed TimeService. Works with real time.
 */
public class TimeServiceStub implements TimeService {
  
  private static final Logger log = LoggerFactory.getLogger(TimeServiceStub.class);
  
  private final String timeServiceName = getClass().getSimpleName();
  /**
   * Empty until start is called, so getTime returns null on a service that was never started;
   * AtomicReference makes a value set on one thread visible to readers on others.
   */
  private final AtomicReference<LocalDateTime> currentTime = new AtomicReference<LocalDateTime>(); 

  @Override
  public void start(Properties properties) {
    currentTime.set(createNewDateTime());
  }

  /**
   * Nothing is released here, and the stored time is kept after stop.
   */
  @Override
  public void stop() {
  }

  @Override
  public LocalDateTime getTime() {
    LocalDateTime dateTime = currentTime.get();
    log.debug("{}.getDateTime (dateTime: {})", getTimeServiceName(), dateTime);
    return dateTime;
  }

  @Override
  public void setTime(LocalDateTime dateTime) {
    currentTime.set(dateTime);
    log.debug("{}.setDateTime (newDateTime: {})", getTimeServiceName(), currentTime.get());
  }

  @Override
  public void adjustTime() {
    currentTime.set(createNewDateTime());
    log.debug("{}.adjustDateTime (newDateTime: {})", getTimeServiceName(), currentTime.get());
  }

  protected LocalDateTime getCurrentTime() {
    return currentTime.get();
  }
  
  private static LocalDateTime createNewDateTime() {
    return DateUtils.getCurrentDateTime();
  }

  
  protected String getTimeServiceName() {
    return timeServiceName;
  }

}
