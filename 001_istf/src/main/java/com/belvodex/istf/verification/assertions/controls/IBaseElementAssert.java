package com.belvodex.istf.verification.assertions.controls;

import com.belvodex.istf.verification.assertions.IAbstractAssert;
import com.belvodex.istf.webdriver.controls.BaseElement;

import java.util.Objects;
import java.util.Optional;

import org.assertj.core.api.AbstractAssert;

/**
 * Common base element assertions.
 */
public interface IBaseElementAssert<S extends AbstractAssert<S, E>, O, E extends BaseElement<?, O>> extends IAbstractAssert<S, E> {

    /**
     * Checks that the value of actual object is equal to the expected value.
     */
    default S hasValue(O expectedValue) {
        // Objects.equals treats a null expected value as matching only a null actual value.
        O actualValue = getActual().getValue();
        if (!Objects.equals(expectedValue, actualValue)) {
            failWithMessage("Checked value of %1$s; expected: <%2$s>, actual: <%3$s>", formatActual(), expectedValue, actualValue);
        }
        return getSelf();
    }

    /**
     * Checks that the value of actual object is not equal to the expected value.
     */
    default S doesNotHaveValue(O expectedValue) {
        // Fails only when the values are equal, with two nulls counting as equal.
        O actualValue = getActual().getValue();
        if (Objects.equals(expectedValue, actualValue)) {
            failWithMessage("Expected %1$s to not have value <%2$s>", formatActual(), expectedValue);
        }
        return getSelf();
    }

    /**
     * Checks that the actual object is present or not (which depends on the provided expectedValue).
     */
    default S isPresent(boolean expectedValue) {
        // The boolean form lets one method cover both present and absent; the message wording
        // follows the expected state.
        boolean actualValue = getActual().isPresent();
        if (actualValue != expectedValue) {
            failWithMessage("%1$s is not %2$s as expected.", formatActual(), (expectedValue ? "present" : "absent"));
        }
        return getSelf();
    }

    /**
     * Checks that the actual object is present.
     */
    default S isPresent() {
        return isPresent(true);
    }

    /**
     * Checks that the actual object is absent.
     */
    default S isAbsent() {
        return isPresent(false);
    }

    /**
     * Checks that the actual object is enabled or not (which depends on the provided expectedValue).
     */
    default S isEnabled(boolean expectedValue) {
        // The disabled case is the same check with the expected state inverted.
        boolean actualValue = getActual().isEnabled();
        if (actualValue != expectedValue) {
            failWithMessage("%1$s is not %2$s as expected.", formatActual(), (expectedValue ? "enabled" : "disabled"));
        }
        return getSelf();
    }

    /**
     * Checks that the actual object is enabled.
     */
    default S isEnabled() {
        return isEnabled(true);
    }

    /**
     * Checks that the actual object is disabled.
     */
    default S isDisabled() {
        return isEnabled(false);
    }

    /**
     * Checks that the actual object is required or not (which depends on the provided expectedValue).
     */
    default S isRequired(boolean expectedValue) {
        // A false expectation is reported as "optional" in the message.
        boolean actualValue = getActual().isRequired();
        if (expectedValue != actualValue) {
            failWithMessage("%1$s is not %2$s as expected.", formatActual(), (expectedValue ? "required" : "optional"));
        }
        return getSelf();
    }

    /**
     * Checks that the actual object is required.
     */
    default S isRequired() {
        return isRequired(true);
    }

    /**
     * Checks that the actual object is optional.
     */
    default S isOptional() {
        return isRequired(false);
    }

    /**
     * Checks that the actual object has a warning or not (which depends on the provided expectedValue).
     */
    default S hasWarning(boolean isWarning) {
        // Only checks whether a warning exists, not its text; the message text is reversed
        // relative to the expected flag.
        if (getActual().getWarning().isPresent() != isWarning) {
            failWithMessage("%1$s unexpectedly %2$s a warning", formatActual(), (isWarning ? "does not have" : "has"));
        }
        return getSelf();
    }

    /**
     * Checks that the actual object has a warning.
     */
    default S hasWarning() {
        return hasWarning(true);
    }

    /**
     * Checks that the actual object does not have a warning.
     */
    default S hasNoWarning() {
        return hasWarning(false);
    }

    /**
     * Checks that the actual object's warning is equal to the expected text.
     */
    default S hasWarningWithText(String expectedWarning) {
        // The text is compared only when a warning exists; a missing warning fails with its own
        // message. Because failing throws, the second check is reached only when no mismatch was
        // found.
        Optional<String> warning = getActual().getWarning();
        warning.ifPresent(actualWarning -> {
            if (!Objects.equals(expectedWarning, actualWarning)) {
                failWithMessage("Checked warning for %1$s; expected: <%2$s>, actual: <%3$s>", formatActual(), expectedWarning, actualWarning);
            }
        });
        if (!warning.isPresent()) {
            failWithMessage("Expected %1$s to have warning <%2$s> but found none", formatActual(), expectedWarning);
        }
        return getSelf();
    }

}
