/*
 * Types the value and TAB in one sendKeys call on the element itself, rather than sending TAB
 * through a separate Actions sequence.
 */
package com.belvodex.istf.webdriver.controls.strategies.impl;

import com.belvodex.istf.webdriver.controls.strategies.DefaultSelectionTrait;
import com.belvodex.istf.webdriver.controls.strategies.NativeClearTrait;

import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;

public class LegacyTextInputStrategy implements DefaultSelectionTrait, NativeClearTrait {

    @Override
    public void enterText(WebElement we, String value) {
        we.sendKeys(value, Keys.TAB);
    }
}
