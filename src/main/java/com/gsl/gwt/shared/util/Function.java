/*
 * Single-method functional interface that the list helpers take for mappings, keys and predicates.
 */
package com.gsl.gwt.shared.util;

/**
 * A function from A to B; predicates are functions to Boolean.
 */
@FunctionalInterface
public interface Function<A, B> {
    B apply(A a);
}
