/*
 * Tests the ringtone service by calling onHandleIntent directly with an item, its asset folder and
 * the notification type. A content provider registered under MediaStore's authority takes the
 * MediaStore side: it records the inserted values and the file opened for the new row. The test
 * compares that file with the asset and checks the row's columns. It then checks that the default
 * notification sound points at the inserted URI. Results are read from local broadcasts,
 * RINGTONE_SET or ERROR.
 */
package com.lorvivex.whistlesoundsoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	private static final String PREFIX = "com.lorvivex.whistlesoundsoffline.SetRingtoneService.";
	private static final String FOLDER = "Audio545349/playlist_986902_856181_545349";

	/** MediaStore's part on the device: keeps the values of one sound and its file. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Values from the latest insert; getType answers from them.
		 */
		ContentValues values;
		/**
		 * The file opened for the latest openFile call, which the service writes the sound into.
		 */
		File file;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			this.values = values;
			// Appending "1" gives the row URI ending in "/1" that the ringtone check expects.
			return Uri.withAppendedPath(uri, "1");
		}

		@Override
		public String getType(Uri uri) {
			return values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) {
			try {
				// Each open makes a new temporary file and replaces the field.
				file = File.createTempFile("media", null);
				return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Queries, updates and deletes do nothing here.
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	private final Application context = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();
	private MediaProvider media;

	@Before
	public void setUp() {
		// Registering under MediaStore.AUTHORITY routes the service's calls on MediaStore URIs to
		// this provider.
		media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only the action name is kept, in arrival order.
				broadcasts.add(intent.getAction());
			}
		}, filter);
	}

	/** As Audio545349.setRingtone asks it. */
	private void setNotificationSound(AudioItem item) {
		// Runs the work on the test thread; the idle below then delivers the broadcasts the
		// service posted.
		Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(
				new Intent(context, SetRingtoneService.class)
						.putExtra(PREFIX + "AUDIO_ITEM", item)
						.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER)
						.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void setsTheNotificationSoundFromAnAsset() throws Exception {
		setNotificationSound(new AudioItem("whistle_1.ogg", "Short whistle", "", PlayerType.ASSET));
		assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(0));
		assertTrue(media.values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
		// The sound is filed under the "Notifications" relative path.
		assertEquals("Notifications", media.values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		try (InputStream asset = context.getAssets().open(FOLDER + "/whistle_1.ogg")) {
			// The stored file must match the asset byte for byte.
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(media.file.toPath()));
		}
		assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1",
				RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION).toString());
	}

	@Test
	public void missingAssetGivesError() {
		setNotificationSound(new AudioItem("missing.ogg", "Missing", "", PlayerType.ASSET));
		// A missing asset must send ERROR as the first broadcast.
		assertEquals(PREFIX + "ERROR", broadcasts.get(0));
	}
}
