/*
 * Reads the element's innerText through JavaScript, trimmed of surrounding whitespace; the script
 * result is cast to String.
 */
package com.belvodex.istf.webdriver.controls.strategies.impl;

import com.belvodex.istf.webdriver.BrowserController;

import java.util.function.Function;

import org.openqa.selenium.WebElement;

public class JSGetTextStrategy implements Function<WebElement, String> {

    @Override
    public String apply(WebElement we) {
        return (String) BrowserController.get().executeScript("return arguments[0].innerText.trim();", we);
    }
}
