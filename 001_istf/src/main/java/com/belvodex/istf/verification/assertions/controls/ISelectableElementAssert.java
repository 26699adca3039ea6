package com.belvodex.istf.verification.assertions.controls;

import com.belvodex.istf.verification.assertions.IAbstractAssert;
import com.belvodex.istf.webdriver.controls.BaseElement;
import com.belvodex.istf.webdriver.controls.SelectableElement;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.assertj.core.api.AbstractAssert;

/**
 * Selectable element assertions.
 */
public interface ISelectableElementAssert<S extends AbstractAssert<S, E>, O, E extends BaseElement<?, ?> & SelectableElement<O>>
        extends IAbstractAssert<S, E> {

    /**
     * Checks that the available option values for current element are equal to provided list.
     */
    default S hasOptions(List<O> options) {
        // List equality with Objects.equals, so order and duplicates both matter: [a, b] does not
        // match [b, a].
        List<O> actualOptions = getActual().getAllValues();
        if (!Objects.equals(actualOptions, options)) {
            failWithMessage("Expected %1$s to contain exactly these options: <%2$s>. Available options: <%3$s>", formatActual(), options, actualOptions);
        }
        return getSelf();
    }

    /**
     * Checks that the available option values for current element are equal to array.
     */
    default S hasOptions(O... options) {
        // Varargs form wraps the array as a fixed-size list with the same order.
        return hasOptions(Arrays.asList(options));
    }

    /**
     * Checks that the available option values for current element contain a value.
     */
    default S containsOption(O option) {
        // Membership uses the equals method of the option values.
        List<O> actualOptions = getActual().getAllValues();
        if (!actualOptions.contains(option)) {
            failWithMessage("Expected %1$s to contain option <%2$s>. Available options: <%3$s>", formatActual(), option, actualOptions);
        }
        return getSelf();
    }

    /**
     * Checks that the available option values for current element does not contain a value.
     */
    default S doesNotContainOption(O option) {
        // Fails if the option appears at all, however many times it occurs.
        List<O> actualOptions = getActual().getAllValues();
        if (actualOptions.contains(option)) {
            failWithMessage("%1$s unexpectedly contains option <%2$s>", formatActual(), option);
        }
        return getSelf();
    }

    /**
     * Checks that the available option values for current element contain all values of a list.
     */
    default S containsAllOptions(List<O> options) {
        // Order and count are ignored; an empty options list always passes.
        List<O> actualValues = getActual().getAllValues();
        if (!actualValues.containsAll(options)) {
            failWithMessage("%1$s does not contain all of <%2$s>. Available options: <%3$s>", formatActual(), options, actualValues);
        }
        return getSelf();
    }

    /**
     * Checks that the available option values for current element contain all values of an array.
     */
    default S containsAllOptions(O... options) {
        // Arrays.asList keeps the given order, which does not affect containsAll.
        return containsAllOptions(Arrays.asList(options));
    }

}
