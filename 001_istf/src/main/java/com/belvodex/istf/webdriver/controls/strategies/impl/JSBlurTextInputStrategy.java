/*
 * Types the value with sendKeys, then removes focus by calling blur() on the element through
 * JavaScript instead of pressing TAB, so no key moves focus to another field.
 */
package com.belvodex.istf.webdriver.controls.strategies.impl;

import com.belvodex.istf.webdriver.BrowserController;
import com.belvodex.istf.webdriver.controls.strategies.DefaultSelectionTrait;
import com.belvodex.istf.webdriver.controls.strategies.NativeClearTrait;

import org.openqa.selenium.WebElement;

public class JSBlurTextInputStrategy implements DefaultSelectionTrait, NativeClearTrait {

    @Override
    public void enterText(WebElement we, String value) {
        we.sendKeys(value);
        BrowserController.get().executeScript("arguments[0].blur();", we);
    }
}
