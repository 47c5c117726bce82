package com.privinor.popularsong2017;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset through its descriptor, as LocalInfoTask does for a file, and closes
 * the descriptor. Any failure gives TrackMetadata.empty().
 */
public class AssetFileLoadTask extends AsyncLoader<AssetFileDescriptor> {

    public AssetFileLoadTask(LoaderWrapper wrapper) {
        super(wrapper);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(descriptors[0].getFileDescriptor(), descriptors[0].getStartOffset(), descriptors[0].getLength());
            return LocalInfoTask.readTags(retriever);
        } catch (Exception e) {
            return TrackMetadata.empty();
        } finally {
            LocalInfoTask.release(retriever);

            try {
                descriptors[0].close();
            } catch (Exception e) {
                // Already closed.
            }
        }
    }
}
