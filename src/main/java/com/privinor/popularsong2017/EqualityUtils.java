package com.privinor.popularsong2017;

final class EqualityUtils {

    private EqualityUtils() {
    }

    /**
     * Two nulls are equal; otherwise equals decides.
     */
    static boolean equal(Object a, Object b) {
        return (a == b) || ((a != null) && a.equals(b));
    }
}
