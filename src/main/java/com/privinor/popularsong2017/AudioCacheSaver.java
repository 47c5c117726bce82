package com.privinor.popularsong2017;

import android.app.IntentService;
import android.content.Intent;

/**
 * TODO: implement.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
