package com.belvodex.istf.exec.commons.config;

/**
 * Interface for all properties defined in {@link PefConfig}.
 */
public interface PefConfigProperty {

    String getPropertyName();

    String getDefaultValue();

    /**
     * When true, a missing value fails config creation instead of falling back to the default.
     */
    boolean isMandatory();

}
