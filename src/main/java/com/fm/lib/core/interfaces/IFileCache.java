/*
 * Declares one query: whether a playlist track's stream is cached.
 */
package com.fm.lib.core.interfaces;

import com.fm.core.PlaylistBaseTrack;

public interface IFileCache {
    public boolean isStreamCached(PlaylistBaseTrack track);
}
