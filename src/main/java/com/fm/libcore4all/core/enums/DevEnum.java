/*
 * Each constant carries a name string equal to its own constant name, which getName returns.
 */
package com.fm.libcore4all.core.enums;

/**
 * Marker messages for developer-only log entries.
 */
public enum DevEnum {
    SPAM_MESSAGE("SPAM_MESSAGE"),
    NEED_TO_REMOVE_BEFORE_COMMIT("NEED_TO_REMOVE_BEFORE_COMMIT");

    private final String name;

    DevEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
