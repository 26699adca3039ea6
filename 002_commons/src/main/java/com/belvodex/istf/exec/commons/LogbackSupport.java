package com.belvodex.istf.exec.commons;

import com.belvodex.istf.exec.commons.util.ClassUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Support methods for Logback.
 */
public class LogbackSupport {

    private static final Logger log = LoggerFactory.getLogger(LogbackSupport.class);

    /**
     * The binder class is resolved reflectively so this compiles and runs even when no binding is
     * on the classpath.
     */
    private static final String LOGBACK_RESET_CLASS_NAME    = "org.slf4j.impl.StaticLoggerBinder";
    private static final String LOGBACK_RESET_METHOD_NAME   = "reset";

    /**
     * Serializes resets so two threads never reset the logging context at once.
     */
    private static final Object logbackLock = new Object();

    public static void resetLogbackConfiguration() {
        synchronized (logbackLock) {
            try {
                // NOTE:
                // The binder class is looked up by name on each call so that no static reference
                // to StaticLoggerBinder is kept.
                Class<?> targetClass = ClassUtils.getClassByName(LOGBACK_RESET_CLASS_NAME, LoggerFactory.class.getClassLoader());
                ClassUtils.invokeStaticMethod(targetClass, LOGBACK_RESET_METHOD_NAME, true, null, null);
                log.info("Logback has been reset");
            } catch (final Throwable t) {
                // Any failure, including a missing class or method, is logged and swallowed so a
                // reset never aborts the caller.
                log.warn(t.toString(), t);
            }
        }
    }

}
