package com.belvodex.istf.config;

import com.belvodex.istf.exceptions.IstfException;
import com.belvodex.istf.exec.commons.PefPropertyProvider;

import org.apache.commons.lang3.StringUtils;

/**
 * Typed access to the project's property store, which {@link PefPropertyProvider} loads from the
 * classpath files config/config.properties, project.properties, local.properties and the system
 * properties.
 */
public final class PropertyProvider {

    private PropertyProvider() {
    }

    /**
     * @return the value, or "" when the property is not defined
     */
    public static String getProperty(String name) {
        return PefPropertyProvider.getProperty(name);
    }

    public static String getProperty(String name, String defaultValue) {
        return PefPropertyProvider.getProperty(name, defaultValue);
    }

    public static boolean getProperty(String name, boolean defaultValue) {
        String value = getProperty(name);
        return StringUtils.isBlank(value) ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public static int getProperty(String name, int defaultValue) {
        String value = getProperty(name);
        return StringUtils.isBlank(value) ? defaultValue : Integer.parseInt(value.trim());
    }

    public static long getProperty(String name, long defaultValue) {
        String value = getProperty(name);
        return StringUtils.isBlank(value) ? defaultValue : Long.parseLong(value.trim());
    }

    public static String getPropertyOrThrow(String name) {
        if (!PefPropertyProvider.isDefined(name)) {
            throw new IstfException("Property is not defined: " + name);
        }
        return getProperty(name);
    }
}
