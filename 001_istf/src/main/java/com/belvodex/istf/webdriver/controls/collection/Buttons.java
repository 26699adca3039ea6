/*
 * Finds visible submit and button-type elements under a container and wraps each one as a Button
 * sharing that container.
 */
package com.belvodex.istf.webdriver.controls.collection;

import com.belvodex.istf.config.ClassConfigurator;
import com.belvodex.istf.webdriver.controls.BaseElement;
import com.belvodex.istf.webdriver.controls.Button;
import com.belvodex.istf.webdriver.controls.waiters.Waiter;

import org.openqa.selenium.By;

public class Buttons extends AbstractElementCollection<Button> {

	@ClassConfigurator.Configurable
	private static String allTemplate = "./descendant::*[(@type='submit' or @type='button') and %s]";

	/**
	 * %1$s is used twice: get("Save") matches a button whose value is exactly Save or whose text
	 * contains Save. The text must not contain an apostrophe, because it is placed inside single
	 * quotes.
	 */
	@ClassConfigurator.Configurable
	private static String byTextTemplate = "[@value='%1$s' or contains(.,'%1$s')]";

	@ClassConfigurator.Configurable
	private static String byIndexTemplate = "[%s]";

	static {
		ClassConfigurator configurator = new ClassConfigurator(Buttons.class);
		configurator.applyConfiguration();
	}

	public Buttons(BaseElement<?, ?> container) {
		super(container, allTemplate, byTextTemplate, byIndexTemplate);
	}

	public Buttons(By containerLocator) {
		super(containerLocator, allTemplate, byTextTemplate, byIndexTemplate);
	}

	@Override
	protected Button getElement(By locator, Waiter waiter) {
		return new Button(container, locator, waiter);
	}

}
