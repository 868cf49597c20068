package com.fm.core.interfaces;

/**
 * The program's cache converter, handed in by the library's caller.
 */
public interface ICacheConverter {

    /**
     * @return true while the cache is being converted; queue rebuilds wait meanwhile
     */
    boolean getCacheUpdatingInProgress();
}
