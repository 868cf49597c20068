/*
 * Pairs a value with a time in ms, each kept in its own volatile field so that every reader sees
 * the latest write.
 */
package com.fm.libcore4all.core;

/**
 * A value together with the time, in ms, when it was last updated.
 */
public class ValueFtUpdatingTime {

    /**
     * The two fields are read and written one at a time, and no lock ties a value to its time.
     */
    private volatile Object value;
    private volatile long updatingTime;

    public ValueFtUpdatingTime(Object value, long updatingTime) {
        this.value = value;
        this.updatingTime = updatingTime;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public long getUpdatingTime() {
        return updatingTime;
    }

    public void setUpdatingTime(long updatingTime) {
        this.updatingTime = updatingTime;
    }
}
