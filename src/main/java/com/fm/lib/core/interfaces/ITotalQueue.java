/*
 * Declares a queue of TotalMainQTrack items with size, head access, head removal and a full
 * listing.
 */
package com.fm.lib.core.interfaces;

import com.fm.core.TotalMainQTrack;

import java.util.List;

public interface ITotalQueue {
    int size();
    TotalMainQTrack getFirst();
    boolean removeFirst(TotalMainQTrack totalMainQTrack) throws Throwable;
    List<TotalMainQTrack> getAllTracks();
}
