package com.belvodex.istf.webdriver.controls;

import com.belvodex.istf.webdriver.controls.waiters.Waiter;

import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.By;

/**
 * A control that is clicked; its value is its text, or its value attribute when it has no text.
 */
public abstract class AbstractClickableStringElement extends AbstractStringElement<Void> {

    protected AbstractClickableStringElement(By locator, Waiter waiter) {
        super(locator, waiter);
    }

    protected AbstractClickableStringElement(BaseElement<?, ?> parent, By locator, Waiter waiter) {
        super(parent, locator, waiter);
    }

    /**
     * Clicks the control.
     */
    @Override
    protected void setRawValue(Void value) {
        click();
    }

    @Override
    protected String getRawValue() {
        String text = getWebElement().getText();
        return StringUtils.isEmpty(text) ? StringUtils.defaultString(getWebElement().getAttribute("value")) : text;
    }

    @Override
    public void click() {
        super.click();
    }

    @Override
    public void click(Waiter waiter) {
        super.click(waiter);
    }
}
