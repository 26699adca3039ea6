package com.belvodex.istf.config;

import java.util.Properties;

/**
 * This interface provides convenient extension point for property loading
 */
public interface PropertyLoader extends com.belvodex.istf.exec.commons.property.PropertyLoader {

    /**
     * Loads properties from given source into a Properties object
     *
     * @return Properties object containing loaded properties
     */
    Properties load();
}
