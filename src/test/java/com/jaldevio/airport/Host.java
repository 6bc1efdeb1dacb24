package com.jaldevio.airport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's part that Robolectric leaves out, shared by the tests and the start: started and bound
 * services reach one real instance of their class, storage is mounted, and the media player and
 * metadata retriever know the shipped audio files (three seconds each, tags from their Vorbis comments).
 */
public final class Host {
    static final int TRACK_MILLIS = 3000;
    static final Map<String, Service> services = new HashMap<>();
    static final List<Intent> started = new ArrayList<>();
    private static int startId;

    private Host() {
    }

    public static void setUp() {
        services.clear();
        started.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> pathOf(fd) + "@" + offset);
        allowWriteSettings(false);
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        try {
            for (String name : assets.list("")) {
                try (AssetFileDescriptor afd = assets.openFd(name); InputStream in = assets.open(name)) {
                    String source = pathOf(afd.getFileDescriptor()) + "@" + afd.getStartOffset();
                    Map<String, String> tags = vorbisComments(readAll(in));
                    putTag(source, MediaMetadataRetriever.METADATA_KEY_TITLE, tags.get("TITLE"));
                    putTag(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, tags.get("ARTIST"));
                    putTag(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, tags.get("ALBUM"));
                    putTag(source, MediaMetadataRetriever.METADATA_KEY_YEAR, tags.get("DATE"));
                } catch (IOException e) {
                    // A folder, or an asset with no descriptor of its own: no tags.
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The phone's "modify system settings" switch for this app. */
    public static void allowWriteSettings(boolean allowed) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void putTag(String path, int key, String value) {
        if (value != null) {
            ShadowMediaMetadataRetriever.addMetadata(path, key, value);
        }
    }

    /** The file that an open descriptor reads, as the kernel names it. */
    private static String pathOf(FileDescriptor fd) {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            return new File("/proc/self/fd/" + field.getInt(fd)).getCanonicalPath();
        } catch (Exception e) {
            return fd.toString();
        }
    }

    /** The comments of an Ogg Vorbis file's comment header, upper-case keys. */
    static Map<String, String> vorbisComments(byte[] bytes) {
        Map<String, String> tags = new HashMap<>();
        try {
            String text = new String(bytes, StandardCharsets.ISO_8859_1);
            int at = text.indexOf("\u0003vorbis");
            if (at < 0) {
                return tags;
            }
            ByteBuffer in = ByteBuffer.wrap(bytes, at + 7, bytes.length - at - 7).order(ByteOrder.LITTLE_ENDIAN);
            int vendorLength = in.getInt();
            in.position(in.position() + vendorLength);
            for (int n = in.getInt(); n > 0; n--) {
                byte[] comment = new byte[in.getInt()];
                in.get(comment);
                String[] pair = new String(comment, StandardCharsets.UTF_8).split("=", 2);
                tags.put(pair[0].toUpperCase(), pair.length > 1 ? pair[1] : "");
            }
        } catch (Exception e) {
            // No tags.
        }
        return tags;
    }

    /** The one instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return (T) service;
    }

    private static Service service(Intent intent) {
        try {
            return service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Whether the app has sent a broadcast with this action. */
    static boolean broadcast(String action) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction()))
                return true;
        }
        return false;
    }

    /** Runs the main looper's due work until it and the background threads are quiet. */
    public static void idle() {
        long deadline = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < deadline) {
            boolean mainBusy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            quiet = mainBusy || workersBusy() ? 0 : quiet + 1;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Lets time pass on the main looper, as a clock would, then runs what is due. */
    public static void idleFor(long millis) {
        for (long step = Math.min(millis, 100); millis > 0; millis -= step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, millis)));
            idle();
        }
    }

    /**
     * Drags a seek bar's thumb to a progress as a finger does: down on the thumb, move, up, sent to its
     * window at window coordinates, landing on the first touch point at or past that progress.
     */
    public static void drag(SeekBar bar, int progress) {
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        int left = at[0] + bar.getPaddingLeft();
        int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float to = left + (float) Math.ceil((double) Math.max(0, Math.min(progress, bar.getMax())) * width / bar.getMax());
        float[] xs = { left + (float) bar.getProgress() * width / bar.getMax(), to, to };
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
        long down = SystemClock.uptimeMillis();
        for (int n = 0; n < actions.length; n++) {
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), actions[n], xs[n], at[1] + bar.getHeight() / 2f, 0);
            bar.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private static boolean workersBusy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            if ((name.startsWith("IntentService[") || name.startsWith("AsyncTask #"))
                    && thread.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }

    /** Starts and binds services on real instances, on the main looper as the phone does. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class HostContext extends ShadowContextImpl {
        private static final Handler main = new Handler(Looper.getMainLooper());

        @Implementation
        @Override
        protected ComponentName startService(Intent intent) {
            Intent copy = new Intent(intent);
            started.add(copy);
            int id = ++startId;
            main.post(() -> service(copy).onStartCommand(copy, 0, id));
            return copy.getComponent();
        }

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            Intent copy = new Intent(intent);
            main.post(() -> {
                IBinder binder = service(copy).onBind(copy);
                connection.onServiceConnected(copy.getComponent(), binder);
            });
            return true;
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection) {
        }
    }

    /** Prepares a managed dialog each time it is shown, as the phone does, not only when created. */
    @Implements(Activity.class)
    public static class HostActivity extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            Dialog existing = getDialogById(id);
            if (existing != null) {
                ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog",
                        ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, existing),
                        ClassParameter.from(Bundle.class, args));
            }
            return super.showDialog(id, args);
        }
    }
}
