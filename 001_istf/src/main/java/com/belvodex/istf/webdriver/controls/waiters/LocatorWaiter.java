/*
 * Waits for whatever a By locator finds to become visible or invisible, using Selenium's stock
 * ExpectedConditions against the BrowserController driver. The timeout and flag are set as in
 * ElementWaiter, spawn builds an equal waiter, and doWait picks the condition from the flag.
 */
package com.belvodex.istf.webdriver.controls.waiters;

import com.belvodex.istf.config.PropertyProvider;
import com.belvodex.istf.webdriver.BrowserController;

import org.openqa.selenium.By;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class LocatorWaiter extends Waiter {

	private By locator;
	private boolean shouldBeVisible = true;

	public LocatorWaiter (By locator) {
		// The timeout comes from webdriver.ajaxtimeout, read as milliseconds, with 5000 as the
		// fallback.
		this (locator, PropertyProvider.getProperty("webdriver.ajaxtimeout", 5000));
	}

	public LocatorWaiter (By locator, long timeout) {
		super (timeout);
		this.locator = locator;
	}

	public LocatorWaiter (By locator, boolean shouldBeVisible) {
		this (locator);
		this.shouldBeVisible = shouldBeVisible;
	}

	public LocatorWaiter (By locator, Integer timeout, boolean shouldBeVisible) {
		this (locator, timeout.intValue());
		this.shouldBeVisible = shouldBeVisible;
	}

	@Override
	protected Waiter spawn () {
		return new LocatorWaiter(locator, (int) timeout, shouldBeVisible);
	}


	@Override
	protected void doWait () {
		// Integer division turns the timeout into whole seconds, so 2500 ms waits only 2 seconds.
		WebDriverWait wait = new WebDriverWait(BrowserController.get().driver(), timeout / 1000L, Waiters.pollingInterval);
		ExpectedCondition<?> condition;
		if (shouldBeVisible) {
			// Visibility needs the element to be found and displayed, not merely present in the
			// DOM.
			condition = ExpectedConditions.visibilityOfElementLocated(locator);
		}
		else {
			condition = ExpectedConditions.invisibilityOfElementLocated(locator);
		}
		wait.until(condition);
	}

}
