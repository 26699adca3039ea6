/*
 * Stands in for a row that a table lookup did not find. It reports itself as not present, not
 * visible and not enabled, and its value is an empty list.
 */
package com.belvodex.istf.webdriver.controls.composite.table;

import java.util.ArrayList;
import java.util.List;

import org.openqa.selenium.By;

/**
 * Represents a row that does not exist on the webpage
 */
public class NoRow extends Row {
	private String message;
	
	NoRow(Table parent, String message) {
		super(parent, By.tagName("*"));
		this.message = message;
	}
	
	@Override
	public String toString() {
		// The message passed by the caller explains why the row is missing, so printing a NoRow in
		// a failure shows that reason.
		return "<Non-existent row (" + message + ")>";
	}
	
	@Override
	public boolean isPresent() {
		return false;
	}
	
	@Override 
	public boolean isVisible() {
		return false;
	}
	
	@Override 
	public boolean isEnabled() {
		return false;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	protected List<String> getRawValue() {
		return new ArrayList<>();
	}
	
}
