/*
 * Exercises the player screen as a user would, through its list rows, buttons, seek bar, toolbar
 * menu, row context menu and dialogs. Each test starts from a freshly set-up Host and a screen
 * that is built and idled, so the list already holds the expanded tracks. Row 0 is "Boarding Call"
 * and row 1 is "Departure Chime". The helpers pick context-menu items by group id, run the
 * selection and then Host.idle, and read the newest dialog. addLiveTrack pushes a live stream to
 * the top of the list, and a local HTTP server serves that stream's status page.
 */
package com.jaldevio.airport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The player screen's jobs, through its own controls, context menu and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Group ids that contextItem looks for; they must agree with the groups the screen gives its
     * context-menu items, or contextItem throws.
     */
    private static final int TRACK_INFO = 6;
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    private Audio196804 screen;
    private RecyclerView list;

    @Before
    public void start() {
        Host.setUp();
        // Idling after setup lets the screen's initial playlist work finish before the list is
        // read.
        screen = Robolectric.buildActivity(Audio196804.class).setup().get();
        Host.idle();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Looks the row up by adapter position, not by child index, and returns the first item in the
     * given group; it throws AssertionError when the row's menu has no item in that group.
     */
    private MenuItem contextItem(int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int n = 0; n < menu.size(); n++) {
            if (menu.getItem(n).getGroupId() == group) {
                return menu.getItem(n);
            }
        }
        throw new AssertionError("no item of group " + group);
    }

    private void choose(int row, int group) {
        // Calls the screen's handler directly, as the framework would after a long press and a
        // choice.
        screen.onContextItemSelected(contextItem(row, group));
        Host.idle();
    }

    private View dialog() {
        // The newest dialog shown anywhere, so callers must read it right after the choice that
        // opened it.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Inserts a LIVE item at index 0 of the adapter's own playlist and rebinds; the returned 0 is
     * its row, and every earlier row now sits one lower.
     */
    private int addLiveTrack(String uri) {
        Playlist playlist = ((PlaylistAdapter) list.getAdapter()).playlist;
        playlist.items.add(0, new AudioItem(uri, "Tower Radio", "Live from the tower", AudioItem.Type.LIVE));
        list.getAdapter().notifyDataSetChanged();
        Host.idle();
        return 0;
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        list.getChildAt(0).performClick();
        Host.idle();
        assertEquals("Boarding Call", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Host's media info gives every track 3000 ms, shown as 0:03; idleFor advances the looper
        // clock in 100 ms steps, so the elapsed time reaches 0:01.
        assertEquals("0:03", text(screen.getWindow().getDecorView(), R.id.time_total));
        Host.idleFor(1000);
        assertEquals("0:01", text(screen.getWindow().getDecorView(), R.id.time_current));
        // drag lands on the first touch point at or past 2000, rounding up to whole pixels, which
        // is why the service's position has a 20 ms tolerance.
        Host.drag((SeekBar) screen.findViewById(R.id.seekbar), 2000);
        Host.idle();
        assertEquals(2000, Host.service(AudioService.class).getPosition(), 20);
        assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        Host.idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.next).performClick();
        Host.idle();
        assertEquals("Departure Chime", text(screen.getWindow().getDecorView(), R.id.track_title));

        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.share, 0);
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("Listening to Departure Chime departure_chime.ogg", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheAssetTagsAndTheLiveStreamStatus() throws Exception {
        // The artist comes from the asset's Vorbis ARTIST comment, which Host.setUp registered
        // with the metadata retriever.
        choose(1, TRACK_INFO);
        assertEquals("Airport Sound Desk", text(dialog(), R.id.artist_text));
        assertEquals("A bright chime for departures.", text(dialog(), R.id.description_text));

        // Port 0 lets the system pick a free port; /7.html answers with a comma list whose last
        // field is the current song and whose sixth field, 128, is the bitrate.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>5,1,9,100,7,128,Gate Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        int live = addLiveTrack(uri);
        choose(live, TRACK_INFO);
        // The title block uses the platform line separator: the station title, a blank line, then
        // the song.
        String separator = System.getProperty("line.separator");
        assertEquals("Tower Radio" + separator + separator + "Gate Song", text(dialog(), R.id.title_text));
        assertTrue(text(dialog(), R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));

        // With the server gone, the info falls back to the station title alone and hides the
        // status text.
        server.stop(0);
        choose(live, TRACK_INFO);
        assertEquals("Tower Radio", text(dialog(), R.id.title_text));
        assertEquals(View.GONE, dialog().findViewById(R.id.shoutcast_text).getVisibility());
        // Selected without Host.idle, so infoTask must already be null when the handler returns.
        screen.onContextItemSelected(contextItem(live, TRACK_INFO));
        assertNull(screen.infoTask);
    }

    @Test
    public void ringtoneAsksForTheSettingsAndStorageThenSetsTheTrack() {
        // The flow is: confirm the explanation dialog, return from the system settings screen with
        // the write-settings app-op now allowed, then grant the storage permission the screen asks
        // for; only then is the ringtone set.
        choose(1, RINGTONE);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The app-op is switched on before RESULT_OK arrives, as a user would do in that settings
        // screen.
        Host.allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        Host.idle();
        // The default ringtone must point at departure_chime.ogg inside a Ringtones folder.
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE)
                .getPath().endsWith("Ringtones/departure_chime.ogg"));
    }

    @Test
    public void soundsAreRefusedWithoutStorageForLiveStreamsAndRingtonesWithoutTelephony() {
        // Settings access and the storage permission are granted up front, so each refusal below
        // comes from the one condition the test changes.
        Host.allowWriteSettings(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, NOTIFICATION);
        assertEquals("Unable to set the notification sound: there is no external storage", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The live row is 0; it is refused as an alarm sound even with storage mounted.
        choose(addLiveTrack("http://127.0.0.1:9/"), ALARM);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());

        // The item is taken from the menu before the phone type becomes NONE; the selection
        // afterwards must produce the no-calls toast.
        MenuItem ringtone = contextItem(1, RINGTONE);
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        screen.onContextItemSelected(ringtone);
        assertEquals("This device can't make calls, so it has no ringtone", ShadowToast.getTextOfLatestToast());
    }
}
