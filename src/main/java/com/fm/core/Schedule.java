/*
 * Keeps one day's blocks sorted by start second, set once at construction, and hands them out only
 * as copies.
 */
package com.fm.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * One day of a week schedule. Two schedules are equal when they hold equal blocks.
 */
public class Schedule implements Serializable {

    /**
     * Kept in time order.
     */
    private final ArrayList<ScheduleBlock> blocks = new ArrayList<>();

    public Schedule(List<ScheduleBlock> blocks) {
        this.blocks.addAll(blocks);
        // The sort is stable, so blocks with equal starts keep the order they were given, and
        // equals depends on that order too.
        this.blocks.sort(Comparator.comparingInt(ScheduleBlock::getStart));
    }

    /**
     * The day's blocks in time order.
     */
    public ArrayList<ScheduleBlock> getFlatView() {
        // A new list on each call, so callers cannot reorder the held list or add to it.
        return new ArrayList<>(blocks);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || (other instanceof Schedule && blocks.equals(((Schedule) other).blocks));
    }

    @Override
    public int hashCode() {
        return blocks.hashCode();
    }
}
