/*
 * The base of controls that give a String. Loose values are converted with
 * NormalizeValueHelpers.stringValue, and test data is read as STRING. The input type is left to
 * subclasses.
 */
package com.belvodex.istf.webdriver.controls;

import com.belvodex.istf.data.TestData;
import com.belvodex.istf.webdriver.controls.waiters.Waiter;

import org.openqa.selenium.By;

/**
 * A control that gives its value as text.
 */
public abstract class AbstractStringElement<I> extends BaseElement<I, String> {

    protected AbstractStringElement(By locator, Waiter waiter) {
        super(locator, waiter);
    }

    protected AbstractStringElement(BaseElement<?, ?> parent, By locator, Waiter waiter) {
        super(parent, locator, waiter);
    }

    @Override
    protected String normalize(Object value) {
        return NormalizeValueHelpers.stringValue(value);
    }

    @Override
    public TestData.Type testDataType() {
        return TestData.Type.STRING;
    }
}
