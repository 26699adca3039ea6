/*
 * Base for the framework's AssertJ asserts. It exposes the checked object and rethrows each
 * failure with its stack trace passed through StackTraceUtils.filterStackTrace. It also turns a
 * list of collected error texts into one failure with a labelled line per error. Subclasses pass
 * their own class as selfType, so chained checks return the concrete assert.
 */
package com.belvodex.istf.verification.assertions;

import com.belvodex.istf.verification.StackTraceUtils;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.assertj.core.api.AbstractAssert;

/**
 * Abstract assert class for ISTF. Contains common assertion methods used by other asserts to be extended from current class.
 * Also it has helper methods for asserts.
 *
 * @param <S> Self type
 * @param <E> Object type to be checked
 */
public abstract class AbstractGenericAssert<S extends AbstractAssert<S, E>, E> extends AbstractAssert<S, E> implements IAbstractAssert<S, E> {

    /**
     * The cast of selfType is unchecked, so the caller must pass a class that really is S, or
     * chained calls fail later with a ClassCastException.
     */
    protected AbstractGenericAssert(E actual, Class<?> selfType) {
        super(actual, (Class<? extends S>) selfType);
    }

    @Override
    public E getActual() {
        return actual;
    }

    @Override
    public void failWithMessage(String errorMessage, Object... arguments) {
        // AssertJ's failWithMessage throws AssertionError; it is caught only so its stack trace
        // can be filtered, then the same error is rethrown.
        try {
            super.failWithMessage(errorMessage, arguments);
        } catch (AssertionError ae) {
            ae.setStackTrace(StackTraceUtils.filterStackTrace(ae.getStackTrace()));
            throw ae;
        }
    }

    /**
     * The supplier runs once; an empty list means no failure and just returns self. depth gives
     * the number of dashes put before each line.
     */
    protected S withErrorCollection(Supplier<List<String>> processor, final int depth) {
        List<String> errors = processor.get();
        String prefix = StringUtils.repeat('-', depth);
        if (!errors.isEmpty()) {
            Function<Integer, String> indexToLabel = new Function<Integer, String>() {
                @Override
                public String apply(Integer i) {
                    // Builds letter labels in base 26 with no zero: 0→"a", 25→"z",
                    // 26→apply(0)+"a"="aa", 52→apply(1)+"a"="ba"; a negative index ends the
                    // recursion with "".
                    return i < 0 ? "" : apply(i / 26 - 1) + (char) ('a' + i % 26);
                }
            };
            // With depth 2 and two errors this gives "-- a) first" and "-- b) second", joined by
            // newlines.
            String msg = IntStream.range(0, errors.size())
                    .mapToObj(i -> String.format("%1$s %2$s) %3$s", prefix, indexToLabel.apply(i), errors.get(i)))
                    .collect(Collectors.joining("\n"));
            failWithMessage("Checked %1$s, got errors:\n%2$s", formatActual(), msg);
        }
        return getSelf();
    }

}
