/*
 * Holds a time service's class name together with the properties it was configured with; both
 * references are stored as given and returned unchanged, with no copying or validation.
 */
package com.belvodex.istf.exec.commons.timeservice;

import java.util.Properties;

public class TimeServiceInfo {
  
  private final String timeServiceClassName;
  private final Properties timeServiceProperties;

  
  public TimeServiceInfo(String timeServiceClassName, Properties timeServiceProperties) {
    this.timeServiceClassName = timeServiceClassName;
    this.timeServiceProperties = timeServiceProperties;
  }

  
  public String getTimeServiceClassName() {
    return timeServiceClassName;
  }

  
  public Properties getTimeServiceProperties() {
    return timeServiceProperties;
  }


}
