/*
 * Pairs two TextBoxes inside the element found by the given locator, locating each by its 1-based
 * position among the descendant inputs.
 */
package com.belvodex.istf.webdriver.controls;

import com.belvodex.istf.webdriver.ByT;
import com.belvodex.istf.webdriver.controls.waiters.Waiter;
import com.belvodex.istf.webdriver.controls.waiters.Waiters;

import org.openqa.selenium.By;

/**
 * @see ByT
 */
public class DoubleTextBox extends AbstractRepeatStringElement<TextBox> implements HighlightableElement {

    /**
     * %1s is a width-one string conversion, so the number is inserted unchanged. The last()-1 term
     * evaluates to false, and nothing matches, when the container holds a single input.
     */
    private static ByT locatorTemplate = ByT.xpath(".//descendant::input[last()-1 and position() = %1s]");

    public DoubleTextBox(By locator) {
        this(null, locator, Waiters.DEFAULT);
    }

    public DoubleTextBox(By locator, Waiter waiter) {
        this(null, locator, waiter);
    }

    public DoubleTextBox(BaseElement<?, ?> parent, By locator) {
        this(parent, locator, Waiters.DEFAULT);
    }

    public DoubleTextBox(BaseElement<?, ?> parent, By locator, Waiter waiter) {
        super(parent, locator, waiter, TextBox.class, 2);
    }

    @Override
    protected By controlLocator(int index) {
        // Index 0 becomes position 1, and index 1 becomes position 2.
        return locatorTemplate.format(index + 1);
    }
}
