/*
 * Static reflection helpers that build on each other: getClassByName feeds castClass, which checks
 * assignability before an unchecked cast. getField, getMethod and getConstructor look only at
 * members declared on the given class and can lift access checks. The value, invoke and
 * createObject helpers then use those members. The annotation search climbs superclasses, and
 * loadSubClasses passes the base type to ServiceLoader.
 */
package com.belvodex.istf.exec.commons.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ServiceLoader;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

public final class ClassUtils {

	/**
	 * Loads through the class loader that defined ClassUtils and initialises the class, so its
	 * static initialisers run during this lookup.
	 */
	public static Class<?> getClassByName(String className) throws ClassNotFoundException {
		return Class.forName(className);
	}

	/**
	 * Passes true for initialisation, matching the one-argument overload but with the caller's
	 * loader.
	 */
	public static Class<?> getClassByName(String className, ClassLoader loader) throws ClassNotFoundException {
		return Class.forName(className, true, loader);
	}

	/**
	 * A name that loads but is not a subtype of baseClass throws RuntimeException, not
	 * ClassNotFoundException.
	 */
	public static <T, ST extends T> Class<ST> getClassByName(Class<T> baseClass, String subClassName) throws ClassNotFoundException {
		Class<?> subClass = getClassByName(subClassName);
		return castClass(baseClass, subClass);
	}

	/**
	 * The cast to Class<ST> happens only after verifyInheritance passes; ST itself is inferred at
	 * the call site and is never checked.
	 */
	@SuppressWarnings("unchecked")
	public static <T, ST extends T> Class<ST> castClass(Class<T> baseClass, final Class<?> subClass) throws RuntimeException {
		verifyInheritance(baseClass, subClass);
		return (Class<ST>) subClass;
	}

	/**
	 * True also when both classes are the same, and for an interface implemented anywhere up the
	 * hierarchy.
	 */
	public static boolean checkInheritance(final Class<?> baseClass, final Class<?> subClass) {
		return baseClass.isAssignableFrom(subClass);
	}

	/**
	 * Example: baseClass Number and subClass String throws with "'java.lang.String' is not a
	 * subclass for 'java.lang.Number'".
	 */
	public static void verifyInheritance(final Class<?> baseClass, final Class<?> subClass) throws RuntimeException {
		if (!baseClass.isAssignableFrom(subClass)) {
			throw new RuntimeException(String.format("'%s' is not a subclass for '%s'", subClass.getName(), baseClass.getName()));
		}
	}

	/**
	 * getDeclaredField sees fields declared on targetClass itself, private ones included, but
	 * never inherited ones; a missing name throws NoSuchFieldException.
	 */
	public static Field getField(Class<?> targetClass, String fieldName, boolean setAccessible) throws NoSuchFieldException {
		Field field = targetClass.getDeclaredField(fieldName);
		setAccessible(field, setAccessible);
		return field;
	}

	/**
	 * Matches only methods declared on targetClass with exactly these parameter types; inherited
	 * methods are not found.
	 */
	public static Method getMethod(Class<?> targetClass, String methodName, boolean setAccessible, Class<?>... methodArgTypes) throws NoSuchMethodException {
		Method method = targetClass.getDeclaredMethod(methodName, methodArgTypes);
		setAccessible(method, setAccessible);
		return method;
	}

	public static <T> Constructor<T> getConstructor(Class<T> targetClass, boolean setAccessible, Class<?>... constructorArgTypes) throws NoSuchMethodException {
		Constructor<T> constructor = targetClass.getDeclaredConstructor(constructorArgTypes);
		setAccessible(constructor, setAccessible);
		return constructor;
	}

	/**
	 * Only ever grants access; false leaves the object's current accessibility as it is rather
	 * than revoking it.
	 */
	public static void setAccessible(AccessibleObject accessibleObject, boolean setAccessible) {
		if (setAccessible) {
			accessibleObject.setAccessible(true);
		}
	}

	/**
	 * Reads with a null target, which Field.get accepts only for static fields; an instance field
	 * throws NullPointerException.
	 */
	public static <T> T getStaticFieldValue(Class<?> targetClass, String fieldName, boolean setAccessible) throws NoSuchFieldException, IllegalAccessException {
		Field field = getField(targetClass, fieldName, setAccessible);
		return getObjectFieldValue(field, null);
	}

	public static <T> T getObjectFieldValue(Class<?> targetClass, String fieldName, boolean setAccessible, Object targetObject) throws NoSuchFieldException, IllegalAccessException {
		Field field = getField(targetClass, fieldName, setAccessible);
		return getObjectFieldValue(field, targetObject);
	}

	/**
	 * The cast to T is unchecked, so a wrong T fails with ClassCastException at the caller's
	 * assignment, not here.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getObjectFieldValue(Field field, Object targetObject) throws IllegalAccessException {
		Object resValue = field.get(targetObject);
		return (T) resValue;
	}

	/**
	 * Needs a static method: Method.invoke ignores a null target for static methods and throws
	 * NullPointerException for instance ones.
	 */
	public static <T> T invokeStaticMethod(Class<?> targetClass, String methodName, boolean setAccessible, Class<?>[] methodArgTypes, Object[] methodArgs)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Method targetMethod = getMethod(targetClass, methodName, setAccessible, methodArgTypes);
		return invokeObjectMethod(targetMethod, null, methodArgs);
	}

	public static <T> T invokeObjectMethod(Class<?> targetClass, String methodName, boolean setAccessible, Object targetObject, Class<?>[] methodArgTypes, Object[] methodArgs)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Method targetMethod = getMethod(targetClass, methodName, setAccessible, methodArgTypes);
		return invokeObjectMethod(targetMethod, targetObject, methodArgs);
	}

	/**
	 * Exceptions thrown by the invoked method arrive wrapped in InvocationTargetException; a void
	 * method yields null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T invokeObjectMethod(final Method targetMethod, final Object targetObject, Object... methodArgs)
			throws IllegalAccessException, InvocationTargetException {
		Object resValue = targetMethod.invoke(targetObject, methodArgs);
		return (T) resValue;
	}

	/**
	 * Uses the no-argument constructor without lifting access, so a constructor that ClassUtils
	 * cannot reach fails with IllegalAccessException.
	 */
	public static <T, ST extends T> T createObject(Class<T> baseClass, String subClassName)
			throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
		Class<ST> subClass = getClassByName(baseClass, subClassName);
		Constructor<ST> constructor = getConstructor(subClass, false);
		return createObject(constructor);
	}

	public static <T, ST extends T> ST createObject(Class<T> baseClass, String subClassName, boolean setAccessible, Class<?>[] constructorArgTypes, Object[] constructorArgs)
			throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
		Class<ST> subClass = getClassByName(baseClass, subClassName);
		Constructor<ST> constructor = getConstructor(subClass, setAccessible, constructorArgTypes);
		return createObject(constructor, constructorArgs);
	}

	public static <T> T createObject(Class<T> targetClass, boolean setAccessible)
			throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
		Constructor<T> constructor = getConstructor(targetClass, setAccessible);
		return createObject(constructor);
	}

	public static <T> T createObject(Class<T> targetClass, boolean setAccessible, Class<?>[] constructorArgTypes, Object[] constructorArgs)
			throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
		Constructor<T> constructor = getConstructor(targetClass, setAccessible, constructorArgTypes);
		return createObject(constructor, constructorArgs);
	}

	/**
	 * Exceptions from the constructor body arrive wrapped in InvocationTargetException; an
	 * abstract class gives InstantiationException.
	 */
	public static <T> T createObject(final Constructor<T> constructor, Object... constructorArgs)
			throws InstantiationException, IllegalAccessException, InvocationTargetException {
		return constructor.newInstance(constructorArgs);
	}

	/**
	 * Searches from targetClass up to Object and returns the first match, so a subclass method
	 * wins over a superclass one; interfaces are not searched, and null means nothing matched.
	 */
	public static <A extends Annotation> Method findAnnotationMethodInClassHierarchy(Class<?> targetClass, final Class<A> annotationClass,
																					 final boolean setAccessible, final BiPredicate<Method, A> annotationFilter) {
		Class<?> cl = targetClass;
		while (cl != null) {
			Method method = findAnnotationMethodInClass(cl, annotationClass, setAccessible, annotationFilter);
			if (method != null) {
				return method;
			}
			cl = cl.getSuperclass();
		}
		return null;
	}

	public static <A extends Annotation> Method findAnnotationMethodInClass(Class<?> targetClass, final Class<A> annotationClass,
																			final boolean setAccessible, final BiPredicate<Method, A> annotationFilter) {
		for (Method method : targetClass.getDeclaredMethods()) {
			// A null annotationFilter accepts every annotated method; if several match in one
			// class, getDeclaredMethods order, which is unspecified, decides.
			A annotation = findAnnotationInAnnotatedElement(method, annotationClass, a -> annotationFilter == null || annotationFilter.test(method, a));
			if (annotation != null) {
				setAccessible(method, setAccessible);
				return method;
			}
		}
		return null;
	}

	public static <A extends Annotation> A findAnnotationInAnnotatedElement(final AnnotatedElement element, final Class<A> annotationClass, final Predicate<A> annotationFilter) {
		// getDeclaredAnnotation ignores annotations inherited from superclasses, so only one
		// written directly on the element counts.
		A annotation = element.getDeclaredAnnotation(annotationClass);
		if (annotation != null && (annotationFilter == null || annotationFilter.test(annotation))) {
			return annotation;
		}

		return null;
	}

	/**
	 * The iterable is lazy: providers are located and instantiated while iterating, through the
	 * thread context class loader.
	 */
	public static <T> Iterable<T> loadSubClasses(final Class<T> baseClass) {
		return ServiceLoader.load(baseClass);
	}
}
