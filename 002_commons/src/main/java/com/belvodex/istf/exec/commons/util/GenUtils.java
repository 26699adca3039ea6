/*
 * Thin static wrappers over System time, system properties and environment variables, plus
 * null-tolerant string and collection checks. The three logging methods all feed logProperties. It
 * copies the entries into a TreeMap keyed by their String form, so output is sorted by key text,
 * and writes them at debug level between BEGIN and END marker lines.
 */
package com.belvodex.istf.exec.commons.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GenUtils {

    private static final Logger log = LoggerFactory.getLogger(GenUtils.class);

    public static long getSystemCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static long getSystemNanoTime() {
        return System.nanoTime();
    }

    public static String getSystemProperty(String propertyName) {
        return System.getProperty(propertyName);
    }

    public static String getSystemProperty(String propertyName, String defaultValue) {
        return System.getProperty(propertyName, defaultValue);
    }

    public static void setSystemProperty(String propertyName, String propertyValue) {
        System.setProperty(propertyName, propertyValue);
    }

    public static String getSystemEnv(String name) {
        return System.getenv(name);
    }

    public static void logSystemProperties() {
        logProperties(System.getProperties().entrySet(), "System properties");
    }

    public static void logEnvironmentVariables() {
        logProperties(System.getenv().entrySet(), "Environment variables");
    }

    public static <K, V> void logPropertiesFromFile(Set<Map.Entry<K, V>> entrySet, String propertiesFilePath) {
        logProperties(entrySet, String.format("Loading of properties from file '%s'", propertiesFilePath));
    }

    public static <K, V> void logProperties(Set<Map.Entry<K, V>> entrySet, String propertiesName) {
        // A null entry set is logged with size "null" and produces only the two marker lines.
        log.debug("--- {} (size: {}) BEGIN ---", propertiesName, entrySet != null ? entrySet.size() : null);
        if (!isEmpty(entrySet)) { // sort properties by keys
            Map<String, String> sortedProperties = new TreeMap<>();
            // Keys are compared after String.valueOf, so two distinct keys with the same text
            // collapse into one line, and the later value overwrites the earlier.
            for (Map.Entry<K, V> entry : entrySet) { // K and V are converted to Strings
                sortedProperties.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
            for (Map.Entry<String, String> entry : sortedProperties.entrySet()) {
                // %-50s left-aligns the key in a 50-character column; longer keys are not cut.
                log.debug(String.format("%-50s : %s", entry.getKey(), entry.getValue()));
            }
        }
        log.debug("--- {} END ---", propertiesName);
    }

    /**
     * Returns ":" for a collection with at least one element, and "" for a null or empty one.
     */
    public static String getColon(Collection<?> collection) {
        return !isEmpty(collection) ? ":" : "";
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static <T> boolean isEmpty(T[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * String.trim removes every character up to U+0020, so a string made only of spaces or control
     * characters counts as blank.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static String trim(String str) {
        return str != null ? str.trim() : null;
    }

    /**
     * toLowerCase() without an argument uses the default locale, so results can differ between
     * locales for some letters.
     */
    public static String trimAndToLowerCase(String str) {
        return str != null ? str.trim().toLowerCase() : null;
    }
}
