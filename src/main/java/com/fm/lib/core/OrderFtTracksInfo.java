/*
 * Plain holder linking one AudioOrder to the PlayerTrack built for it, and to whether that track's
 * stream was in the file cache. OrdersQueue.makeOrderFtTracksInfos fills all three fields.
 */
package com.fm.lib.core;

import com.fm.core.AudioOrder;
import com.fm.core.PlayerTrack;

/**
 * Order with converting info
 */
public class OrderFtTracksInfo {

  // common private fields ---------------------------------------------------------------------------------
  private AudioOrder audioOrder;
  /**
   * Never null in rows built by makeOrderFtTracksInfos, which drops orders whose conversion yields
   * no track.
   */
  private PlayerTrack playerTrack;
  /**
   * In kept rows, holds what IFileCache.isStreamCached returned when the track was converted.
   */
  private boolean cached;

  // =============================================================================================
  // GETTERS & SETTERS
  // =============================================================================================

  public AudioOrder getAudioOrder() {
    return audioOrder;
  }

  public void setAudioOrder(AudioOrder audioOrder) {
    this.audioOrder = audioOrder;
  }

  public PlayerTrack getPlayerTrack() {
    return playerTrack;
  }

  public void setPlayerTrack(PlayerTrack playerTrack) {
    this.playerTrack = playerTrack;
  }

  public boolean isCached() {
    return cached;
  }

  public void setCached(boolean cached) {
    this.cached = cached;
  }
}
