/*
 * Finds visible text inputs, inputs with a textbox role and textareas under a container, and wraps
 * them as TextBox controls.
 */
package com.belvodex.istf.webdriver.controls.collection;

import com.belvodex.istf.config.ClassConfigurator;
import com.belvodex.istf.webdriver.controls.BaseElement;
import com.belvodex.istf.webdriver.controls.TextBox;
import com.belvodex.istf.webdriver.controls.waiters.Waiter;

import org.openqa.selenium.By;

public class TextBoxes extends AbstractElementCollection<TextBox> {

	/**
	 * Both %1$s slots receive the same visibility predicate from the base constructor.
	 */
	@ClassConfigurator.Configurable
	private static String allTemplate = "./descendant::*[self::input[(@type='text' or @role='textbox') and %1$s] or self::textarea[%1$s]]";

	/**
	 * Matches exactly on the value attribute or on the element's text. For example, get("abc")
	 * finds an input whose value attribute is abc, or a textarea whose content is abc.
	 */
	@ClassConfigurator.Configurable
	private static String byTextTemplate = "[@value='%1$s' or .='%1$s']";

	@ClassConfigurator.Configurable
	private static String byIndexTemplate = "[%s]";

	static {
		ClassConfigurator configurator = new ClassConfigurator(TextBoxes.class);
		configurator.applyConfiguration();
	}

	public TextBoxes(BaseElement<?, ?> container) {
		super(container, allTemplate, byTextTemplate, byIndexTemplate);
	}

	public TextBoxes(By containerLocator) {
		super(containerLocator, allTemplate, byTextTemplate, byIndexTemplate);
	}

	@Override
	protected TextBox getElement(By locator, Waiter waiter) {
		return new TextBox(container, locator, waiter);
	}
}
