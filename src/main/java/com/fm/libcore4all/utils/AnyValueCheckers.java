/*
 * Turns a condition into a thrown plain Exception, so that a caller can stop a step with one call.
 * Each check returns silently when its condition does not hold.
 */
package com.fm.libcore4all.utils;

import java.util.Collection;

/**
 * Assertions that throw an Exception when their condition holds.
 */
public final class AnyValueCheckers {

    private AnyValueCheckers() {
    }

    /**
     * The message shows the shared size, so sizes 3 and 3 give "Sizes must differ, but both are
     * 3", while 3 and 4 pass.
     */
    public static void throwIfSizesIsEquals(int size1, int size2) throws Exception {
        if (size1 == size2) {
            throw new Exception(String.format("Sizes must differ, but both are %s", size1));
        }
    }

    public static void throwIfCollectionIsEmpty(Collection<?> collection) throws Exception {
        // A null collection counts as empty, so it throws as well.
        if (CollectionUtilsFm.isEmpty(collection)) {
            throw new Exception("Collection must not be empty");
        }
    }

    public static void throwIfStringIsEmpty(String value) throws Exception {
        // Both null and "" throw, while a string made only of spaces passes.
        if (StringUtils.isEmpty(value)) {
            throw new Exception("String must not be empty");
        }
    }

    /**
     * throwIfTrue and throwIfFalse are mirror images, and only their messages tell a failure of
     * one from a failure of the other.
     */
    public static void throwIfTrue(boolean condition) throws Exception {
        if (condition) {
            throw new Exception("Condition must be false");
        }
    }

    public static void throwIfFalse(boolean condition) throws Exception {
        if (!condition) {
            throw new Exception("Condition must be true");
        }
    }
}
