/*
 * Runs the EXPAND, LOAD and CANCEL requests of Audio545349_PlaylistManager on the test thread. It
 * then checks the local broadcasts each request ends with, the JSON file written to the app's
 * files directory, the stored status and the current playlist. A receiver registered in setUp
 * collects broadcasts of the manager's five actions. handle clears that list, runs one request and
 * idles the main looper, so the broadcasts arrive before any assertion. expandAndSave builds the
 * list from the Audio545349 resource arrays and saves it as Audio545349_playlist.json, which the
 * load tests read back or overwrite.
 */
package com.lorvivex.whistlesoundsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio545349_PlaylistManagerTest {

	/**
	 * Actions and broadcasts are named PREFIX plus "action." or "broadcast." and a name; extras
	 * are named EXTRA plus a key.
	 */
	private static final String PREFIX = "com.lorvivex.whistlesoundsoffline.Audio545349.PlaylistManager.";
	private static final String EXTRA = "com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.";
	private static final String FOLDER = "Audio545349/playlist_986902_856181_545349";
	private static final String FILE = "Audio545349_playlist.json";

	private final Application context = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private Audio545349_PlaylistManager manager;

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + name);
		}
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		// The service is created but never started, so onHandleIntent and onStartCommand are
		// called by hand.
		manager = Robolectric.buildService(Audio545349_PlaylistManager.class).create().get();
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	private void handle(Intent intent) {
		broadcasts.clear();
		// Calling onHandleIntent directly keeps each request synchronous. LocalBroadcastManager
		// delivers on the main looper, so the idle is what lets the receiver see the broadcasts.
		manager.onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertBroadcast(String name, String status) {
		// Only the last broadcast is checked. STATUS is null on success and names the reason when
		// the request fails.
		Intent last = broadcasts.get(broadcasts.size() - 1);
		assertEquals(PREFIX + "broadcast." + name, last.getAction());
		assertEquals(status, last.getStringExtra(EXTRA + "STATUS"));
	}

	/** EXPAND of the page's shell, as Audio545349.expandPlaylist asks it. */
	private Playlist expandAndSave() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.folder = FOLDER;
		// The shell holds only the folder. EXPAND fills it from the four resource arrays, and
		// SAVE_AFTER_EXPANDING also has it written to FILENAME.
		Audio545349_PlaylistManager.setCurrentPlaylist(builder.build());
		handle(new Intent(PREFIX + "action.EXPAND", null, context, Audio545349_PlaylistManager.class)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio545349_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio545349_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio545349_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio545349_track_types)
				.putExtra(EXTRA + "FILENAME", FILE)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		return Audio545349_PlaylistManager.getCurrentPlaylist();
	}

	private JSONObject savedJson() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(new File(context.getFilesDir(), FILE).toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void expandSavesTheListAndLoadReadsItBack() throws Exception {
		// Created before the expand, so that a running playback service with no list of its own
		// exists when the list is expanded.
		ServiceController<SoundboardService> playback = Robolectric.buildService(SoundboardService.class).create();
		Playlist expanded = expandAndSave();
		// A running playback service that holds no list takes the expanded one.
		assertSame(expanded, playback.get().getPlaylist());
		playback.destroy();
		// Exactly two broadcasts, in order: PLAYLIST_EXPANDED, carrying the folder as PLAYLIST_ID,
		// then PLAYLIST_SAVED.
		assertEquals(2, broadcasts.size());
		assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
		assertEquals(FOLDER, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertBroadcast("PLAYLIST_SAVED", null);
		assertEquals(PlaylistStatus.SAVED, Audio545349_PlaylistManager.loadStatus(context));
		assertEquals(2, expanded.size());
		assertEquals(FOLDER, expanded.folder);
		JSONObject json = savedJson();
		// The saved file keeps the folder as its id and the items in order, so index 1 is
		// whistle_2.ogg.
		assertEquals("whistle_2.ogg", json.getJSONArray("items").getJSONObject(1).getString("uri"));
		assertEquals(FOLDER, json.getString("id"));

		// Loading the file gives a new Playlist object with equal items, and the stored status
		// moves from SAVED to FRESH.
		handle(Audio545349_PlaylistManager.createLoadIntent(context, FILE));
		assertBroadcast("PLAYLIST_LOADED", null);
		assertEquals(PlaylistStatus.FRESH, Audio545349_PlaylistManager.loadStatus(context));
		Playlist loaded = Audio545349_PlaylistManager.getCurrentPlaylist();
		assertNotSame(expanded, loaded);
		assertEquals(FOLDER, loaded.id);
		assertEquals(2, loaded.size());
		for (int i = 0; i < 2; i++) {
			assertEquals(expanded.getItem(i), loaded.getItem(i));
		}
	}

	@Test
	public void missingOrStaleFileIsNotLoaded() throws Exception {
		handle(Audio545349_PlaylistManager.createLoadIntent(context, "missing.json"));
		assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND");

		expandAndSave();
		// 2 * 86400000 ms is two days, past the one-day limit. Rewriting the timestamp alone is
		// therefore enough to make an otherwise valid file stale.
		JSONObject json = savedJson().put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
		try (FileOutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
		// Without a max age the manager accepts files up to one day old.
		handle(new Intent(PREFIX + "action.LOAD", null, context, Audio545349_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", FILE));
		assertBroadcast("PLAYLIST_NOT_LOADED", "STALE");
	}

	@Test
	public void fileThatIsNoPlaylistEndsAsLoadingError() throws Exception {
		try (FileOutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
			// Text that is not JSON must end the load as ERROR_LOADING. The manager must also not
			// stay marked as loading or expanding afterwards.
			out.write("not json".getBytes(StandardCharsets.UTF_8));
		}
		handle(Audio545349_PlaylistManager.createLoadIntent(context, FILE));
		assertBroadcast("PLAYLIST_NOT_LOADED", "ERROR_LOADING");
		assertFalse(Audio545349_PlaylistManager.isLoadingOrExpanding(context));
	}

	@Test
	public void cancelEndsTheQueuedRequestsAsCancelled() {
		// CANCEL goes to onStartCommand rather than through handle. The LOAD and the EXPAND
		// handled after it each end as an ERROR broadcast with a CANCELLED status.
		manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, context, Audio545349_PlaylistManager.class), 0, 1);
		handle(Audio545349_PlaylistManager.createLoadIntent(context, FILE));
		assertBroadcast("ERROR", "CANCELLED_LOADING");
		expandAndSave();
		// Only the cancel error is sent; no PLAYLIST_EXPANDED or PLAYLIST_SAVED follows it.
		assertEquals(1, broadcasts.size());
		assertBroadcast("ERROR", "CANCELLED_EXPANDING");
	}
}
