package com.valrotra.OmarAbdullah;

/**
 * What a screen reads from the audio cache for one track, keyed by the track's URI.
 */
public interface AudioCacheApi {

    /**
     * getPriority holds the saved play position of a track, so a screen can resume where the
     * listener stopped.
     */
    int getPriority(String fromUri);

    CacheItem.CacheState getStatus(String fromUri);

    /**
     * fileName is the URI key of the track whose status changed.
     */
    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.CacheState status);
    }
}
