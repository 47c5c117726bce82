package com.privinor.popularsong2017;

import android.app.IntentService;
import android.content.Intent;

/**
 * TODO: implement.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
