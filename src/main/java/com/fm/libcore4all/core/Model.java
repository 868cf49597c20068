/*
 * Holds one volatile reference, so a value set on one thread is seen by the next read on any other
 * thread.
 */
package com.fm.libcore4all.core;

/**
 * Holder of one value. Callers also lock on the holder itself, so the value can be replaced while
 * every thread keeps the same lock object.
 */
public class Model<T> {

    /**
     * Each get sees the latest set, but a get followed by a set is not atomic unless the caller
     * holds the lock on the holder.
     */
    private volatile T object;

    public Model(T object) {
        this.object = object;
    }

    public T getObject() {
        return object;
    }

    public void setObject(T object) {
        this.object = object;
    }
}
