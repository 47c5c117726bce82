package com.privinor.popularsong2017;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * public Ringtones, Notifications or Alarms folder, adds the copy to MediaStore with the matching
 * flag and sets it with RingtoneManager. Broadcasts RINGTONE_SET, or ERROR when the track can't
 * be read or written. Only assets and local files can be read: a URL item's cached copy is known
 * to the cache service alone, so such an item gives ERROR.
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
            File file = this.copyToPublicFolder(item, folder, type);
            Uri uri = this.addToMediaStore(file, item.title, type);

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

    private File copyToPublicFolder(AudioItem item, String folder, int type) throws IOException {
        InputStream in;

        if (item.type == AudioItem.Type.ASSET) {
            in = this.getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri);
        } else if (item.type == AudioItem.Type.FILE) {
            in = new FileInputStream(item.uri);
        } else {
            throw new IOException("Not a local track: " + item.uri);
        }

        String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        File target = new File(Environment.getExternalStoragePublicDirectory(directory), new File(item.uri).getName());

        target.getParentFile().mkdirs();

        try (InputStream source = in; OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;

            while ((count = source.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }

        return target;
    }

    /**
     * A row left by an earlier copy of the same file is replaced, so the new row's uri is the one
     * that the setting points at.
     */
    private Uri addToMediaStore(File file, String title, int type) {
        ContentResolver resolver = this.getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        ContentValues values = new ContentValues();

        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
        return resolver.insert(contentUri, values);
    }
}
