package com.belvodex.istf.exec.commons;

/**
 * Marker interface.
 */
public interface ExternalSupport {

}
