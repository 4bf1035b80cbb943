/*
 * Holds two values in final fields, read back through getA and getB.
 */
package com.gsl.gwt.shared.util;

public class Pair<A, B> {
    private final A a;
    private final B b;

    public Pair(A a, B b) {
        this.a = a;
        this.b = b;
    }

    public A getA() {
        return a;
    }

    public B getB() {
        return b;
    }
}
