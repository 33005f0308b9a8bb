/*
 * Checks the Audio545377 page. A tapped row plays through SoundboardService. A PLAYLIST_LOADED
 * broadcast hands the manager's current playlist to the service and keeps the playing index. The
 * page's service binding follows stop and restart.
 */
package com.lorvivex.whistlesoundsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio545377Test {

	@Test
	public void tappedRowPlaysAndALoadedPlaylistReachesTheService() throws Exception {
		Device device = new Device();
		Audio545377 page = (Audio545377) device.openPage(2);
		RecyclerView list = page.findViewById(R.id.recycler);
		assertEquals(2, list.getChildCount());

		list.getChildAt(1).performClick();
		device.settle();
		AudioService service = device.service(SoundboardService.class);
		assertTrue(service.isPlaying());
		assertEquals("whistle_2.wav", service.getCurrentItem().uri);

		// The manager's PLAYLIST_LOADED: the loaded list goes to the service, on the same track.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(device.app);
		// Uses the same folder and resource arrays as the page, so this list matches the one
		// playing and index 1 is whistle_2.wav.
		builder.folder = "Audio545377/playlist_986902_856181_545377";
		Playlist loaded = builder.fromResources(device.app, R.array.Audio545377_track_files, R.array.Audio545377_track_titles,
				R.array.Audio545377_track_descriptions, R.array.Audio545377_track_types).build();
		// The broadcast carries no list, yet the service ends up holding this object, so the
		// current playlist must be set before sending.
		Audio545377_PlaylistManager.setCurrentPlaylist(loaded);
		LocalBroadcastManager.getInstance(device.app).sendBroadcast(new Intent(Audio545377_PlaylistManager.BROADCAST_PLAYLIST_LOADED));
		device.settle();
		assertSame(loaded, service.getPlaylist());
		// The new list's current index is 1, the row that was playing, and playback goes on.
		assertTrue(loaded.isCurrentIndex(1) && service.isPlaying());
	}

	/** A page left before the playback service connects lets its binding go, and binds again when it comes back. */
	@Test
	public void pageLeftBeforeTheServiceConnectsUnbinds() throws Exception {
		Device device = new Device();
		// stop() follows start() directly with no settle in between, so the page leaves before its
		// service connects.
		ActivityController<Audio545377> controller = Robolectric.buildActivity(Audio545377.class).create().start();
		controller.stop();
		// Exactly one connection is let go on stop, and exactly one is bound again on restart.
		assertEquals(1, shadowOf(device.app).getUnboundServiceConnections().size());
		controller.restart();
		assertEquals(1, shadowOf(device.app).getBoundServiceConnections().size());
	}
}
