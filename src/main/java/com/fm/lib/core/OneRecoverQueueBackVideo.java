/*
 * A concrete single-slot recover queue that differs from the base only in identity. It passes its
 * class name as the tag and reports ONE_RECOVER_QUEUE_BACK_VIDEO, which the base class writes into
 * every TotalMainQTrack it hands out.
 */
package com.fm.lib.core;

import com.fm.core.enums.PrivacyQueueEnum;

public class OneRecoverQueueBackVideo extends OneRecoverQueue {

  // =============================================================================================
  // CONSTANTS
  // =============================================================================================

  public static final String TAG = OneRecoverQueueBackVideo.class.getName();

  // =============================================================================================
  // CONSTRUCTORS
  // =============================================================================================

  public OneRecoverQueueBackVideo() {
    super(TAG);
  }

  // =============================================================================================
  // METHODS
  // =============================================================================================

  // common methods ----------------------------------------------------------------------------------------

  @Override
  public PrivacyQueueEnum getQueueId() {
    // The id is constant, so every instance of this class tags its tracks the same way and callers
    // can tell them apart from the main recover queue.
    return PrivacyQueueEnum.ONE_RECOVER_QUEUE_BACK_VIDEO;
  }

}
