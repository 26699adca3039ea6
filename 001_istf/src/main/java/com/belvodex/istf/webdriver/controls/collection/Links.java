/*
 * Finds visible anchors with non-empty text under a container and wraps them as Link controls,
 * found by position or by text.
 */
package com.belvodex.istf.webdriver.controls.collection;

import com.belvodex.istf.config.ClassConfigurator;
import com.belvodex.istf.webdriver.controls.BaseElement;
import com.belvodex.istf.webdriver.controls.Link;
import com.belvodex.istf.webdriver.controls.waiters.Waiter;

import org.openqa.selenium.By;

public class Links extends AbstractElementCollection<Link> {

	/**
	 * The .!='' test skips anchors whose text content is empty.
	 */
	@ClassConfigurator.Configurable
	private static String allTemplate = "./descendant::a[.!='' and %s]";

	/**
	 * This is a contains match, so get("Help") also matches a link reading "Help center".
	 */
	@ClassConfigurator.Configurable
	private static String byTextTemplate = "[contains(.,'%s')]";

	@ClassConfigurator.Configurable
	private static String byIndexTemplate = "[%s]";

	static {
		ClassConfigurator configurator = new ClassConfigurator(Links.class);
		configurator.applyConfiguration();
	}

	public Links(BaseElement<?, ?> container) {
		super(container, allTemplate, byTextTemplate, byIndexTemplate);
	}

	public Links(By containerLocator) {
		super(containerLocator, allTemplate, byTextTemplate, byIndexTemplate);
	}

	@Override
	protected Link getElement(By locator, Waiter waiter) {
		return new Link(container, locator, waiter);
	}
}
