package com.belvodex.istf.timesetter.client;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import static java.lang.String.format;

/**
 * Final class for useful and common system methods unrelated to time client functionality.
 */
public final class Utils {

    /**
     * Null and the empty string are treated alike. A whitespace-only string counts as not empty.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * A wrapper for the {@link System#getProperty(String, String)} method
     *
     * @param propertyName the name of the system property
     * @param defaultValue a default value (if the property is not set)
     *
     * @return value associated with the specified system property
     */
    public static String getSystemProperty(String propertyName, String defaultValue) {
        return System.getProperty(propertyName, defaultValue);
    }

    /**
     * A wrapper for the {@link Boolean#parseBoolean(String)} method
     *
     * @param source source string
     * @param defaultValue a default value (if empty)
     *
     * @return boolean value represented by the string from the 'source'
     */
    public static boolean convertStringToBoolean(String source, boolean defaultValue) {
        // Only null or empty input falls back to the default. Any other text that is not "true",
        // ignoring case, parses to false rather than to the default.
        return !isEmpty(source) ?
                Boolean.parseBoolean(source) : defaultValue;
    }

    /**
     * A wrapper for the {@link Long#parseLong(String)} method
     *
     * @param source source string
     * @param defaultValue a default value (if empty)
     *
     * @return long value represented by the string from the 'source'
     */
    public static long convertStringToLong(String source, long defaultValue) {
        // Non-numeric or out-of-range text throws NumberFormatException; the default is used only
        // for null or empty input.
        return !isEmpty(source) ?
                Long.parseLong(source) : defaultValue;
    }

    /**
     * A wrapper for the {@link Integer#parseInt(String)} method
     *
     * @param source source string
     * @param defaultValue a default value (if source is empty)
     *
     * @return int value represented by the string from the 'source'
     */
    public static int convertStringToInt(String source, int defaultValue) {
        // Like the long variant, only null or empty input takes the default. Malformed text, or a
        // value beyond the int range such as "3000000000", throws NumberFormatException.
        return !isEmpty(source) ?
                Integer.parseInt(source) : defaultValue;
    }

    /**
     * Returns true if the specified objects are equal, otherwise returns false.
     *
     * @param o1 first object to check for equality
     * @param o2 second object to check for equality
     *
     * @return boolean value equals to 'true' if given objects are equal, or 'false' otherwise
     */
    public static boolean equal(Object o1, Object o2) {
        // The identity check handles the case where both are null, or both are the same object,
        // before equals is called.
        return o1 == o2 ||
                (o1 != null && o2 != null && o1.equals(o2));
    }

    /**
     * Checks an object for null.
     *
     * @param obj object for checking
     * @param errMsg message for the exception, thrown in case the 'obj' is null.
     *
     * @throws NullPointerException if given object is null.
     */
    public static void requireNonNull(Object obj, String errMsg) {
        if (obj == null) {
            throw new NullPointerException(errMsg);
        }
    }

    /**
     * A wrapper for the {@link System#nanoTime()} method
     *
     * @return current value of the running Java Virtual Machine's high-resolution time source, in nanoseconds
     */
    public static long getSystemNanoTime() {
        return System.nanoTime();
    }

    /**
     * A wrapper for the {@link LocalDateTime#now()} method
     *
     * @return a local date-time from the system clock in the default time-zone
     */
    public static LocalDateTime nowLocalDateTime() {
        return LocalDateTime.now();
    }

    /**
     * A wrapper for the {@link TimeUnit#toMillis(long)} method.
     *
     * @param nanos a source value to convert to milliseconds
     *
     * @return the number of milliseconds represented by the nanos
     */
    public static long convertNanosToMillis(long nanos) {
        // Conversion truncates toward zero: 1,999,999 ns gives 1 ms.
        return TimeUnit.NANOSECONDS.toMillis(nanos);
    }

    /**
     * A wrapper for the {@link LocalDateTime#parse(CharSequence, DateTimeFormatter)}
     *
     * @param dateTimeSource source datetime in string form
     * @param dateTimeFormatter pattern for datetime in string format
     *
     * @return a local date-time parsed from the dateTimeSource
     */
    public static LocalDateTime parseLocalDateTime(String dateTimeSource, DateTimeFormatter dateTimeFormatter) {
        return LocalDateTime.parse(dateTimeSource, dateTimeFormatter);
    }

    /**
     * A wrapper for the {@link LocalDateTime#format(DateTimeFormatter)}
     *
     * @param dateTime a source datetime
     * @param dateTimeFormatter pattern for datetime in string format
     *
     * @return a string representation of dateTime
     */
    public static String formatLocalDateTime(LocalDateTime dateTime, DateTimeFormatter dateTimeFormatter) {
        return dateTime.format(dateTimeFormatter);
    }

    /**
     * An auxiliary method for reading the property 'propertyName'
     * from a resource 'resourceName'.
     *
     * @param propertyName name of the property for reading
     * @param resourceName name of the resource where the property is supposed to be stored
     * @return the property value
     */
    public static String loadPropertyFromResource(String propertyName, String resourceName) {
        // Any read failure is rethrown unchecked with the property and resource names. A property
        // missing from a resource that loads fine returns null, not an exception.
        try {
            Properties properties = loadPropertiesFromResource(resourceName);
            return properties.getProperty(propertyName);
        } catch (Exception e) {
            throw new RuntimeException(format("Cannot read property (property: '%s', resource: '%s')", propertyName, resourceName), e);
        }
    }

    /**
     * Loads name - value pairs from a classpath resource.
     *
     * @param resourceName resource containing name - value pairs in text form
     *
     * @return the properties read from the resource
     *
     * @throws IOException if the resource cannot be found or read
     */
    public static Properties loadPropertiesFromResource(String resourceName) throws IOException {
        // getResourceAsStream returns null rather than throwing when the resource is absent, so
        // the null check turns that case into an IOException. try-with-resources skips close when
        // the stream is null.
        try (InputStream in = Utils.class.getResourceAsStream(resourceName)) {
            if (in == null) {
                throw new IOException(format("Failed to locate resource: %s", resourceName));
            }

            Properties properties = new Properties();
            properties.load(in);

            return properties;
        }
    }

    /**
     * Gets class by the given name
     *
     * @param className name of the class which should be loaded
     *
     * @return the Class object for given className
     *
     * @throws ClassNotFoundException if there was no class with the given name
     */
    public static Class<?> getClassByName(String className) throws ClassNotFoundException {
        // Uses the caller's class loader and initializes the class, so its static initializers run
        // here.
        return Class.forName(className);
    }

    /**
     * Checks that the given 'baseClass' is the same as or a supertype of the 'subClass'.
     *
     * @param baseClass base class representation
     * @param subClass subclass representation
     *
     * @throws RuntimeException if the subClass is not assignable to the 'baseClass'
     */
    public static void verifyInheritance(Class<?> baseClass, Class<?> subClass) throws RuntimeException {
        if (!baseClass.isAssignableFrom(subClass)) {
            throw new RuntimeException(format("'%s' is not a subclass for '%s'", subClass.getName(), baseClass.getName()));
        }
    }

    /**
     * A wrapper for the {@link Class#getDeclaredMethod(String, Class[])} method.
     *
     * @param targetClass of the method
     * @param methodName name of the method
     * @param methodArgTypes types of the method arguments
     *
     * @return the {@link Method} object for the declared method
     *
     * @throws NoSuchMethodException if given methodName is absent
     */
    public static Method getMethod(Class<?> targetClass, String methodName, Class<?>... methodArgTypes) throws NoSuchMethodException {
        // getDeclaredMethod finds only methods declared on targetClass itself, not inherited ones;
        // with no argument types given, only a no-argument overload matches.
        return targetClass.getDeclaredMethod(methodName, methodArgTypes);
    }

    /**
     * A wrapper for the {@link Method#invoke(Object, Object...)} method
     * for an invocation of a static method.
     *
     * @param method the static java method for calling
     * @param methodArgs arguments of the method
     *
     * @return an object representing the returned value
     *
     * @throws IllegalAccessException when the target method could not be accessed
     * @throws InvocationTargetException when the underlying method throws an exception
     */
    public static <T> T invokeStaticMethod(Method method, Object... methodArgs) throws IllegalAccessException, InvocationTargetException {
        // A null receiver works only for static methods; for an instance method, Method.invoke
        // throws NullPointerException. The unchecked cast to T is not verified here, so a wrong
        // type fails later at the caller's assignment.
        return (T) method.invoke(null, methodArgs);
    }
}
