/*
 * A clickable control located by a By, either from the page or inside a parent element. Each
 * constructor without a waiter passes Waiters.DEFAULT, which polls until the page is loaded and no
 * jQuery request is active.
 */
package com.belvodex.istf.webdriver.controls;

import com.belvodex.istf.webdriver.controls.waiters.Waiter;
import com.belvodex.istf.webdriver.controls.waiters.Waiters;

import org.openqa.selenium.By;

/**
 * A button.
 */
public class Button extends AbstractClickableStringElement implements HighlightableElement {

    public Button(By locator) {
        super(locator, Waiters.DEFAULT);
    }

    public Button(By locator, Waiter waiter) {
        super(locator, waiter);
    }

    public Button(BaseElement<?, ?> parent, By locator) {
        super(parent, locator, Waiters.DEFAULT);
    }

    public Button(BaseElement<?, ?> parent, By locator, Waiter waiter) {
        super(parent, locator, waiter);
    }
}
