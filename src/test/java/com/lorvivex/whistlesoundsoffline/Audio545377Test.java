package com.lorvivex.whistlesoundsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class Audio545377Test {

	private final Application context = RuntimeEnvironment.getApplication();

	@Test
	public void tappedRowPlaysAndALoadedPlaylistReachesTheService() {
		// The device's part: sounds last one second, and a bind gets the real service's binder.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
		shadowOf(context).setComponentNameAndServiceForBindService(
				new ComponentName(context, SoundboardService.class), service.onBind(null));

		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(launcher.getListView()).performItemClick(2);
		Intent opened = shadowOf(launcher).getNextStartedActivity();
		Audio545377 page = Robolectric.buildActivity(Audio545377.class, opened).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		RecyclerView rows = page.findViewById(R.id.recycler);
		assertEquals(2, rows.getChildCount());
		shadowOf(context).clearStartedServices();
		rows.getChildAt(1).performClick();
		Intent play = shadowOf(context).getNextStartedService();
		assertEquals(service.getPlayAction(), play.getAction());
		service.onStartCommand(play, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.isPlaying());
		assertEquals("whistle_2.wav", service.getCurrentItem().uri);

		// The manager's PLAYLIST_LOADED hands the loaded list to the service playing this page.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.folder = "Audio545377/playlist_986902_856181_545377";
		Playlist loaded = builder.fromResources(context, R.array.Audio545377_track_files, R.array.Audio545377_track_titles,
				R.array.Audio545377_track_descriptions, R.array.Audio545377_track_types).build();
		Audio545377_PlaylistManager.setCurrentPlaylist(loaded);
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(
				Audio545377_PlaylistManager.BROADCAST_PLAYLIST_LOADED));
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(loaded, service.getPlaylist());
		assertTrue(loaded.isCurrentIndex(1));
		assertTrue(service.isPlaying());
	}
}
