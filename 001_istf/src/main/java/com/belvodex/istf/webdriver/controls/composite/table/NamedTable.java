package com.belvodex.istf.webdriver.controls.composite.table;

import com.belvodex.istf.webdriver.controls.BaseElement;
import com.belvodex.istf.webdriver.controls.Named;
import com.belvodex.istf.webdriver.controls.waiters.Waiter;
import com.belvodex.istf.webdriver.controls.waiters.Waiters;

import org.openqa.selenium.By;

/**
 * A {@code Table} with column names provided by the specified class extending {@code Enum}.
 * @param <E> Must extend {@code Enum}.
 */
public class NamedTable<E extends Enum<E> & Named> extends Table {

	public NamedTable(String name, By locator) {
		this(name, null, locator);
	}

	public NamedTable(String name, By locator, Waiter waiter) {
		this(name, null, locator, waiter);
	}

	public NamedTable(String name, BaseElement<?, ?> parent, By locator) {
		this(name, parent, locator, Waiters.DEFAULT);
	}

	/**
	 * The name is set after the superclass constructor runs, and the other constructors pass a
	 * null parent and the default waiter by delegating here.
	 */
	public NamedTable(String name, BaseElement<?, ?> parent, By locator, Waiter waiter) {
		super(parent, locator, waiter);
		setName(name);
	}

	public Column getColumn (E column) {
		// The cast through Named is what lets the enum constant supply the header text that the
		// string lookup expects.
		return getColumn(((Named) column).getName());
	}
}
