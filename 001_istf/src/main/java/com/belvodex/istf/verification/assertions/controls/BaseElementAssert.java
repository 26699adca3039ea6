package com.belvodex.istf.verification.assertions.controls;

import com.belvodex.istf.webdriver.controls.BaseElement;

/**
 * Class of basic base element assertions. Shall be used if there are no entity-specific assert classes.
 */
public class BaseElementAssert<O, E extends BaseElement<?, O>> extends AbstractBaseElementAssert<BaseElementAssert<O, E>, O, E> {

    /**
     * Passes the raw BaseElementAssert class as self type, matching any O and E, and is meant for
     * elements that lack a more specific assert class.
     */
    public BaseElementAssert(E actual) {
        this(actual, BaseElementAssert.class);
    }

    protected BaseElementAssert(E actual, Class<?> selfType) {
        super(actual, selfType);
    }

}
