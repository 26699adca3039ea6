package com.belvodex.istf.verification;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Stream;

import org.testng.annotations.Test;

/**
 * Trims stack traces of assertion errors down to the frames of the tests and their page objects.
 */
public final class StackTraceUtils {

    /**
     * Frames of these packages belong to the JDK, the test runner, the assertion libraries and this
     * framework's own verification code.
     */
    private static final String[] SKIPPED_PREFIXES = {"java.", "javax.", "jdk.", "sun.", "org.testng.", "org.assertj.",
            "org.apache.maven.surefire.", "com.belvodex.istf.verification."};

    private StackTraceUtils() {
    }

    /**
     * @return the frames outside the skipped packages, or the given frames when none is left
     */
    public static StackTraceElement[] filterStackTrace(StackTraceElement[] stackTrace) {
        StackTraceElement[] filtered = Arrays.stream(stackTrace)
                .filter(ste -> Stream.of(SKIPPED_PREFIXES).noneMatch(ste.getClassName()::startsWith))
                .toArray(StackTraceElement[]::new);
        return filtered.length == 0 ? stackTrace : filtered;
    }

    /**
     * Filters the frames and puts a first frame naming the error, so that several traces joined
     * together stay apart.
     */
    public static StackTraceElement[] filterStackTrace(StackTraceElement[] stackTrace, String message) {
        String title = message == null ? "" : message.split("\n", 2)[0];
        return Stream.concat(Stream.of(new StackTraceElement("Failed", title, null, -1)),
                Arrays.stream(filterStackTrace(stackTrace))).toArray(StackTraceElement[]::new);
    }

    public static Optional<StackTraceElement> findTestMethod(StackTraceElement[] stackTrace) {
        return Arrays.stream(stackTrace).filter(StackTraceUtils::isTestMethod).findFirst();
    }

    /**
     * @return true when the frame's method is a TestNG test: annotated itself, or public in a class
     *         annotated with {@link Test}
     */
    public static boolean isTestMethod(StackTraceElement ste) {
        try {
            Class<?> cls = Class.forName(ste.getClassName(), false, Thread.currentThread().getContextClassLoader());
            for (Method method : cls.getMethods()) {
                if (method.getName().equals(ste.getMethodName())
                        && (method.isAnnotationPresent(Test.class) || method.getDeclaringClass().isAnnotationPresent(Test.class))) {
                    return true;
                }
            }
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
        return false;
    }
}
