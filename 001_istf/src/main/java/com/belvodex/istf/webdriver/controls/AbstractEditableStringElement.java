/*
 * A text control whose value is read from its value attribute and written through one static
 * TextInputStrategy shared by every instance. The static block lets the configuration replace the
 * default strategy by class name. Setting a value waits for the page to update through the
 * control's waiter.
 */
package com.belvodex.istf.webdriver.controls;

import com.belvodex.istf.config.ClassConfigurator;
import com.belvodex.istf.webdriver.controls.strategies.TextInputStrategy;
import com.belvodex.istf.webdriver.controls.strategies.impl.DefaultTextInputStrategy;
import com.belvodex.istf.webdriver.controls.waiters.Waiter;

import org.openqa.selenium.By;

/**
 * A control that takes and gives text, typed in through the configured {@link TextInputStrategy}.
 */
public abstract class AbstractEditableStringElement extends AbstractStringElement<String> {

    @ClassConfigurator.Configurable(byClassName = true)
    private static TextInputStrategy textInputStrategy = new DefaultTextInputStrategy();

    static {
        // Runs after the field initializer, so a configured strategy replaces the default.
        new ClassConfigurator(AbstractEditableStringElement.class).applyConfiguration();
    }

    protected AbstractEditableStringElement(By locator, Waiter waiter) {
        super(locator, waiter);
    }

    protected AbstractEditableStringElement(BaseElement<?, ?> parent, By locator, Waiter waiter) {
        super(parent, locator, waiter);
    }

    @Override
    protected void setRawValue(String value) {
        textInputStrategy.setValue(this, value);
        waitForPageUpdate();
    }

    @Override
    protected String getRawValue() {
        return getWebElement().getAttribute("value");
    }

    public void clear() {
        textInputStrategy.clearText(getWebElement());
    }
}
