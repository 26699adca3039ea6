/*
 * Declares a store of typed values for a running test. Local and non-local variants of set, get,
 * get-with-factory, get-with-type and remove sit beside a lock object per key, the context's name
 * and its owner thread id. Values are addressed by Key, whose identity is its name string alone.
 */
package com.belvodex.istf.exec.core;

import com.belvodex.istf.exec.commons.util.ObjectUtils;

import java.util.concurrent.Callable;

public interface TestContext {

    //---- context specific ----
    <T> void setLocalValue(Key<T> key, T value);

    <T> T getLocalValue(Key<T> key);

    <T> T getLocalValue(Key<T> key, Callable<T> factory);

    <T, ST extends T> T getLocalValue(Key<T> key, Class<ST> valueType);

    <T> T removeLocalValue(Key<T> key);

    Object getLock(Key<?> key);

    <T> void setValue(Key<T> key, T value);

    <T> T getValue(Key<T> key);

    <T> T getValue(Key<T> key, Callable<T> factory);

    <T, ST extends T> T getValue(Key<T> key, Class<ST> valueType);

    <T> T removeValue(Key<T> key);

    //---- meta-info ----

    String getName();

    long getOwnerThreadId();

    /**
     * Equality and hashing use only the name, so the type parameter plays no part: keys with the
     * same name but different T are equal.
     */
    final class Key<T> {
        private final String name;

        public Key(String name) {
            this.name = name;
        }

        public Key(Class<?> containerClass) {
            this(containerClass.getName());
        }

        /**
         * The sub key follows the fully qualified class name after "#", so new Key(Foo.class, "x")
         * equals new Key(Foo.class.getName() + "#x").
         */
        public Key(Class<?> containerClass, String subKey) {
            this(containerClass.getName() + "#" + subKey);
        }

        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }

            Key<?> other = (Key<?>) obj;
            return ObjectUtils.equal(this.name, other.name);
        }

        @Override
        public int hashCode() {
            return ObjectUtils.hashCode(name);
        }
    }
}
