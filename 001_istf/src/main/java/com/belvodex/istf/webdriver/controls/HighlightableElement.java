package com.belvodex.istf.webdriver.controls;

/**
 * Marks the controls that a page shows as fields of its own.
 */
public interface HighlightableElement {
}
