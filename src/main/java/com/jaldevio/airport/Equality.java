/*
 * Holds a static null-safe comparison helper; the class cannot be instantiated.
 */
package com.jaldevio.airport;

final class Equality {
    private Equality() {
    }

    /**
     * Null-safe equality: two nulls are the same.
     */
    static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
