package com.privinor.popularsong2017;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * Reads the app's file FILENAME and broadcasts LOADED with the map in AUDIO_CACHE, or ERROR.
 * A missing file is an empty cache, so the first save has something to write.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.privinor.popularsong2017.extra.FILENAME");
        Intent reply = new Intent("com.privinor.popularsong2017.AudioCacheLoader.broadcast.LOADED");
        AudioCacheMap cache = new AudioCacheMap();

        try (ObjectInputStream in = new ObjectInputStream(this.openFileInput(fileName))) {
            cache.items.putAll((Map<String, CacheItem>) in.readObject());
        } catch (FileNotFoundException e) {
            // No file yet: the cache is empty.
        } catch (IOException | ClassNotFoundException e) {
            reply.setAction("com.privinor.popularsong2017.AudioCacheLoader.broadcast.ERROR");
        }

        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.privinor.popularsong2017.extra.AUDIO_CACHE", cache);
        reply.putExtra("com.privinor.popularsong2017.extra.FILENAME", fileName);
        this.sendBroadcast(reply);
    }
}
