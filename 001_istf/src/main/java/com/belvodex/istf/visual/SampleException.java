/*
 * IstfException subtype for visual sampling errors, built from a message only.
 */
package com.belvodex.istf.visual;

import com.belvodex.istf.exceptions.IstfException;

public class SampleException extends IstfException {

	private static final long serialVersionUID = 5032517929081990879L;

	public SampleException(String message) {
		super(message);
	}

}
