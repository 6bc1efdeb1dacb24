/*
 * Checks that SetRingtoneService, run directly through onHandleIntent under Robolectric, copies an
 * asset track into the public folder for each sound type, sets that copy's file URI as the default
 * for the type and broadcasts success. It also checks that a missing asset broadcasts an error and
 * leaves the default unset. Each test mounts external storage first. handle builds the intent and
 * runs the service, and lastBroadcast reads the newest broadcast that the shadow application
 * recorded.
 */
package com.jaldevio.airport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * SetRingtoneService: the copy of a track becomes the default sound of each kind.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private Application app;

    @Before
    public void mountStorage() {
        // Every test starts with storage mounted because the service copies into the public
        // storage folders.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void setsTheTrackCopyAsEachKindOfSound() throws Exception {
        // types and dirs are parallel arrays: index 0 pairs ringtone with the ringtones folder, 1
        // pairs notification with notifications, and 2 pairs alarm with alarms.
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS };
        byte[] audio;
        // The expected bytes come from the same asset, so the copy on storage is compared with it
        // byte for byte.
        try (InputStream in = app.getAssets().open("departure_chime.ogg")) {
            audio = in.readAllBytes();
        }
        for (int i = 0; i < types.length; i++) {
            handle(new AudioItem("departure_chime.ogg", "Departure chime", "", AudioItem.Type.ASSET), types[i]);

            File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "departure_chime.ogg");
            assertArrayEquals(audio, Files.readAllBytes(copy.toPath()));
            assertEquals(Uri.fromFile(copy), RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, lastBroadcast().getAction());
        }
    }

    @Test
    public void missingAssetBroadcastsError() {
        handle(new AudioItem("no_such_gate.ogg", "Nowhere", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_ALARM);

        assertEquals(SetRingtoneService.ACTION_ERROR, lastBroadcast().getAction());
        // A failed copy must leave no default, so null here shows the alarm URI was never set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    private void handle(AudioItem item, int type) {
        // The folder extra is sent as an explicit null, next to the item and the sound type.
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, (String) null)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // onHandleIntent is called directly after create, so the whole copy runs on the test
        // thread and finishes before the assertions.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the newest broadcast is checked, because broadcasts from earlier loop rounds stay
        // in the list. If nothing was broadcast, get(-1) throws.
        return sent.get(sent.size() - 1);
    }
}
