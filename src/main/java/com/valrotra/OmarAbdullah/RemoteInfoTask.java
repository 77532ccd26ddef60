package com.valrotra.OmarAbdullah;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file on a server, by its URL. The retriever fetches only as much of the
 * file as the tags need.
 */
public class RemoteInfoTask extends MetadataTask<String> {

    private final Callback callback;

    public RemoteInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Info info = null;
        try {
            // Only the first URI is read, and the empty header map adds no request headers.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            info = new Info(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        try {
            // release() declares IOException from API 29 on
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A cancelled task never calls back, though the retriever has still been released.
        if (!isCancelled()) {
            callback.run(info);
        }
        return null;
    }
}
