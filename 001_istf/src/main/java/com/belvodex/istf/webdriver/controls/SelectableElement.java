package com.belvodex.istf.webdriver.controls;

import java.util.List;

/**
 * Provides methods to work with select elements.
 * Should be implemented by all elements with list of available options.
 * <ol>
 * <li>{@link #getAllValues}  - return all possible values.
 * </ol>
 * @param <O> - element value type
 */
public interface SelectableElement<O> {
	
	/**
	 * Returns all possible values.
	 * 
	 * @return all possible control values
	 */
	List<O> getAllValues();
	
}
