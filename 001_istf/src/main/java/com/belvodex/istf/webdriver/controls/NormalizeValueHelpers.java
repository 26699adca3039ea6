/*
 * Static converters from loosely typed values, such as those read from test data, to the types
 * controls hold: Boolean, String, string lists, TestData and lists of TestData. Each converter
 * returns null for null input, and the two TestData converters throw TestDataException for a value
 * they cannot convert.
 */
package com.belvodex.istf.webdriver.controls;

import com.belvodex.istf.data.TestData;
import com.belvodex.istf.data.TestDataException;
import com.belvodex.istf.data.impl.SimpleDataProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Converts loose values, such as the strings of test data, to the types of control values.
 */
public final class NormalizeValueHelpers {

    private NormalizeValueHelpers() {
    }

    public static Boolean booleanValue(Object value) {
        // A non-Boolean goes through Boolean.valueOf on its trimmed string, so " TRUE " gives
        // true, while "yes" or the number 1 gives false.
        return value == null ? null : value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString().trim());
    }

    public static String stringValue(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * @return the strings of a collection, or a one-string list
     */
    public static List<String> stringListValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Collection) {
            // Elements are converted one by one with stringValue, so null elements stay null in
            // the resulting list.
            return ((Collection<?>) value).stream().map(NormalizeValueHelpers::stringValue).collect(Collectors.toList());
        }
        // A single value is not split: the string "a,b" becomes the one-element list ["a,b"].
        return Collections.singletonList(value.toString());
    }

    @SuppressWarnings("unchecked")
    public static TestData testDataValue(Object value) {
        if (value == null || value instanceof TestData) {
            return (TestData) value;
        }
        if (value instanceof Map) {
            // A Map is wrapped in a SimpleDataProvider; the unchecked cast assumes its keys are
            // strings.
            return new SimpleDataProvider((Map<String, ?>) value);
        }
        throw new TestDataException("Not test data: " + value);
    }

    public static List<TestData> testDataListValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Collection) {
            // Every element must be null, a TestData or a Map, otherwise testDataValue throws for
            // that element.
            return ((Collection<?>) value).stream().map(NormalizeValueHelpers::testDataValue).collect(Collectors.toList());
        }
        throw new TestDataException("Not a list of test data: " + value);
    }
}
