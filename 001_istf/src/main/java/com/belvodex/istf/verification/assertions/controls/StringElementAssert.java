/*
 * Assert for elements whose value is a String, adding regex and substring value checks to the base
 * element checks.
 */
package com.belvodex.istf.verification.assertions.controls;

import com.belvodex.istf.webdriver.controls.AbstractStringElement;

public class StringElementAssert<S extends StringElementAssert<S, E>, E extends AbstractStringElement<?>> extends AbstractBaseElementAssert<S, String, E>
        implements IStringElementAssert<S, E> {

    public StringElementAssert(E actual) {
        this(actual, StringElementAssert.class);
    }

    protected StringElementAssert(E actual, Class<?> selfType) {
        super(actual, selfType);
    }

}
