package com.valrotra.OmarAbdullah;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled file. The screens open the descriptor, because only they know the
 * playlist's asset folder; the task closes it when done.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor> {

    private final Callback callback;

    public AssetInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read; any further argument is ignored.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Info info = null;
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            info = new Info(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        try {
            // release() declares IOException from API 29 on
            retriever.release();
            descriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A cancelled task still releases the retriever and closes the descriptor, but skips the
        // callback.
        if (!isCancelled()) {
            callback.run(info);
        }
        return null;
    }
}
