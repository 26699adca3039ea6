/*
 * Builds XPath locators for one kind of visible control under a container and turns them into
 * control objects, found by text or by 1-based position. Subclasses supply the XPath templates and
 * a factory method. get formats the text or index into the stored template and passes the
 * resulting locator, relative to the container, to that factory.
 */
package com.belvodex.istf.webdriver.controls.collection;

import com.belvodex.istf.config.ClassConfigurator;
import com.belvodex.istf.config.HasConfiguration;
import com.belvodex.istf.webdriver.ByT;
import com.belvodex.istf.webdriver.controls.BaseElement;
import com.belvodex.istf.webdriver.controls.LocatorHelpers;
import com.belvodex.istf.webdriver.controls.StaticElement;
import com.belvodex.istf.webdriver.controls.waiters.Waiter;
import com.belvodex.istf.webdriver.controls.waiters.Waiters;

import org.openqa.selenium.By;

/**
 * 	Defines list of controls defined by single locator & has methods for obtaining control by index and/or value
 */
public abstract class AbstractElementCollection<T extends BaseElement<?, ?>> implements HasConfiguration{

	protected BaseElement<?, ?> container;

	@ClassConfigurator.Configurable
	protected ByT byTextControlsLocator;

	@ClassConfigurator.Configurable
	protected ByT byIndexControlsLocator;

	private ClassConfigurator config;

	/**
	 * Excludes elements whose class attribute is exactly 'hidden' or 'invisible'. It also excludes
	 * any element that matches the LocatorHelpers display or visibility condition, either itself
	 * or through an ancestor.
	 */
	protected static final String IS_VISIBLE_OPTION = new StringBuilder()
		.append("not(@class='hidden' or @class='invisible') and not(ancestor-or-self::*[")
		.append(LocatorHelpers.STYLE_DISPLAY_NONE).append("]) ").append("and not(ancestor-or-self::*[")
		.append(LocatorHelpers.STYLE_VISIBILITY_HIDDEN).append("])")
		.toString();

	protected AbstractElementCollection(BaseElement<?, ?> container, String allXpathTemplate, String byTextXpathTemplate, String byIndexXpathTemplate) {
		this.container = container;
		// Every %s in the subclass's base template receives the visibility predicate. The text or
		// index template is then appended with its own placeholder left for ByT.format.
		String allXpath = String.format(allXpathTemplate, IS_VISIBLE_OPTION);
		byTextControlsLocator = ByT.xpath(allXpath+byTextXpathTemplate);
		byIndexControlsLocator = ByT.xpath(allXpath+byIndexXpathTemplate);
		// Created after the locators are built, so a named configuration applied later overrides
		// them.
		config = new ClassConfigurator(this);
	}

	protected AbstractElementCollection(By containerLocator, String allXpathTemplate, String byTextXpathTemplate, String byIndexXpathTemplate) {
		this(new StaticElement(containerLocator), allXpathTemplate, byTextXpathTemplate, byIndexXpathTemplate);
	}

	@Override
	public AbstractElementCollection<T> applyConfiguration(String configurationName) {
		return (AbstractElementCollection<T>) config.applyConfiguration(configurationName);
	}

	protected abstract T getElement(By locator, Waiter waiter);

	public T get(String text) {
		return getElement(byTextControlsLocator.format(text), Waiters.DEFAULT);
	}

	public T get(String text, Waiter waiter) {
		return getElement(byTextControlsLocator.format(text), waiter);
	}

	/**
	 * XPath positions start at 1, which is why getFirst passes 1. The position counts only among
	 * the visible controls that match.
	 */
	public T get(int index) {
		return getElement(byIndexControlsLocator.format(index), Waiters.DEFAULT);
	}

	public T get(int index, Waiter waiter) {
		return getElement(byIndexControlsLocator.format(index), waiter);
	}

	public T getFirst() {
		return get(1);
	}
}
