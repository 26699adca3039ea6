/*
 * Composes one string-list element from a fixed number of inner editable controls of a single
 * type. Each inner control is built by reflection, with this element as parent and a locator from
 * controlLocator. Values map to the inner controls by position. The element counts as enabled,
 * present or visible only when every inner control is.
 */
package com.belvodex.istf.webdriver.controls;

import com.belvodex.istf.exceptions.IstfException;
import com.belvodex.istf.webdriver.controls.waiters.Waiter;
import com.belvodex.istf.webdriver.controls.waiters.Waiters;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.openqa.selenium.By;

/**
 * Abstract class for elements which contain several simple controls inside. E.g. date = [day, month, year]
 * <p>
 * All inner controls have same type C
 *
 * @param <C> type of inner controls which extends {@link AbstractEditableStringElement}
 */
public abstract class AbstractRepeatStringElement<C extends AbstractEditableStringElement> extends AbstractStringListElement {

    /**
     * Order matches the index passed to controlLocator, and it is also the order of values in
     * setRawValue and getRawValue.
     */
    protected List<C> controls = new ArrayList<>();

    /**
     * Called from the superclass constructor for indexes 0 to size-1, before any subclass instance
     * fields are initialised, so implementations can rely only on static state.
     */
    protected abstract By controlLocator(int index);

    protected AbstractRepeatStringElement(BaseElement<?, ?> parent, By locator, Waiter waiter, Class<C> controlClass, int size) {
        // The composite itself does not wait; waiting is left to its inner controls.
        super(parent, locator, Waiters.NONE);
        try {
            for (int i = 0; i < size; i++) {
                // The control class needs a public (BaseElement, By, Waiter) constructor,
                // otherwise an IstfException is thrown.
                Constructor<C> c = controlClass.getConstructor(BaseElement.class, By.class, Waiter.class);
                // Only the last control gets the caller's waiter, so the wait happens after the
                // final part is set. With size 2, index 0 gets NONE and index 1 gets the waiter.
                Waiter controlWaiter = i < size - 1 ? Waiters.NONE : waiter;
                controls.add(c.newInstance(this, controlLocator(i), controlWaiter));
            }
        } catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException |
                 IllegalArgumentException | InvocationTargetException e) {
            throw new IstfException("Cannot instantiate inner control of type " + controlClass, e);
        }
    }

    @Override
    protected void setRawValue(List<String> value) {
        // Extra values are ignored, and controls beyond the given values are left untouched. For
        // example, three values into two controls set only the first two.
        for (int i = 0; i < Math.min(value.size(), controls.size()); i++) {
            controls.get(i).setRawValue(value.get(i));
        }
    }

    @Override
    protected List<String> getRawValue() {
        List<String> ret = new ArrayList<>();
        for (C c : controls) {
            ret.add(c.getRawValue());
        }
        return ret;
    }

    @Override
    public boolean isEnabled() {
        boolean ret = true;
        for (C c : controls) {
            // The non-short-circuit &= queries every child. With zero controls the result stays
            // true.
            ret &= c.isEnabled();
        }
        return ret;
    }

    @Override
    public boolean isPresent() {
        boolean ret = true;
        for (C c : controls) {
            ret &= c.isPresent();
        }
        return ret;
    }

    @Override
    public boolean isVisible() {
        boolean ret = true;
        for (C c : controls) {
            ret &= c.isVisible();
        }
        return ret;
    }

}
