package com.belvodex.istf.exec.commons;

import com.belvodex.istf.exec.commons.property.PropertyLoader;
import com.belvodex.istf.exec.commons.property.ResourcePropertyLoader;
import com.belvodex.istf.exec.commons.util.ClassUtils;
import com.belvodex.istf.exec.commons.util.GenUtils;

import java.util.Properties;

/**
 * Provides access to the internal PEF property store.
 */
public final class PefPropertyProvider {

    private static final String PROPERTY_LOADER_CLASS_PROPERTY          = "pefPropertyProvider.loaderClass";

    private static final String DEFAULT_PROPERTY_LOADER_CLASS_NAME      = ResourcePropertyLoader.class.getName();
    private static final String DEFAULT_MISSING_PROPERTY_VALUE          = "";

    private static final Properties propsStore;

    static {
        // The loader class can be replaced through a system property; otherwise the resource-based
        // loader is used.
        String loaderClassName = GenUtils.getSystemProperty(PROPERTY_LOADER_CLASS_PROPERTY, DEFAULT_PROPERTY_LOADER_CLASS_NAME);
        PropertyLoader loader;
        try {
            loader = ClassUtils.createObject(PropertyLoader.class, loaderClassName);
        } catch (final Exception e) {
            // A failure here surfaces as an initializer error, making the class unusable for the
            // rest of the VM's life.
            throw new RuntimeException("Cannot instantiate property loader class " + loaderClassName, e);
        }
        propsStore = loader.load();
    }

    /**
     * Checks whether the specified property is defined.
     *
     * @param propertyName
     *            the property name
     * @return true if the specified property is defined
     */
    public static boolean isDefined(final String propertyName) {
        return propsStore.containsKey(propertyName);
    }

    /**
     * Gets the defined string value or default empty string if property is not defined.
     *
     * @param propertyName
     *            the property name
     * @return property value
     * @see #isDefined(String)
     */
    public static String getProperty(final String propertyName) {
        // A missing property yields an empty string, so callers cannot tell missing from
        // defined-but-empty without isDefined.
        return propsStore.getProperty(propertyName, DEFAULT_MISSING_PROPERTY_VALUE);
    }

    /**
     * Gets the defined string value or the specified default value if property is not defined.
     *
     * @param propertyName
     *            the property name
     * @param defaultValue
     *            default property value
     * @return property value
     * @see #isDefined(String)
     */
    public static String getProperty(final String propertyName, final String defaultValue) {
        return propsStore.getProperty(propertyName, defaultValue);
    }

    /**
     * Gets a copy of the available PEF properties store. Modification of the returned Properties
     * object does not affect PEF properties store.
     *
     * @return a copy of available properties
     */
    public static Properties getAllProperties() {
        // The store becomes the defaults of the new object, so keys are visible through
        // getProperty and stringPropertyNames but not through get or keySet.
        return new Properties(propsStore);
    }

}
