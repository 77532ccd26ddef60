package com.valrotra.OmarAbdullah;

/**
 * What a screen reads from the audio cache for one track, keyed by the track's URI.
 */
public interface AudioCacheApi {

    /**
     * The saved play position of a track, so a screen can resume where the listener stopped.
     */
    int getProgress(String fromUri);

    /**
     * The track's cache state, keyed by URI like getProgress.
     */
    CacheItem.CacheState getStatus(String fromUri);

    /**
     * Receives the track's URI and the new state each time a track's cache state changes.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState status);
    }
}
