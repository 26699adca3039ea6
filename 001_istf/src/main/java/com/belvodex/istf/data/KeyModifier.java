package com.belvodex.istf.data;

/**
 * Modify key in test data
 */
public interface KeyModifier {
    /**
     * Returns the changed form of the given key.
     */
    String modify(String key);
}
