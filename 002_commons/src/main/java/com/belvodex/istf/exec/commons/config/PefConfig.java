package com.belvodex.istf.exec.commons.config;

/**
 * Marker interface for all PEF configs.
 */
public interface PefConfig {

}
