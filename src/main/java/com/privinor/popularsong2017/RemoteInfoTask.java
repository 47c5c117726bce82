package com.privinor.popularsong2017;

/**
 * TODO(track info helper): reads a SHOUTcast station's /7.html.
 */
public class RemoteInfoTask extends AsyncLoader<String> {

    public RemoteInfoTask(LoaderWrapper wrapper) {
        super(wrapper);
    }

    @Override
    protected Object doInBackground(String... uris) {
        return TrackMetadata.empty();
    }
}
