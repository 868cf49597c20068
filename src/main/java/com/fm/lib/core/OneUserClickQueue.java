/*
 * Holds at most one PlayerTrack chosen by a user click. setTrack replaces the stored track under a
 * lock on items and ignores null. getFirst wraps the head in a TotalMainQTrack tagged with
 * QUEUE_ID, and the two removal methods drop items whose track ident matches the given track.
 * Unlike the recover queues, nothing is stamped on the track and nothing clears it on its own.
 */
package com.fm.lib.core;

import com.fm.core.PlayerTrack;
import com.fm.core.TotalMainQTrack;
import com.fm.core.enums.PrivacyQueueEnum;
import com.fm.lib.core.interfaces.IPrivacyQueue;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.ObjectUtils;

import java.util.Iterator;

public class OneUserClickQueue implements IPrivacyQueue {

  // =============================================================================================
  // CONSTANTS
  // =============================================================================================

  public static final String TAG = OneUserClickQueue.class.getName();
  /**
   * getQueueId returns this static field, so every instance reports the same id.
   */
  public static PrivacyQueueEnum QUEUE_ID = PrivacyQueueEnum.ONE_USER_CLICK_QUEUE;

  // =============================================================================================
  // INSTANCE FIELD
  // =============================================================================================

  /**
   * Items
   */
  private QItemsFtTime<PlayerTrack> items = new QItemsFtTime<>();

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
  public void setTrack(PlayerTrack playerTrack) {
    // A null argument leaves the current track in place. Clear and add share one lock, so the
    // locked head removal never sees the slot empty between them.
    if (playerTrack != null) {
      synchronized (items) {
        items.clear();
        items.add(playerTrack);
      }
    }
  }

  // custom -------------------------------------------------------------------------------------

  /**
   * Get first
   */
  public TotalMainQTrack getFirst() {
    TotalMainQTrack result = null;
    boolean isEmpty = isEmpty();
    if (!isEmpty) {
      // Returns null when empty, otherwise a new wrapper around the head that carries this queue's
      // id.
      PlayerTrack playerTrack = items.get(0);
      result = new TotalMainQTrack(getQueueId(), playerTrack);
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
    // The emptiness and null-argument test runs before the lock is taken. Inside the lock, the
    // head is removed only when its track ident equals the argument's.
    if ((!isEmpty()) && (playerTrack != null)) {
      synchronized (items) {
        PlayerTrack playerTrackToRemove = items.get(0);
        if (playerTrackToRemove != null) {
          if (ObjectUtils.nullSafeEquals(playerTrackToRemove.getTrack().ident, playerTrack.getTrack().ident)) {
            items.remove(0);
          }
        }
      }
    }
  }

  @Override
  public void removeAllPlayerTrack(PlayerTrack playerTrack) {
    if ((!isEmpty()) && (playerTrack != null)) {
      // Each matching item is removed through the iterator and the change time is stamped with the
      // current milliseconds. Null items and items with a null track are skipped.
      Iterator<PlayerTrack> iterator = items.iterator();
      while (iterator.hasNext()) {
        PlayerTrack playerTrackToRemove = iterator.next();
        if (playerTrackToRemove != null) {
          if (playerTrackToRemove.track != null) {
            if (ObjectUtils.nullSafeEquals(playerTrackToRemove.track.ident, playerTrack.getTrack().ident)) {
              iterator.remove();
              items.setChangeTime(System.currentTimeMillis());
            }
          }
        }
      }
    }
  }

  // =============================================================================================
  // DEFAULT OVERRIDDEN METHODS
  // =============================================================================================

  @Override
  public PrivacyQueueEnum getQueueId() {
    return QUEUE_ID;
  }

}
