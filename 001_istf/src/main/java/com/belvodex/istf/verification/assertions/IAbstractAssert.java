/*
 * Shared contract for assert classes and assert interfaces, so default checks in interfaces can
 * read the checked object, describe it in messages, fail and return the concrete assert for
 * chaining.
 */
package com.belvodex.istf.verification.assertions;

import org.apache.commons.lang3.StringUtils;
import org.assertj.core.api.AbstractAssert;

/**
 * ISTF abstraction for assert class. Contains common methods for all asserts.
 */
public interface IAbstractAssert<S extends AbstractAssert<S, E>, E> {

    E getActual();

    void failWithMessage(String errorMessage, Object... arguments);

    default S getSelf() {
        // Unchecked cast; each implementer must itself be S.
        return (S) this;
    }

    default String formatActual() {
        Class<?> clazz = getActual().getClass();
        String name = clazz.getSimpleName();
        // An anonymous class has a blank simple name, so the direct superclass's simple name is
        // used instead.
        if (StringUtils.isBlank(name)) {
            name = clazz.getSuperclass().getSimpleName();
        }
        return name + " " + getActual().toString();
    }

}
