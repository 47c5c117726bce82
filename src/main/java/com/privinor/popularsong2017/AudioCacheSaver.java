/*
 * Runs on the IntentService worker thread, one intent at a time. It writes the item map from the
 * AUDIO_CACHE extra into a private app file with Java serialization, replacing the file's earlier
 * contents. AudioCacheLoader reads this file back as a Map of CacheItem.
 */
package com.privinor.popularsong2017;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AUDIO_CACHE map to the app's file FILENAME and broadcasts SAVED or ERROR with the
 * file's name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.privinor.popularsong2017.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.privinor.popularsong2017.extra.AUDIO_CACHE");
        Intent reply = new Intent("com.privinor.popularsong2017.AudioCacheSaver.broadcast.SAVED");

        try (ObjectOutputStream out = new ObjectOutputStream(this.openFileOutput(fileName, MODE_PRIVATE))) {
            // Only the HashMap of items is written, not the AudioCacheMap or its listener, because
            // the loader casts what it reads to a Map.
            out.writeObject(cache.items);
        } catch (IOException e) {
            // On failure only the action changes; the reply still carries the file name.
            reply.setAction("com.privinor.popularsong2017.AudioCacheSaver.broadcast.ERROR");
        }

        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.privinor.popularsong2017.extra.FILENAME", fileName);
        this.sendBroadcast(reply);
    }
}
