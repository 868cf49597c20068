/*
 * Hands out sequence numbers shared between threads: each synchronized increment moves the value
 * on by one and returns the new value, so the first call gives 1.
 */
package com.fm.libcore4all.core;

/**
 * Counter that starts at 0 and wraps round to 0 after Long.MAX_VALUE instead of overflowing.
 */
public class CyclicLongSequence {

    private long currentValue = 0L;

    public synchronized long increment() {
        // At Long.MAX_VALUE the next call returns 0, so the value never goes negative.
        if (currentValue == Long.MAX_VALUE) {
            currentValue = 0L;
        } else {
            currentValue++;
        }
        return currentValue;
    }

    public synchronized long getCurrentValue() {
        return currentValue;
    }
}
