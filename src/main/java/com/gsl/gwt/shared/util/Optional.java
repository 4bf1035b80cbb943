/*
 * Stores absence as a null value, so of(null) behaves exactly like empty(), and get throws on it.
 */
package com.gsl.gwt.shared.util;

import java.util.NoSuchElementException;

/**
 * A value that may be absent; get throws when it is.
 */
public class Optional<T> {
    private final T value;

    /**
     * Private, so instances come only from of and empty.
     */
    private Optional(T value) {
        this.value = value;
    }

    public static <T> Optional<T> of(T value) {
        return new Optional<>(value);
    }

    public static <T> Optional<T> empty() {
        return new Optional<>(null);
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }
}
