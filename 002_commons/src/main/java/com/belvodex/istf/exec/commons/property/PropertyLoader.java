package com.belvodex.istf.exec.commons.property;

import java.util.Properties;

/**
 * Gathers properties from storage
 */
@FunctionalInterface
public interface PropertyLoader {

    /**
     * Returns the collected properties; with several sources, later ones override earlier ones.
     */
    Properties load();
}
