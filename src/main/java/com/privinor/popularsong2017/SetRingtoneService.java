package com.privinor.popularsong2017;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it into the
 * public Ringtones, Notifications or Alarms folder as a MediaStore entry with the matching flag
 * and sets it with RingtoneManager. Broadcasts RINGTONE_SET, or ERROR when the track can't
 * be read or written.
 */
public class SetRingtoneService extends IntentService {

    static final String ACTION_RINGTONE_SET = "com.privinor.popularsong2017.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.privinor.popularsong2017.SetRingtoneService.ERROR";
    static final String EXTRA_AUDIO_ITEM = "com.privinor.popularsong2017.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.privinor.popularsong2017.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.privinor.popularsong2017.SetRingtoneService.RINGTONE_TYPE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action = ACTION_ERROR;

        try {
            Uri uri = this.addToMediaStore(this.open(item, folder), item, type);

            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = ACTION_RINGTONE_SET;
            }
        } catch (IOException e) {
            // The track could not be read or written: ERROR is broadcast below.
        }

        Intent result = new Intent(action);

        result.addCategory(Intent.CATEGORY_DEFAULT);
        this.sendBroadcast(result);
    }

    /**
     * A URL item is read from its downloaded copy, at the path where the cache puts every
     * download; without one it can't be read.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return this.getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri);
        }

        return new FileInputStream((item.type == AudioItem.Type.URL) ? new AudioCacheMap().generateItemPath(item.uri) : item.uri);
    }

    /**
     * From Android 10 on MediaStore makes the file in the folder given as its relative path and
     * the copy is written through it; before, the file is written first and its path is added,
     * replacing a row left by an earlier copy of the same file. Null when MediaStore refuses.
     */
    private Uri addToMediaStore(InputStream in, AudioItem item, int type) throws IOException {
        ContentResolver resolver = this.getContentResolver();
        String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        String name = new File(item.uri).getName();
        ContentValues values = new ContentValues();
        Uri uri;

        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        try (InputStream source = in) {
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

                if (uri != null) {
                    copy(source, resolver.openOutputStream(uri));
                }
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);

                file.getParentFile().mkdirs();
                copy(source, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
                                new String[] { file.getAbsolutePath() });
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
        }

        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (OutputStream target = out) {
            byte[] buffer = new byte[8192];
            int count;

            while ((count = in.read(buffer)) != -1) {
                target.write(buffer, 0, count);
            }
        }
    }
}
