/*
 * Holds two values in final fields set once by the constructor; nulls are accepted and the getters
 * return each one as given.
 */
package com.lanralin.instavoip.android.softphone.utils;

/**
 * Two values kept together.
 */
public class Pair<A, B> {
    private final A element0;
    private final B element1;

    public Pair(A element0, B element1) {
        this.element0 = element0;
        this.element1 = element1;
    }

    public A getElement0() {
        return element0;
    }

    public B getElement1() {
        return element1;
    }
}
