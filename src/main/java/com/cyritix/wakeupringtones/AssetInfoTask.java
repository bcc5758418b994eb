package com.cyritix.wakeupringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title from an asset sound's own metadata. The descriptor is closed when done.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read, and at least one must be passed.
        final AssetFileDescriptor descriptor = descriptors[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset descriptor can point into the
            // packed APK; the bare file descriptor covers the whole file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return readTitle(retriever);
        } catch (RuntimeException e) {
            // Unreadable metadata means no info.
            return TrackInfo.empty();
        } finally {
            // The retriever is released and the descriptor closed on every path, including the
            // empty result.
            release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                // Nothing more to do.
            }
        }
    }
}
