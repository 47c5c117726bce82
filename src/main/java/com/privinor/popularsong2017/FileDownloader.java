package com.privinor.popularsong2017;

import android.app.IntentService;
import android.content.Intent;

/**
 * TODO: implement.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
