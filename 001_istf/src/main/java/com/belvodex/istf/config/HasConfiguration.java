/*
 * Declares one method that takes a string and returns a HasConfiguration, so calls can be chained.
 */
package com.belvodex.istf.config;

public interface HasConfiguration {
    HasConfiguration applyConfiguration(String s);
}
