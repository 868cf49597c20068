/*
 * Declares two boolean configuration flags, reached through QhModuleInitializer.getiConfig.
 */
package com.fm.lib.core.interfaces;

public interface IConfigQh {

    boolean isEnablePlaySilenceBackVideo();

    boolean canOutdatedContentBreak();
}
