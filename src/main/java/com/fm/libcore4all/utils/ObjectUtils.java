/*
 * Equality is left to Objects.equals, which calls equals on the first argument only when that
 * argument is not null.
 */
package com.fm.libcore4all.utils;

import java.util.Objects;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * True when both are null or the first equals the second.
     */
    public static boolean nullSafeEquals(Object object1, Object object2) {
        return Objects.equals(object1, object2);
    }
}
