/*
 * Value checks for elements whose value is a list of strings. Each check reads the list once and
 * shows all of its values on failure.
 */
package com.belvodex.istf.verification.assertions.controls;

import com.belvodex.istf.verification.assertions.IAbstractAssert;
import com.belvodex.istf.webdriver.controls.BaseElement;

import java.util.Arrays;
import java.util.List;

import org.assertj.core.api.AbstractAssert;

/**
 * String list element assertions.
 */
public interface IStringListElementAssert<S extends AbstractAssert<S, E>, E extends BaseElement<?, List<String>>>
        extends IAbstractAssert<S, E> {

    /**
     * Needs an element equal to the whole value; a substring of an element does not count.
     */
    default S valueContains(String value) {
        List<String> actualValues = getActual().getValue();
        if (!actualValues.contains(value)) {
            failWithMessage("Expected list of values in %1$s to contain <%2$s>. Available values: <%3$s>", formatActual(), value, actualValues);
        }
        return getSelf();
    }

    /**
     * containsAll ignores order and duplicates, so ["a","b"] passes for ["b","a","a"]. An empty
     * list always passes.
     */
    default S valueContainsAll(List<String> values) {
        List<String> actualValues = getActual().getValue();
        if (!actualValues.containsAll(values)) {
            failWithMessage("Expected list of values in %1$s to contain all of <%2$s>. Available values: <%3$s>", formatActual(), values, actualValues);
        }
        return getSelf();
    }

    /**
     * The varargs form wraps the values with Arrays.asList and delegates.
     */
    default S valueContainsAll(String... values) {
        return valueContainsAll(Arrays.asList(values));
    }

}
