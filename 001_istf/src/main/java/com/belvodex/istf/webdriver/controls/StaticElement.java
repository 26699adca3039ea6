/*
 * A read-only control whose value is its element's text, read through a static strategy function
 * that class configuration can replace. Setting a value always throws.
 */
package com.belvodex.istf.webdriver.controls;

import com.belvodex.istf.config.ClassConfigurator;
import com.belvodex.istf.webdriver.controls.strategies.impl.DefaultGetTextStrategy;
import com.belvodex.istf.webdriver.controls.waiters.Waiter;
import com.belvodex.istf.webdriver.controls.waiters.Waiters;

import java.util.function.Function;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

/**
 * A read-only control whose value is its text.
 */
public class StaticElement extends AbstractStringElement<Void> {

    /**
     * One static strategy serves every instance; the static block below lets the ClassConfigurator
     * replace the DefaultGetTextStrategy set here.
     */
    @ClassConfigurator.Configurable(byClassName = true)
    private static Function<WebElement, String> getTextStrategy = new DefaultGetTextStrategy();

    static {
        // Static initialisers run in source order, so the default strategy is already assigned
        // when the configuration is applied and can be overridden by it.
        new ClassConfigurator(StaticElement.class).applyConfiguration();
    }

    public StaticElement(By locator) {
        super(locator, Waiters.DEFAULT);
    }

    public StaticElement(By locator, Waiter waiter) {
        super(locator, waiter);
    }

    public StaticElement(BaseElement<?, ?> parent, By locator) {
        super(parent, locator, Waiters.DEFAULT);
    }

    public StaticElement(BaseElement<?, ?> parent, By locator, Waiter waiter) {
        super(parent, locator, waiter);
    }

    @Override
    protected void setRawValue(Void value) {
        // The Void input type leaves nothing to write; any attempt fails, naming this element in
        // the message.
        throw new UnsupportedOperationException(this + " is read-only");
    }

    @Override
    protected String getRawValue() {
        return getTextStrategy.apply(getWebElement());
    }
}
