/*
 * Names six ways of comparing two dates, strict and inclusive.
 */
package com.belvodex.istf.exec.commons.util;

public enum DateCmpOperation {
	BEFORE,
	BEFORE_OR_EQUAL,
	AFTER,
	AFTER_OR_EQUAL,
	EQUAL,
	NOT_EQUAL;
}
