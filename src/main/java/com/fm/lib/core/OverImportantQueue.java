/*
 * Holds at most one high-priority PlayerTrack. setTrack replaces it under a lock on items and
 * ignores null, while getFirst and getSize read it. Both removal methods drop entries whose track
 * ident matches a given track, taking the items lock first. removeFirstPlayerTrack goes through
 * the protected removeItem, so a subclass that overrides removeItem changes that path too.
 */
package com.fm.lib.core;

import com.fm.core.PlayerTrack;
import com.fm.core.TotalMainQTrack;
import com.fm.core.enums.PrivacyQueueEnum;
import com.fm.lib.core.interfaces.IPrivacyQueue;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.ObjectUtils;

import java.util.Iterator;

public class OverImportantQueue implements IPrivacyQueue {

  // =============================================================================================
  // CONSTANTS
  // =============================================================================================

  public static final String TAG = OverImportantQueue.class.getName();
  /**
   * getQueueId returns this static field, so every instance reports the same id.
   */
  public static PrivacyQueueEnum QUEUE_ID = PrivacyQueueEnum.OVER_IMPORTANT_QUEUE;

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
   * Is empty
   */
  public boolean isEmpty() {
    boolean result = CollectionUtilsFm.isEmpty(items);
    return result;
  }

  // custom -------------------------------------------------------------------------------------

  /**
   * Get first
   */
  public TotalMainQTrack getFirst() {
    TotalMainQTrack result = null;
    boolean isEmpty = isEmpty();
    if (!isEmpty) {
      PlayerTrack playerTrack = items.get(0);
      // Returns null when empty, otherwise a new wrapper around the head tagged with QUEUE_ID.
      result = new TotalMainQTrack(getQueueId(), playerTrack);
    }
    return result;
  }

  /**
   * Get size
   */
  public int getSize() {
    // Read without the lock; given how setTrack fills items, the value is 0 or 1.
    int result = items.size();
    return result;
  }

  /**
   * Clear
   */
  public void clear() {
    items.clear();
  }

  /**
   * Remove item
   */
  protected PlayerTrack removeItem(int position) {
    // Reads the element before removing it so it can be returned. removeFirstPlayerTrack calls
    // this only with 0, after confirming the queue is not empty.
    PlayerTrack result = items.get(position);
    items.remove(position);
    return result;
  }

  /**
   * Set track
   */
  public void setTrack(PlayerTrack overImportantTrack) {
    // A null argument leaves the current track in place, and clear and add share one lock.
    if (overImportantTrack != null) {
      synchronized (items) {
        items.clear();
        items.add(overImportantTrack);
      }
    }
  }

  // =============================================================================================
  // DEFAULT OVERRIDDEN METHODS
  // =============================================================================================

  @Override
  public long getChangeTime() {
    return items.getChangeTime();
  }

  @Override
  public void removeFirstPlayerTrack(PlayerTrack playerTrack) {
    synchronized (items) {
      // The test and removal run under the items lock that setTrack uses, so the head cannot
      // change between get(0) and removeItem(0).
      if ((!isEmpty()) && (playerTrack != null)) {
        PlayerTrack playerTrackToRemove = items.get(0);
        if (playerTrackToRemove != null) {
          // Matches by track ident rather than by object identity; a mismatch leaves the queue
          // unchanged.
          if (ObjectUtils.nullSafeEquals(playerTrackToRemove.getTrack().ident, playerTrack.getTrack().ident)) {
            removeItem(0);
          }
        }
      }
    }
  }

  @Override
  public PrivacyQueueEnum getQueueId() {
    return QUEUE_ID;
  }

  @Override
  public void removeAllPlayerTrack(PlayerTrack playerTrack) {
    // The whole scan runs under the items lock. Null items are skipped, and each matching removal
    // stamps the change time with the current milliseconds.
    synchronized (items) {
      if ((!isEmpty()) && (playerTrack != null)) {
        Iterator<PlayerTrack> iterator = items.iterator();
        while (iterator.hasNext()) {
          PlayerTrack playerTrackToRemove = iterator.next();
          if (playerTrackToRemove != null) {
            if (ObjectUtils.nullSafeEquals(playerTrackToRemove.getTrack().ident, playerTrack.getTrack().ident)) {
              iterator.remove();
              items.setChangeTime(System.currentTimeMillis());
            }
          }
        }
      }
    }
  }

}
