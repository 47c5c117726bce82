package com.privinor.popularsong2017;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import stubserver.MediaServer;

/**
 * The sound items of the context menu are off in this app, so the tests enter the activity's flow
 * where those items would: requestStoragePermission. MediaStore is Robolectric's content resolver
 * with no provider: it records each insert and answers with the next row's uri.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private ServiceHost host;
    private Audio167247 activity;

    private void open() throws Exception {
        MediaServer.ensureRunning();
        this.host = new ServiceHost();
        this.activity = Robolectric.buildActivity(Audio167247.class).setup().get();
        this.host.idle();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private void request(int requestCode, int trackIndex) {
        ReflectionHelpers.callInstanceMethod(this.activity, "requestStoragePermission",
                                             from(int.class, requestCode), from(int.class, trackIndex));
        this.host.idle();
    }

    private String lastBroadcast() {
        List<android.content.Intent> sent = shadowOf(this.activity.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void anAssetBecomesTheAlarmSound() throws Exception {
        this.open();

        // Not granted yet: the request goes to the user, and the grant sets the pending track.
        this.request(3, 0);
        shadowOf(this.activity.getApplication()).grantPermissions(STORAGE);
        this.activity.onRequestPermissionsResult(3, new String[] { STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
        this.host.idle();

        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, this.lastBroadcast());
        ShadowContentResolver.InsertStatement row = shadowOf(this.activity.getContentResolver()).getInsertStatements().get(0);
        ContentValues values = row.getContentValues();
        assertEquals(row.getUri() + "/1", RingtoneManager.getActualDefaultRingtoneUri(this.activity, RingtoneManager.TYPE_ALARM).toString());
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row.getUri());
        assertEquals(Boolean.TRUE, values.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
        assertEquals(Boolean.FALSE, values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "placeholder.wav");
        assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        try (InputStream asset = this.activity.getAssets().open("placeholder.wav")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void refusesStreamsRingtonesWithoutAPhoneUnreadableTracksAndNoStorage() throws Exception {
        this.open();
        shadowOf(this.activity.getApplication()).grantPermissions(STORAGE);

        this.request(3, 1);
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());

        TelephonyManager telephony = (TelephonyManager) this.activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        this.request(1, 0);
        assertEquals(this.activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // A podcast episode that is not in the cache has no local copy to read.
        this.request(2, 2);
        assertEquals(SetRingtoneService.ACTION_ERROR, this.lastBroadcast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        this.request(2, 0);
        assertEquals("The notification sound can't be set without external storage", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.activity, RingtoneManager.TYPE_NOTIFICATION));
    }
}
