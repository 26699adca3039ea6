package com.belvodex.istf.verification.assertions.controls;

import com.belvodex.istf.verification.assertions.AbstractGenericAssert;
import com.belvodex.istf.webdriver.controls.BaseElement;

import org.assertj.core.api.AbstractAssert;

/**
 * Abstract assert class with references to related interfaces. It shall be an instance of {@link AbstractGenericAssert} and implement {@link IBaseElementAssert}.
 *
 * @param <S> Self type
 * @param <O> Object type to be checked
 * @param <E> Base element type
 */
public abstract class AbstractBaseElementAssert<S extends AbstractAssert<S, E>, O, E extends BaseElement<?, O>>
        extends AbstractGenericAssert<S, E> implements IBaseElementAssert<S, O, E> {

    /**
     * Passes selfType through unchanged; subclasses give their own class so chained asserts return
     * the subclass type, keeping both the element value type O and the element type E available to
     * IBaseElementAssert.
     */
    protected AbstractBaseElementAssert(E actual, Class<?> selfType) {
        super(actual, selfType);
    }

}
