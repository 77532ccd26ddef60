package com.valrotra.OmarAbdullah;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * What the screens hold while a track-info request is in flight, so that leaving the screen can
 * cancel it whichever kind of lookup it is. The callbacks run on the background thread; the
 * screens post their dialog work to the UI thread themselves.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, Void> {

    /**
     * Called once per request on the background thread, so it must not touch views directly.
     */
    public interface Callback {
        /** Info is null when the file's tags could not be read. */
        void run(Info info);
    }

    /**
     * The tags of one file. A field is null when the file has no such tag.
     */
    public static class Info {
        public final String title;
        public final String artist;
        public final String album;
        public final String year;

        /**
         * The retriever must already have its data source set. Every tag is read here, so the
         * retriever may be released afterwards.
         */
        Info(MediaMetadataRetriever retriever) {
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            // The year is kept as text and not parsed into a number.
            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        }
    }
}
