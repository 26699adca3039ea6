/*
 * A clickable link control with four constructors, like the button's: a locator alone or under a
 * parent element, with either a given waiter or Waiters.DEFAULT, which waits for page load and
 * active jQuery requests.
 */
package com.belvodex.istf.webdriver.controls;

import com.belvodex.istf.webdriver.controls.waiters.Waiter;
import com.belvodex.istf.webdriver.controls.waiters.Waiters;

import org.openqa.selenium.By;

/**
 * A link.
 */
public class Link extends AbstractClickableStringElement implements HighlightableElement {

    public Link(By locator) {
        super(locator, Waiters.DEFAULT);
    }

    public Link(By locator, Waiter waiter) {
        super(locator, waiter);
    }

    public Link(BaseElement<?, ?> parent, By locator) {
        super(parent, locator, Waiters.DEFAULT);
    }

    public Link(BaseElement<?, ?> parent, By locator, Waiter waiter) {
        super(parent, locator, waiter);
    }
}
