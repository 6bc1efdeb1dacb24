/*
 * Each request runs on the IntentService worker thread, one at a time. onHandleIntent checks the
 * item and the storage state, copy streams the audio from the asset, file or URL that open picks,
 * and addToMediaStore registers the copy. The uri it returns becomes the default for the requested
 * type. Every request ends in exactly one broadcast limited to this package, so a listener always
 * hears an outcome.
 */
package com.jaldevio.airport;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: copies its audio into the
 * shared folder for that kind of sound, adds the copy to the media store and sets it as the
 * default. Broadcasts RINGTONE_SET when done, ERROR when it fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Request extras: a parcelable AudioItem, the folder handed to assetPath, and a
     * RingtoneManager TYPE_ constant.
     */
    static final String EXTRA_AUDIO_ITEM = "com.jaldevio.airport.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.jaldevio.airport.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.jaldevio.airport.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Result actions; only one of the two is sent per request.
     */
    static final String ACTION_RINGTONE_SET = "com.jaldevio.airport.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.jaldevio.airport.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as the failure action, so any early exit or caught exception reports ERROR.
        String action = ACTION_ERROR;
        AudioItem item = intent == null ? null : (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // A missing item, an item without a uri, or shared storage that is not mounted goes
        // straight to the ERROR broadcast.
        if (item != null && item.hasUri()
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Gives -1 when the extra is absent; directoryFor then throws
            // IllegalArgumentException, which is caught below as a RuntimeException.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
            try {
                File file = copy(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
                // The default becomes the media store uri when the insert succeeds, else the file
                // uri.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(file, item, type));
                action = ACTION_RINGTONE_SET;
            } catch (IOException | RuntimeException e) {
                // Reported by the ERROR broadcast below.
            }
        }
        Intent result = new Intent(action);
        // setPackage keeps the broadcast inside this app; a receiver's filter must list the
        // default category to match it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.setPackage(getPackageName());
        sendBroadcast(result);
    }

    private File copy(AudioItem item, String folder, int type) throws IOException {
        // Chosen by type, so a TYPE_ALARM copy lands in the public Alarms folder.
        File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // The copy keeps the uri's last path segment, so a uri ending in /sounds/chime.ogg gives
        // chime.ogg; a uri without one falls back to sound, and an existing file of that name is
        // overwritten.
        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(dir, name == null || name.length() == 0 ? "sound" : name);
        // Both streams close on exit; a failure to open, read or write deletes the partial copy
        // before rethrowing, so no half file is left.
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        }
        return file;
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        // Asset items are read from the app's assets at the path the item builds from folder;
        // other items go by their uri.
        if (item.hasAsset()) {
            return getAssets().open(item.assetPath(folder));
        }
        Uri uri = Uri.parse(item.uri);
        String scheme = uri.getScheme();
        // A uri without a scheme is a plain file path and a file uri is read by its path part; any
        // other scheme is fetched with URL.openStream, and one that URL does not know throws
        // MalformedURLException, an IOException.
        if (scheme == null) {
            return new FileInputStream(item.uri);
        }
        if ("file".equalsIgnoreCase(scheme)) {
            return new FileInputStream(uri.getPath());
        }
        return new URL(item.uri).openStream();
    }

    private Uri addToMediaStore(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        // Picks the media store table for the volume that holds the path.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // A null or empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE,
                item.title == null || item.title.length() == 0 ? file.getName() : item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType == null ? "audio/*" : mimeType);
        // Exactly one of the three flags is true, matching the requested type.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        Uri uri;
        try {
            uri = getContentResolver().insert(table, values);
        } catch (IllegalArgumentException | SecurityException e) {
            // Newer media stores refuse a row that names its own file; the file itself still serves.
            uri = null;
        }
        // Falls back to the file uri when the insert throws or returns null.
        return uri != null ? uri : Uri.fromFile(file);
    }

    /**
     * Maps a RingtoneManager type to its public directory name; any other value throws, which
     * onHandleIntent reports as ERROR.
     */
    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            default:
                throw new IllegalArgumentException("Unknown sound type " + type);
        }
    }
}
