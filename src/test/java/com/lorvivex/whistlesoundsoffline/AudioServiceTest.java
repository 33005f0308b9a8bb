/*
 * Tests the playback service with ShadowMediaPlayer reporting 1000 ms for every source, so
 * advancing the main looper by one second ends a track. setUp builds the two-track asset playlist
 * from resources and hands it to a SoundboardService used through the AudioService type, with
 * player type 1 and autoplay off. send delivers a command with a track index straight to
 * onStartCommand and idles the looper. received turns the captured broadcasts into short names for
 * order checks. Both send and finishTrack clear the broadcasts first, so each assertion sees only
 * the latest step.
 */
package com.lorvivex.whistlesoundsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String PREFIX = "com.lorvivex.whistlesoundsoffline.";
	private static final String FOLDER = "Audio545349/playlist_986902_856181_545349";

	private final Application context = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private ServiceController<SoundboardService> controller;
	/**
	 * Typed as AudioService, so the tests call the service only through that type's methods.
	 */
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		// The device's part: every sound lasts one second.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + name);
		}
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.folder = FOLDER;
		playlist = builder.fromResources(context, R.array.Audio545349_track_files, R.array.Audio545349_track_titles,
				R.array.Audio545349_track_descriptions, R.array.Audio545349_track_types).build();
		controller = Robolectric.buildService(SoundboardService.class).create();
		service = controller.get();
		// As the page does before it sends PLAY.
		service.setPlaylist(playlist);
		// Checked later in the PLAYER_TYPE extra of the PLAYING broadcast.
		service.playerType = 1;
		service.setAutoPlay(false);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		controller.destroy();
	}

	private void send(String action, int trackIndex) {
		broadcasts.clear();
		// Every command uses flags 0 and start id 1; -1 is passed where the action needs no track.
		service.onStartCommand(new Intent(action).putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void finishTrack() {
		broadcasts.clear();
		// One second of looper time matches the 1000 ms duration set in setUp, which is enough for
		// the current track to end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	private List<String> received() {
		List<String> names = new ArrayList<>();
		for (Intent intent : broadcasts) {
			String state = intent.getStringExtra(PREFIX + "extra.STATE");
			// The prefix is cut off and any STATE extra is appended, so a state broadcast with
			// STATE PLAYING becomes "STATE_CHANGED PLAYING".
			names.add(intent.getAction().substring((PREFIX + "broadcast.").length()) + (state != null ? " " + state : ""));
		}
		return names;
	}

	@Test
	public void playPauseNextAndStopAnAssetPlaylist() {
		send(service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
		assertEquals("whistle_1.ogg", service.getCurrentItem().uri);
		assertEquals("Short whistle", service.getNowPlayingText());
		assertTrue(received().contains("TRACK_CHANGED"));
		// PLAYING must be second to last, with one more broadcast after it; the same intent
		// carries PLAYER_TYPE 1.
		assertEquals("STATE_CHANGED PLAYING", received().get(received().size() - 2));
		assertEquals(1, broadcasts.get(broadcasts.size() - 2).getIntExtra(PREFIX + "extra.PLAYER_TYPE", 0));

		send(service.getPauseAction(), -1);
		// Pausing keeps the service active.
		assertTrue(service.isPaused() && service.isActive());
		assertEquals("STATE_CHANGED PAUSED", received().get(0));

		send(service.getSkipAction(), -1);
		assertTrue(service.isPlaying());
		assertEquals("whistle_2.ogg", service.getCurrentItem().uri);
		assertTrue(playlist.isCurrentIndex(1));

		// Stopping must send STOPPED first and reset the now-playing text to the no_track string.
		send(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		assertEquals("STATE_CHANGED STOPPED", received().get(0));
		assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
	}

	/**
	 * With the default repeat mode, ending the second and last track stops play. ONE_TRACK replays
	 * index 1 and sends TRACK_CHANGED. ALL_TRACKS, set through the service while it plays, wraps
	 * to whistle_1.ogg.
	 */
	@Test
	public void finishedTrackFollowsTheRepeatMode() {
		send(service.getPlayAction(), 1);
		finishTrack();
		assertTrue(service.isStopped());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		send(service.getPlayAction(), 1);
		finishTrack();
		assertTrue(service.isPlaying() && playlist.isCurrentIndex(1));
		assertTrue(received().contains("TRACK_CHANGED"));

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		finishTrack();
		assertTrue(service.isPlaying());
		assertEquals("whistle_1.ogg", service.getCurrentItem().uri);
	}

	@Test
	public void missingAssetGivesError() {
		// A one-track list whose asset does not exist.
		service.setPlaylist(new Playlist.PlaylistExpander(FOLDER, null).addTracks(new String[] {"missing.ogg"},
				new String[] {"Missing"}, new String[] {""}, new String[] {"asset"}).build());
		send(service.getPlayAction(), 0);
		assertTrue(service.isStopped());
		Intent error = broadcasts.get(broadcasts.size() - 1);
		assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
		// The message is "Unable to play " followed by the track's title.
		assertEquals("Unable to play Missing", error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
	}

	/**
	 * PLAY carries a PendingIntent for loading the list. The service must start that load and stay
	 * stopped. Once onPlaylistLoaded hands it the list, it must play the requested index 1.
	 */
	@Test
	public void playOfAListNotHeldLoadsItFirst() {
		// As the download-and-play intent of Audio545349 reaches a service without its list.
		service.setPlaylist(null);
		Intent load = Audio545349_PlaylistManager.createLoadIntent(context, "Audio545349_playlist.json");
		service.onStartCommand(new Intent(service.getPlayAction())
				.putExtra(PREFIX + "extra.TRACK_INDEX", 1)
				.putExtra(PREFIX + "extra.PLAYLIST_ID", FOLDER)
				.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(context, 0, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
		assertEquals(load.getAction(), shadowOf(context).getNextStartedService().getAction());
		assertTrue(service.isStopped());

		AudioService.onPlaylistLoaded(playlist);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.isPlaying() && playlist.isCurrentIndex(1));
	}
}
