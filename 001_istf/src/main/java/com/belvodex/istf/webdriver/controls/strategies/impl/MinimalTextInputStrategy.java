package com.belvodex.istf.webdriver.controls.strategies.impl;

import com.belvodex.istf.webdriver.BrowserController;
import com.belvodex.istf.webdriver.controls.strategies.NativeClearTrait;

import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;

public class MinimalTextInputStrategy implements NativeClearTrait {

    @Override
    public void enterText(WebElement we, String value) {
        // select all existing text with CTRL + a, type over it and leave with TAB
        BrowserController.get().getActions().sendKeys(we, Keys.CONTROL+"a"+Keys.CONTROL, value, Keys.TAB).build().perform();
    }

    @Override
    public void selectText(WebElement we) {
    }
}
