/*
 * Finds visible elements that match a caller-given XPath step, at or under the container, and
 * wraps each as a StaticElement, found by position or by contained text.
 */
package com.belvodex.istf.webdriver.controls.collection;

import com.belvodex.istf.config.ClassConfigurator;
import com.belvodex.istf.webdriver.controls.BaseElement;
import com.belvodex.istf.webdriver.controls.StaticElement;
import com.belvodex.istf.webdriver.controls.waiters.Waiter;

import org.openqa.selenium.By;

/**
 * List of labels matching specified xpath template
 */
public class Labels extends AbstractElementCollection<StaticElement> {

	/**
	 * %1$s takes the element XPath and %2$s the visibility predicate. descendant-or-self lets the
	 * container itself match.
	 */
	@ClassConfigurator.Configurable
	private static String allTemplate = "./descendant-or-self::%1$s[%2$s]";

	@ClassConfigurator.Configurable
	private static String byTextTemplate = "[contains(.,'%1$s')]";

	@ClassConfigurator.Configurable
	private static String byIndexTemplate = "[%s]";

	static {
		ClassConfigurator configurator = new ClassConfigurator(Labels.class);
		configurator.applyConfiguration();
	}

	public Labels(BaseElement<?, ?> container, String elementXpath) {
		// Formatting with "%s" in the second slot leaves a placeholder for the base constructor,
		// so "span" gives "./descendant-or-self::span[%s]".
		super(container, String.format(allTemplate, elementXpath, "%s"), byTextTemplate, byIndexTemplate);
	}

	public Labels(By containerLocator, String elementXpath) {
		super(containerLocator, String.format(allTemplate, elementXpath, "%s"), byTextTemplate, byIndexTemplate);
	}

	@Override
	protected StaticElement getElement(By locator, Waiter waiter) {
		return new StaticElement(container, locator, waiter);
	}
}
