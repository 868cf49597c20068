/*
 * Keeps at most one PlayerTrack to recover playback from, stamped with the playing position and
 * the success-switched tracks count at the moment it was stored. setTrack replaces the stored
 * track and writes both stamps onto it. clearTracksIfNeed later empties the queue once the count
 * has moved at least COUNT_PASSED_TRACKS past the stamp. Readers get the track wrapped in a new
 * TotalMainQTrack tagged with the subclass's getQueueId, and both removal methods match by track
 * ident.
 */
package com.fm.lib.core;

import com.fm.core.PlayerTrack;
import com.fm.core.TotalMainQTrack;
import com.fm.lib.core.interfaces.IPrivacyQueue;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class OneRecoverQueue implements IPrivacyQueue {

  // =============================================================================================
  // CONSTANTS
  // =============================================================================================

  /**
   * Minimum number of successfully switched tracks since the track was set before it can be cleared
   */
  private static final long COUNT_PASSED_TRACKS = 1L;

  // =============================================================================================
  // INSTANCE FIELD
  // =============================================================================================

  private String TAG = null;

  /**
   * Items
   */
  private QItemsFtTime<PlayerTrack> items = new QItemsFtTime<>();

  // =============================================================================================
  // CONSTRUCTORS
  // =============================================================================================

  public OneRecoverQueue(String tag) {
    TAG = tag;
  }

  // =============================================================================================
  // METHODS
  // =============================================================================================

  // common methods ----------------------------------------------------------------------------------------

  /**
   * Clear
   */
  public void clear() {
    items.clear();
  }

  /**
   * Is empty
   */
  public boolean isEmpty() {
    boolean result = CollectionUtilsFm.isEmpty(items);
    return result;
  }

  /**
   * Set track
   */
  public void setTrack(PlayerTrack playerTrack,
                        long currPlayingTimeMs,
                        long currSuccessSwitchedTracksCountLoc) {
    // A null track is ignored and leaves any stored track in place. Otherwise the previous track
    // is replaced, so the queue never holds more than one item. The clear and the add share one
    // lock on items, so the locked head removal cannot see the list empty between them.
    if (playerTrack != null) {
      synchronized (items) {
        items.clear();
        // Both stamps are written onto the caller's PlayerTrack object, so clearTracksIfNeed later
        // reads the count back from the stored track.
        playerTrack.offsetMs = currPlayingTimeMs;
        playerTrack.currSuccessSwitchedTracksCount = currSuccessSwitchedTracksCountLoc;
        items.add(playerTrack);
      }
    }
  }

  // custom -------------------------------------------------------------------------------------

  /**
   * Clear track if need
   */
  public void clearTracksIfNeed(long currSuccessSwitchedTracksCountLoc) throws Throwable {
    // The ThreadType check runs before any queue access, and anything it throws propagates because
    // the method declares Throwable.
    ThreadType.checkNoVisualThread();
    TotalMainQTrack totalMainQTrack = getFirst();
    if (totalMainQTrack != null) {
      PlayerTrack playerTrack = totalMainQTrack.getPlayerTrack();
      // Counts switches since the track was stored. Stored at 5: a call with 5 gives 0 and keeps
      // it, while a call with 6 gives 1, which reaches COUNT_PASSED_TRACKS and clears it. A
      // smaller current count gives a negative difference and keeps the track.
      long dif = currSuccessSwitchedTracksCountLoc - playerTrack.currSuccessSwitchedTracksCount;
      if (dif >= COUNT_PASSED_TRACKS) {
        // getFirst just found an item, so sizeBefore is at least 1 here; both sizes around the
        // clear are handed to AnyValueCheckers.throwIfSizesIsEquals.
        int sizeBefore = items.size();
        items.clear();
        int sizeAfter = items.size();
        AnyValueCheckers.throwIfSizesIsEquals(sizeBefore, sizeAfter);
      }
    }
  }

  /**
   * Get first
   */
  public TotalMainQTrack getFirst() {
    // Returns null when empty, otherwise a new wrapper around the head, so repeated calls give
    // distinct wrappers for the same track.
    TotalMainQTrack result = null;
    boolean isEmpty = isEmpty();
    if (!isEmpty) {
      PlayerTrack playerTrack = items.get(0);
      result = new TotalMainQTrack(getQueueId(), playerTrack);
    }
    return result;
  }

  /**
   * Get all tracks
   */
  public List<TotalMainQTrack> getAllTracks() {
    // Returns a new list, empty rather than null when nothing is stored, with one wrapper per
    // stored track.
    List<TotalMainQTrack> result = new ArrayList<>();
    boolean isEmpty = isEmpty();
    if (!isEmpty) {
      for (PlayerTrack playerTrack : items) {
        TotalMainQTrack totalMainQTrack = new TotalMainQTrack(getQueueId(), playerTrack);
        result.add(totalMainQTrack);
      }
    }
    return result;
  }

  /**
   * Get change time
   */
  @Override
  public long getChangeTime() {
    return items.getChangeTime();
  }

  @Override
  public void removeFirstPlayerTrack(PlayerTrack playerTrack) {
    // The emptiness test, head read and removal all run under the lock that setTrack takes, so the
    // head cannot be swapped between get(0) and remove(0).
    synchronized (items) {
      if ((!isEmpty()) && (playerTrack != null)) {
        PlayerTrack playerTrackToRemove = items.get(0);
        if (playerTrackToRemove != null) {
          // Matches by track ident rather than by object, so a different PlayerTrack for the same
          // track still removes the head; a mismatch leaves the queue unchanged.
          if (ObjectUtils.nullSafeEquals(playerTrackToRemove.getTrack().ident, playerTrack.getTrack().ident)) {
            items.remove(0);
          }
        }
      }
    }
  }

  @Override
  public void removeAllPlayerTrack(PlayerTrack playerTrack) {
    // Walks every item and removes each whose track ident matches the argument's, skipping null
    // items and items with a null track.
    if ((!isEmpty()) && (playerTrack != null)) {
      Iterator<PlayerTrack> iterator = items.iterator();
      while (iterator.hasNext()) {
        PlayerTrack playerTrackToRemove = iterator.next();
        if (playerTrackToRemove != null) {
          if (playerTrackToRemove.track != null) {
            if (ObjectUtils.nullSafeEquals(playerTrackToRemove.track.ident, playerTrack.getTrack().ident)) {
              iterator.remove();
              // Each removal stamps the change time with the current wall-clock milliseconds,
              // which getChangeTime then reports.
              items.setChangeTime(System.currentTimeMillis());
            }
          }
        }
      }
    }
  }

}
