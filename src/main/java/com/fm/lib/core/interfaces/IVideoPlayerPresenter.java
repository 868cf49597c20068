/*
 * Declares the background video player's current track and current time.
 */
package com.fm.lib.core.interfaces;

import com.fm.core.TotalMainQTrack;

public interface IVideoPlayerPresenter {

    TotalMainQTrack getCurrentBackgroundTrack();

    long getCurrentTimeMsec() throws Throwable;
}
