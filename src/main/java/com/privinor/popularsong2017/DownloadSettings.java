package com.privinor.popularsong2017;

import android.os.Environment;

final class DownloadSettings {

    private DownloadSettings() {
    }

    /**
     * Files are downloaded to external storage, so it must be mounted for writing.
     */
    static boolean canDownload() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * This app downloads only when asked to.
     */
    static boolean isAutoDownloadEnabled() {
        return false;
    }
}
