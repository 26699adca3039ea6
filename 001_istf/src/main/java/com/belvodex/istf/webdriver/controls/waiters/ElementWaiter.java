/*
 * Blocks until a BaseElement's presence matches the expected state, polling through Selenium's
 * WebDriverWait on the driver held by BrowserController. Constructors fix the element, a
 * millisecond timeout (by default read from webdriver.ajaxtimeout, falling back to 5000) and the
 * visible/invisible flag. spawn builds a new waiter with the same three values, and doWait runs
 * the poll.
 */
package com.belvodex.istf.webdriver.controls.waiters;

import com.belvodex.istf.config.PropertyProvider;
import com.belvodex.istf.webdriver.BrowserController;
import com.belvodex.istf.webdriver.controls.BaseElement;

import java.util.function.Function;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.support.ui.WebDriverWait;

public class ElementWaiter extends Waiter {

	private class ElementFunction implements Function<WebDriver, Boolean> {

		@Override
		public Boolean apply(WebDriver wd) {
			// Comparing with the flag lets one check serve both directions: when shouldBeVisible
			// is false, the wait ends once isPresent() returns false.
			return element.isPresent() == shouldBeVisible;
		}

		@Override
		public String toString() {
			// Gives the wait a readable condition text, such as "to be invisible" when the flag is
			// false.
			return "element " + element + " to be " + (shouldBeVisible ? "" : "in") + "visible";
		}

	}

	private BaseElement<?, ?> element;
	private boolean shouldBeVisible = true;

	public ElementWaiter (BaseElement<?, ?> element) {
		this(element, PropertyProvider.getProperty("webdriver.ajaxtimeout", 5000));
	}

	public ElementWaiter (BaseElement<?, ?> element, long timeout) {
		super(timeout);
		this.element = element;
	}

	public ElementWaiter (BaseElement<?, ?> element, boolean shouldBeVisible) {
		this (element);
		this.shouldBeVisible = shouldBeVisible;
	}

	public ElementWaiter (BaseElement<?, ?> element, Integer timeout, boolean shouldBeVisible) {
		// A null Integer throws NullPointerException when it is unboxed here.
		this (element, timeout.intValue());
		this.shouldBeVisible = shouldBeVisible;
	}

	@Override
	protected Waiter spawn () {
		return new ElementWaiter(element, (int) timeout, shouldBeVisible);
	}


	@Override
	protected void doWait () {
		// Integer division turns the timeout into whole seconds: 5000 ms gives 5, while anything
		// under 1000 gives 0.
		WebDriverWait wait = new WebDriverWait(BrowserController.get().driver(), timeout / 1000L, Waiters.pollingInterval);
		wait.until(new ElementFunction());
	}

}
