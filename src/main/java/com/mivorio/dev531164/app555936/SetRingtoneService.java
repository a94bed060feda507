/*
 * Sets a track as the default sound of one type on the IntentService worker thread, one intent at
 * a time. onHandleIntent reads the item, folder and type extras and runs the storage, item,
 * stream, phone and permission checks in turn. Only when all of them pass does it call copy. copy
 * opens the source through open and writes it into the shared sounds folder for the type, through
 * MediaStore on Android 10 and later, and as a file plus a media entry before that. The entry's
 * URI that copy returns becomes the system default, and every outcome ends in one package-only
 * broadcast and one toast.
 */
package com.mivorio.dev531164.app555936;

import android.Manifest;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track (AUDIO_ITEM, from the asset folder AUDIO_FOLDER or from its URL) into the
 * device's sounds and makes it the default sound of RINGTONE_TYPE (a RingtoneManager TYPE_*).
 * Broadcasts RINGTONE_SET or ERROR (with ERROR_MESSAGE) and shows the outcome in a toast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extra keys for the item as a Parcelable, the asset folder and the RingtoneManager type; the
     * success broadcast reuses the type key.
     */
    static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.mivorio.dev531164.app555936.SetRingtoneService.ERROR";

    /**
     * onHandleIntent runs on the worker thread, so toast posts each message here to show it on the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no item, so it is dropped without a broadcast or toast.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means TYPE_RINGTONE. In messages, typeName calls any type other
        // than notification or alarm a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);

        // The screens check the same conditions, in this order, before they start the service.
        String error = null;
        // The first failing check sets the message and ends the chain. For example, a live stream
        // on a device without telephony gets the live-stream message, not the Wi-Fi one.
        if (!NetworkUtils.isStorageWritable()) {
            error = getString(R.string.unable_to_set_no_external_storage, typeName);
        } else if (item == null) {
            error = getString(R.string.error_could_not_get_selected_item);
        } else if (item.type.isLiveStream()) {
            error = getString(R.string.unable_to_set_live_stream, typeName);
        } else if (type == RingtoneManager.TYPE_RINGTONE && !isPhone()) {
            error = getString(R.string.unable_to_set_ringtone_on_wifi);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            error = getString(R.string.write_settings_permission_request);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            error = getString(R.string.file_save_permission_request);
        } else {
            try {
                // The new entry becomes the default for the type, and only after that is success
                // broadcast, limited to this package by setPackage.
                Uri sound = copy(item, folder, type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                Intent done = new Intent(BROADCAST_RINGTONE_SET);
                done.putExtra(EXTRA_RINGTONE_TYPE, type);
                done.setPackage(getPackageName());
                sendBroadcast(done);
                toast(getString(R.string.ringtone_set, item.title, typeName));
            } catch (IOException | RuntimeException e) {
                // Checked and runtime failures from copying or from setting the default all map to
                // one generic message for the type.
                error = getString(R.string.unable_to_set_sound, typeName);
            }
        }
        // Check failures and copy failures share this path: a broadcast with the message under
        // AudioService's error key, then the same message as a toast.
        if (error != null) {
            Intent failed = new Intent(BROADCAST_ERROR);
            failed.putExtra(AudioService.EXTRA_ERROR_MESSAGE, error);
            failed.setPackage(getPackageName());
            sendBroadcast(failed);
            toast(error);
        }
    }

    /** A null TelephonyManager counts as a phone, as on the screens. */
    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Only PHONE_TYPE_NONE counts as not a phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** Writes the track into the shared sounds folder of the type and returns its media entry. */
    private Uri copy(AudioItem item, String folder, int type) throws IOException {
        // The file name is the URL's last path segment. For example, tones/bell.mp3 gives
        // bell.mp3, extension mp3 and, from MimeTypeMap, audio/mpeg. An unknown extension also
        // falls back to audio/mpeg.
        String name = Uri.parse(item.url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            throw new IOException("No file name in " + item.url);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // Notification and alarm types get their own public folders; any other type goes to
        // Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/mpeg");
        // Each known type sets its own flag. An unrecognised type sets none of the three, and
        // IS_MUSIC is false in every case.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();

        // The source is opened before anything is written, so an unreadable source throws before
        // any entry or file exists. The finally closes it on every later path.
        InputStream in = open(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Shared folders are reached through MediaStore only; the entry stays hidden until
                // it is written.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                // The entry is inserted as pending and filled through its output stream. It is
                // then published by setting IS_PENDING back to 0.
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("MediaStore refused " + name);
                }
                OutputStream out = resolver.openOutputStream(uri);
                if (out == null) {
                    throw new IOException("Cannot write " + uri);
                }
                copy(in, out);
                ContentValues written = new ContentValues();
                written.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, written, null, null);
                return uri;
            }
            // Before Android 10, the file goes straight into the public folder, which is created
            // if missing. A file with the same name is overwritten.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            // DATA points the entry at the written file, and getContentUriForPath picks the media
            // table for that path.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + file);
            }
            return uri;
        } finally {
            in.close();
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths join folder and url: folder sounds with url bell.mp3 opens
            // sounds/bell.mp3. A null folder opens url from the asset root.
            return getAssets().open(folder != null ? folder + "/" + item.url : item.url);
        }
        // Web sources accept only 200; any other status disconnects and throws.
        if (item.url.startsWith("http://") || item.url.startsWith("https://")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
            connection.setConnectTimeout(RemoteTrackInfoTask.TIMEOUT_MILLIS);
            connection.setReadTimeout(RemoteTrackInfoTask.TIMEOUT_MILLIS);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.url);
            }
            return connection.getInputStream();
        }
        // Any other URL, such as a content URI, goes through the content resolver, and a null
        // stream becomes an IOException.
        InputStream in = getContentResolver().openInputStream(Uri.parse(item.url));
        if (in == null) {
            throw new IOException("Cannot read " + item.url);
        }
        return in;
    }

    /**
     * Copies in 8 KB chunks until end of stream and closes out even when a read or write fails. in
     * is left for the caller to close.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    private void toast(final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
