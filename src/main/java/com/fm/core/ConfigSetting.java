/*
 * Immutable pair of order-related settings, set once in the constructor and read through getters.
 */
package com.fm.core;

/**
 * Settings of the program, as the database API reads them.
 */
public class ConfigSetting {

    private final boolean useOnlinePlayingForOrders;
    /**
     * Positive when an audio order may cut the current track.
     */
    private final Integer canAudioOrderBreak;

    public ConfigSetting(boolean useOnlinePlayingForOrders, Integer canAudioOrderBreak) {
        this.useOnlinePlayingForOrders = useOnlinePlayingForOrders;
        this.canAudioOrderBreak = canAudioOrderBreak;
    }

    public boolean isUseOnlinePlayingForOrders() {
        return useOnlinePlayingForOrders;
    }

    /**
     * Boxed, so it may be null; callers must check it before unboxing or comparing it to a number.
     */
    public Integer getCanAudioOrderBreak() {
        return canAudioOrderBreak;
    }
}
