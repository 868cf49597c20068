/*
 * Mutable pair of flags returned by CanChangeTrackProvider: whether the candidate may replace the
 * current track, and whether playback should start by itself. Both default to false, which means a
 * refusal.
 */
package com.fm.lib.core;

public class CanChangeTrackResult {

    private boolean enableToPlay=false;
    private boolean needToAutoPlay=false;


    public CanChangeTrackResult(boolean enableToPlay, boolean needToAutoPlay) {
        this.enableToPlay = enableToPlay;
        this.needToAutoPlay = needToAutoPlay;
    }

    public CanChangeTrackResult() {
    }

    public boolean isEnableToPlay() {
        return enableToPlay;
    }

    public void setEnableToPlay(boolean enableToPlay) {
        this.enableToPlay = enableToPlay;
    }

    public boolean isNeedToAutoPlay() {
        return needToAutoPlay;
    }

    public void setNeedToAutoPlay(boolean needToAutoPlay) {
        this.needToAutoPlay = needToAutoPlay;
    }
}
