package com.belvodex.istf.exec.testng.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Sets the thread-limiter priority of a test method, or of every test method of a class; read when
 * thread-limiter.enable-priorities is on.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface PefTest {
    int threadPriority() default 0;
}
