/*
 * Handles one request per intent on the IntentService worker thread. It reads the AudioItem, its
 * asset folder and a RingtoneManager type from the extras. It then copies the sound into the
 * shared folder for that type, inserts a MediaStore row flagged for that type, and makes that uri
 * the system default. Success, or any IOException or RuntimeException, ends in one local
 * broadcast, RINGTONE_SET or ERROR, with no extras.
 */
package com.lorvivex.whistlesoundsoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a page's sound as the ringtone, notification sound or alarm sound: copies it to the public
 * folder of that type, registers it with MediaStore, makes it the default of that type and
 * broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.lorvivex.whistlesoundsoffline.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // A missing type extra means TYPE_RINGTONE, and any type other than NOTIFICATION or ALARM
        // is also filed under the ringtones folder.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String result = BROADCAST_RINGTONE_SET;
        try {
            final Uri uri = copyToMediaStore(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (final IOException | RuntimeException e) {
            e.printStackTrace();
            result = BROADCAST_ERROR;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    /** Copies the sound into the public folder of its type and returns its MediaStore uri. */
    private Uri copyToMediaStore(final AudioItem item, final String folder, final int type) throws IOException {
        final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file name is the last segment of the item's uri, so "a/b.mp3" gives "b.mp3", and the
        // MIME type is guessed from that name's extension.
        final String name = Uri.parse(item.uri).getLastPathSegment();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        final ContentResolver resolver = getContentResolver();
        // Asset items are opened from the playlist folder in the APK, and other items are
        // downloaded from their uri. The input is closed either way.
        try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
                : new URL(item.uri).openStream()) {
            // From API 29 the row is inserted first, with RELATIVE_PATH, and the bytes are written
            // through the resolver's stream for the new uri.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                final Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    copy(in, out);
                }
                return uri;
            }
            // Before API 29 the file is written straight into the public directory, which is
            // created if missing. The row records the file's absolute path in DATA.
            final File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
    }

    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }
}
