/*
 * Value checks for elements whose value is a String. Each check reads the value once and reports
 * the value, the element and the pattern or part it was checked against.
 */
package com.belvodex.istf.verification.assertions.controls;

import com.belvodex.istf.verification.assertions.IAbstractAssert;
import com.belvodex.istf.webdriver.controls.BaseElement;

import org.assertj.core.api.AbstractAssert;

/**
 * String element assertions.
 */
public interface IStringElementAssert<S extends AbstractAssert<S, E>, E extends BaseElement<?, String>>
        extends IAbstractAssert<S, E> {

    /**
     * String.matches needs the whole value to match: regex "\\d+" fails on "12a". A null value
     * throws NullPointerException.
     */
    default S valueMatches(String regex) {
        String actualValue = getActual().getValue();
        if (!actualValue.matches(regex)) {
            failWithMessage("Expected value <%1$s> of %2$s to match regex <%3$s>.", actualValue, formatActual(), regex);
        }
        return getSelf();
    }

    /**
     * Case-sensitive substring check; an empty partOfValue always passes.
     */
    default S valueContains(String partOfValue) {
        String actualValue = getActual().getValue();
        if (!actualValue.contains(partOfValue)) {
            failWithMessage("Expected value <%1$s> of %2$s to contain <%3$s>.", actualValue, formatActual(), partOfValue);
        }
        return getSelf();
    }

}
