/*
 * Assert for string elements that also offer selectable options. It combines base element checks,
 * string value checks and option checks.
 */
package com.belvodex.istf.verification.assertions.controls;

import com.belvodex.istf.webdriver.controls.AbstractEditableStringElement;
import com.belvodex.istf.webdriver.controls.SelectableElement;

/**
 * Assert class for string elements that contain selectable options.
 */
public class SelectableStringElementAssert<S extends SelectableStringElementAssert<S, E>, E extends AbstractEditableStringElement & SelectableElement<String>>
        extends AbstractBaseElementAssert<S, String, E> implements IStringElementAssert<S, E>, ISelectableElementAssert<S, String, E> {

    /**
     * Passes the raw generic class as the self type, so the cast to S is unchecked.
     */
    public SelectableStringElementAssert(E actual) {
        this(actual, SelectableStringElementAssert.class);
    }

    protected SelectableStringElementAssert(E actual, Class<?> selfType) {
        super(actual, selfType);
    }

}
