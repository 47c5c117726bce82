package com.privinor.popularsong2017;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a local file or of a remote file by its path or URL: the title tag becomes the
 * stream title and the bitrate goes in kbps. A file with no tags, or any failure, gives
 * TrackMetadata.empty().
 */
public class LocalInfoTask extends AsyncLoader<String> {

    public LocalInfoTask(LoaderWrapper wrapper) {
        super(wrapper);
    }

    @Override
    protected Object doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }

            return readTags(retriever);
        } catch (Exception e) {
            return TrackMetadata.empty();
        } finally {
            release(retriever);
        }
    }

    /**
     * The title and bitrate tags of the retriever's source, or TrackMetadata.empty() when it has neither.
     */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);

        if ((title == null) && (bitrate == null)) {
            return TrackMetadata.empty();
        }

        TrackMetadata metadata = new TrackMetadata();

        metadata.streamTitle = title;

        if (bitrate != null) {
            metadata.bitrate = Integer.parseInt(bitrate) / 1000;
        }

        return metadata;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Nothing more to free.
        }
    }
}
