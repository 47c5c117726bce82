package com.privinor.popularsong2017;

import android.content.res.AssetFileDescriptor;

/**
 * TODO(track info helper): reads an asset's tags.
 */
public class AssetFileLoadTask extends AsyncLoader<AssetFileDescriptor> {

    public AssetFileLoadTask(LoaderWrapper wrapper) {
        super(wrapper);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... descriptors) {
        return TrackMetadata.empty();
    }
}
