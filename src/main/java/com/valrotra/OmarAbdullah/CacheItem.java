package com.valrotra.OmarAbdullah;

import android.content.Context;

/**
 * One track's entry in the audio cache. The screens read the fields directly.
 */
public class CacheItem {

    /**
     * The display-only states PLAYING, STREAMING, PAUSED and STOPPED are set by the screens, the
     * others by the cache service as a download moves on.
     */
    public enum CacheState {
        NONE(R.string.cache_state_none),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        READY(R.string.cache_state_ready),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error),
        PLAYING(R.string.cache_state_playing),
        STREAMING(R.string.cache_state_streaming),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        /**
         * Looked up on each call rather than stored, so the label follows the language of
         * whichever context is passed in.
         */
        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    /**
     * This is the URI key of the track, which is what getFilePath takes.
     */
    public String fileKey = "";
    /**
     * Starts empty, not null, so readers can use string methods on it without a null check.
     */
    public String filePath = "";
    /**
     * A new item starts in NONE, which means neither queued nor on disk.
     */
    public CacheState status = CacheState.NONE;

    /**
     * Set by setCacheFlag once the file is known to be on disk.
     */
    public boolean downloaded;

    /**
     * The saved play position.
     */
    public int progress;

    /**
     * A fresh item on each call, so a caller that changes it cannot change what others see.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
