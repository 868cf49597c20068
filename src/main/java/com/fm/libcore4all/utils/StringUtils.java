/*
 * Static string test that counts null as empty.
 */
package com.fm.libcore4all.utils;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        // The null check comes first, so isEmpty is never called on null.
        return value == null || value.isEmpty();
    }
}
