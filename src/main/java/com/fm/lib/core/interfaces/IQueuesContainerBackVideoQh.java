/*
 * Declares a provider that hands out a QueuesContainerBackVideo.
 */
package com.fm.lib.core.interfaces;

import com.fm.lib.core.QueuesContainerBackVideo;

public interface IQueuesContainerBackVideoQh {
    QueuesContainerBackVideo getQueuesContainerBackVideo();
}
