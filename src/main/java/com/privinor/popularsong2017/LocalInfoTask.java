package com.privinor.popularsong2017;

/**
 * TODO(track info helper): reads a file's tags.
 */
public class LocalInfoTask extends AsyncLoader<String> {

    public LocalInfoTask(LoaderWrapper wrapper) {
        super(wrapper);
    }

    @Override
    protected Object doInBackground(String... uris) {
        return TrackMetadata.empty();
    }
}
