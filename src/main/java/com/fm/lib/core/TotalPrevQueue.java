/*
 * Keeps a history of earlier tracks, newest at index 0, capped at 50 entries. addNext stores a
 * clone of each track and drops the oldest when the queue is full. pollFirst and removeLast
 * confirm through AnyValueCheckers that the size really changed.
 */
package com.fm.lib.core;

import com.fm.core.TotalMainQTrack;
import com.fm.lib.core.interfaces.ITotalQueue;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.SerializationUtils;

import java.util.ArrayList;
import java.util.List;

public class TotalPrevQueue implements ITotalQueue {

    public static final String TAG  = TotalPrevQueue.class.getName();

    /**
     * Checked in addNext: at 50 entries the last one is removed before the insert, so the size
     * stays at 50.
     */
    private static final int PREV_QUEUE_MAX_SIZE = 50;

    private List<TotalMainQTrack> items = new ArrayList<>();

    public TotalPrevQueue() {
    }

    /**
     * Fills the list from a copy made by SerializationUtils.cloneCollectionAsSafe, not from the
     * caller's objects.
     */
    public TotalPrevQueue(IAppLogger appLogger, List<TotalMainQTrack> items) {
        this.items.clear();
        List<TotalMainQTrack> clonedList = this.getSerializationUtils().cloneCollectionAsSafe(appLogger, items, false);
        this.items.addAll(clonedList);
    }



    /**
     * A separate protected method, so a subclass can supply another SerializationUtils.
     */
    protected SerializationUtils getSerializationUtils() {
        return SerializationUtils.getInstance();
    }

    public boolean isEmpty() {
        return CollectionUtilsFm.isEmpty(this.items);
    }


    @Override
    public int size() {
        return this.items.size();
    }

    @Override
    public TotalMainQTrack getFirst() {

        TotalMainQTrack result = null;

        if(!CollectionUtilsFm.isEmpty(this.items)) {

            result = this.items.get(0);

        }

        return result;
    }



    protected TotalMainQTrack pollFirst() throws Throwable {


        TotalMainQTrack result = null;

        if(!CollectionUtilsFm.isEmpty(this.items)) {
            int size1 = this.items.size();
            result = this.items.get(0);
            this.items.remove(0);
            int size2 =  this.items.size();
            AnyValueCheckers.throwIfSizesIsEquals(size1, size2);
        }

        return result;
    }



    protected void removeLast() throws Throwable {

        if(!CollectionUtilsFm.isEmpty(this.items)) {
            int size1 = this.items.size();
            this.items.remove(size1 - 1);
            int size2 =  this.items.size();
            AnyValueCheckers.throwIfSizesIsEquals(size1, size2);
        }
    }

    @Override
    public boolean removeFirst(TotalMainQTrack nextTrack) throws Throwable {

        TotalMainQTrack item = this.pollFirst();
        return item != null;
    }

    public void addNext(IAppLogger appLogger, TotalMainQTrack item) throws Throwable {


        if(item != null) {
            if(this.items.size() >= PREV_QUEUE_MAX_SIZE) {
                this.removeLast();
            }
            TotalMainQTrack clonedItem = TotalMainQTrack.clone(item);
            this.items.add(0, clonedItem);
        }
    }

    public void clear() {
        this.items.clear();
    }

    public TotalPrevQueue cloneMe(IAppLogger appLogger) {
       return new TotalPrevQueue(appLogger, this.items);
    }

    @Override
    public List<TotalMainQTrack> getAllTracks() {

        List<TotalMainQTrack> result = new ArrayList<>();

        if(!this.isEmpty()) {
            result.addAll(this.items);
        }
        return result;
    }
}
