/*
 * Pairs two ComboBoxes inside the element found by the given locator. Each inner box is located by
 * formatting a shared XPath template with its 1-based position. Selects hidden through an inline
 * display:none style are excluded.
 */
package com.belvodex.istf.webdriver.controls;

import com.belvodex.istf.webdriver.ByT;
import com.belvodex.istf.webdriver.controls.waiters.Waiter;
import com.belvodex.istf.webdriver.controls.waiters.Waiters;

import org.openqa.selenium.By;

/**
 * @see ByT
 */
public class DoubleComboBox extends AbstractRepeatStringElement<ComboBox> implements HighlightableElement {

    /**
     * %s takes the position predicate, so [1] is the first select and [2] the second.
     */
    private static ByT locatorTemplate = ByT.xpath(".//td//select[%s][(not (" + LocatorHelpers.STYLE_DISPLAY_NONE + "))]");

    public DoubleComboBox(By locator) {
        this(null, locator, Waiters.DEFAULT);
    }

    public DoubleComboBox(By locator, Waiter waiter) {
        this(null, locator, waiter);
    }

    public DoubleComboBox(BaseElement<?, ?> parent, By locator) {
        this(parent, locator, Waiters.DEFAULT);
    }

    public DoubleComboBox(BaseElement<?, ?> parent, By locator, Waiter waiter) {
        super(parent, locator, waiter, ComboBox.class, 2);
    }

    @Override
    protected By controlLocator(int index) {
        // Converts the zero-based control index to the 1-based XPath position, so 0 becomes 1 and
        // 1 becomes 2.
        return locatorTemplate.format(index + 1);
    }
}
