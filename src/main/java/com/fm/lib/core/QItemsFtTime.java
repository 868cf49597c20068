/*
 * A list that records, in changeTime, the time of its last change. clear, both add methods, addAll
 * and remove(int) set it to System.currentTimeMillis() after the list itself has changed. A static
 * helper adds up the track durations of a PlayerTrack collection.
 */
package com.fm.lib.core;

import com.fm.core.PlayerTrack;
import com.fm.libcore4all.utils.CollectionUtilsFm;

import java.util.ArrayList;
import java.util.Collection;

// List that remembers the time of its last change
public class QItemsFtTime<T> extends ArrayList<T> {

    /**
     * Stays 0 until a tracked change, unless the constructor or setChangeTime supplies a value.
     */
    private long changeTime = 0;

    public QItemsFtTime(long time) {
        changeTime = time;
    }

    public QItemsFtTime() {

    }

    /**
     * addAll stamps the copy with the current time, so setChangeTime must come after it to give
     * the copy the source's change time.
     */
    public QItemsFtTime cloneMe() {
        QItemsFtTime result = new QItemsFtTime<>();
        result.addAll(this);
        result.setChangeTime(getChangeTime());
        return result;
    }

    @Override
    public void clear() {
        super.clear();
        changeTime = System.currentTimeMillis();

    }

    @Override
    public boolean add(T item) {
        boolean result = super.add(item);
        changeTime = System.currentTimeMillis();

        return result;
    }

    @Override
    public void add(int index, T item) {
        super.add(index, item);
        changeTime = System.currentTimeMillis();

    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        boolean result = super.addAll(c);
        changeTime = System.currentTimeMillis();

        return result;
    }

    @Override
    public T remove(int index) {
        T result = super.remove(index);
        changeTime = System.currentTimeMillis();

        return result;
    }

    public long getChangeTime() {
        return changeTime;
    }

    public void setChangeTime(long changeTime) {
        this.changeTime = changeTime;
    }

    /**
     * Adds durationSeconds of each element's track, so the result is in seconds; a null or empty
     * collection gives 0.
     */
    static public long getTotalDurationByListSec(Collection<PlayerTrack> queue) {
        long duration = 0;
        if (!CollectionUtilsFm.isEmpty(queue)) {
            for (PlayerTrack playerTrack : queue) {
                duration += playerTrack.getTrack().durationSeconds;
            }
        }
        return duration;
    }
}
