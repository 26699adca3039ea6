/*
 * The base of controls that are set to and give a list of strings. Loose values are converted with
 * NormalizeValueHelpers.stringListValue, and test data is read as LIST_STRING, so fill passes a
 * list.
 */
package com.belvodex.istf.webdriver.controls;

import com.belvodex.istf.data.TestData;
import com.belvodex.istf.webdriver.controls.waiters.Waiter;

import java.util.List;

import org.openqa.selenium.By;

/**
 * A control whose value is a list of texts.
 */
public abstract class AbstractStringListElement extends BaseElement<List<String>, List<String>> {

    protected AbstractStringListElement(By locator, Waiter waiter) {
        super(locator, waiter);
    }

    protected AbstractStringListElement(BaseElement<?, ?> parent, By locator, Waiter waiter) {
        super(parent, locator, waiter);
    }

    @Override
    protected List<String> normalize(Object value) {
        return NormalizeValueHelpers.stringListValue(value);
    }

    @Override
    public TestData.Type testDataType() {
        return TestData.Type.LIST_STRING;
    }
}
