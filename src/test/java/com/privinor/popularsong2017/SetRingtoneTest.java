/*
 * Drives the activity's storage-permission flow for sound items and checks what each request ends
 * in, with the ServiceHost bringing started services and loopers to rest after every step. The
 * tests call open first: it starts the media server, builds the ServiceHost before the activity so
 * that bind calls made during setup find the registered binders, sets up the activity, and marks
 * external storage mounted. request calls the private requestStoragePermission by reflection and
 * then idles, so toasts and broadcasts are in place before the next assertion. lastBroadcast reads
 * the newest broadcast that the application has sent.
 */
package com.privinor.popularsong2017;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.List;

import stubserver.MediaServer;

/**
 * The sound items of the context menu are off in this app, so the tests enter the activity's flow
 * where those items would: requestStoragePermission. MediaStore is Robolectric's own stand-in
 * provider (FakeMediaProvider), which keeps rows and files as Android 10 and later do.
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
        // Every test starts with storage mounted, and the refusal test switches it to read-only
        // only for its last case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * As the tests use it, request code 1 is the ringtone, 2 the notification sound and 3 the
     * alarm, while track 0 is the asset, 1 the live stream and 2 a podcast episode.
     */
    private void request(int requestCode, int trackIndex) {
        ReflectionHelpers.callInstanceMethod(this.activity, "requestStoragePermission",
                                             from(int.class, requestCode), from(int.class, trackIndex));
        this.host.idle();
    }

    private String lastBroadcast() {
        List<android.content.Intent> sent = shadowOf(this.activity.getApplication()).getBroadcastIntents();
        // Throws when nothing has been broadcast yet, because get receives -1.
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void anAssetBecomesTheAlarmSound() throws Exception {
        this.open();

        // Not granted yet: the request goes to the user, and the grant sets the pending track.
        this.request(3, 0);
        // The grant is recorded before the result callback, so any permission check the activity
        // makes while handling that result finds it granted.
        shadowOf(this.activity.getApplication()).grantPermissions(STORAGE);
        // Code 3 must match the earlier request(3, 0) for the pending alarm on track 0 to go
        // ahead.
        this.activity.onRequestPermissionsResult(3, new String[] { STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
        this.host.idle();

        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, this.lastBroadcast());
        ContentResolver resolver = this.activity.getContentResolver();
        // The default alarm URI now points at the row that was written, and the query reads its
        // alarm flag, ringtone flag and relative path.
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(this.activity, RingtoneManager.TYPE_ALARM);
        String[] columns = { MediaStore.Audio.Media.IS_ALARM, MediaStore.Audio.Media.IS_RINGTONE, MediaStore.MediaColumns.RELATIVE_PATH };

        try (Cursor row = resolver.query(alarm, columns, null, null, null);
             InputStream copy = resolver.openInputStream(alarm);
             InputStream asset = this.activity.getAssets().open("placeholder.wav")) {
            assertTrue(row.moveToFirst());
            // Expected: the row is flagged as an alarm and not as a ringtone, it sits under the
            // Alarms directory, and its bytes equal placeholder.wav.
            assertEquals(1, row.getInt(0));
            assertEquals(0, row.getInt(1));
            assertTrue(row.getString(2).startsWith(Environment.DIRECTORY_ALARMS));
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void refusesStreamsRingtonesWithoutAPhoneUnreadableTracksAndNoStorage() throws Exception {
        this.open();
        // Granting up front sends every request below straight to its checks instead of to a
        // permission prompt.
        shadowOf(this.activity.getApplication()).grantPermissions(STORAGE);

        this.request(3, 1);
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());

        TelephonyManager telephony = (TelephonyManager) this.activity.getSystemService(Context.TELEPHONY_SERVICE);
        // With PHONE_TYPE_NONE the device has no phone, so a ringtone request (code 1) for the
        // asset gets the wifi string resource.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        this.request(1, 0);
        assertEquals(this.activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // A podcast episode that is not in the cache has no local copy to read.
        this.request(2, 2);
        // This failure comes back as the ACTION_ERROR broadcast and not as a toast.
        assertEquals(SetRingtoneService.ACTION_ERROR, this.lastBroadcast());

        // Read-only storage counts as no storage, so the notification request for the asset is
        // refused and no default notification URI gets set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        this.request(2, 0);
        assertEquals("The notification sound can't be set without external storage", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.activity, RingtoneManager.TYPE_NOTIFICATION));
    }
}
