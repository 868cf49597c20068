/*
 * Treats null and an empty collection alike, so callers need no separate null check.
 */
package com.fm.libcore4all.utils;

import java.util.Collection;

public final class CollectionUtilsFm {

    private CollectionUtilsFm() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
