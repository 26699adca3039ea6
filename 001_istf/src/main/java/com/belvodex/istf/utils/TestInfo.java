package com.belvodex.istf.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime so the annotation can be read by reflection from test methods.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface TestInfo {
	/**
	 * Test case ids the scenario is linked to
	 */
	String[] testCaseId() default {};

	/**
	 * Component with which the scenario is connected
	 */
	String component() default "";
	
}
