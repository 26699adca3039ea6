/*
 * Reads an element's text with WebElement.getText(), which returns the element's rendered, visible
 * text.
 */
package com.belvodex.istf.webdriver.controls.strategies.impl;

import java.util.function.Function;

import org.openqa.selenium.WebElement;

public class DefaultGetTextStrategy implements Function<WebElement, String> {

    @Override
    public String apply(WebElement we) {
        return we.getText();
    }
}
