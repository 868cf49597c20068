package com.fm.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * One day of a week schedule. Two schedules are equal when they hold equal blocks.
 */
public class Schedule implements Serializable {

    private final ArrayList<ScheduleBlock> blocks = new ArrayList<>();

    public Schedule(List<ScheduleBlock> blocks) {
        this.blocks.addAll(blocks);
    }

    /**
     * The day's blocks in time order.
     */
    public ArrayList<ScheduleBlock> getFlatView() {
        ArrayList<ScheduleBlock> result = new ArrayList<>(blocks);
        result.sort(Comparator.comparingInt(ScheduleBlock::getStart));
        return result;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || (other instanceof Schedule && getFlatView().equals(((Schedule) other).getFlatView()));
    }

    @Override
    public int hashCode() {
        return getFlatView().hashCode();
    }
}
