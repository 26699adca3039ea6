/*
 * An editable text control. Each constructor takes a locator, an optional parent element to search
 * within, and a waiter, which is Waiters.DEFAULT unless one is given.
 */
package com.belvodex.istf.webdriver.controls;

import com.belvodex.istf.webdriver.controls.waiters.Waiter;
import com.belvodex.istf.webdriver.controls.waiters.Waiters;

import org.openqa.selenium.By;

/**
 * A text field.
 */
public class TextBox extends AbstractEditableStringElement implements HighlightableElement {

    public TextBox(By locator) {
        super(locator, Waiters.DEFAULT);
    }

    public TextBox(By locator, Waiter waiter) {
        super(locator, waiter);
    }

    public TextBox(BaseElement<?, ?> parent, By locator) {
        super(parent, locator, Waiters.DEFAULT);
    }

    public TextBox(BaseElement<?, ?> parent, By locator, Waiter waiter) {
        super(parent, locator, waiter);
    }
}
