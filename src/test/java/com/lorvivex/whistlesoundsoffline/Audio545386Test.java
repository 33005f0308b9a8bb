/*
 * Checks the Audio545386 page. A tapped row plays, and an auto-played track keeps going through a
 * rotation. Track info for an asset row shows dialog 2 with the row's title and description. This
 * also holds after a rotation while the playlist manager is loading, and when the asset file is
 * missing. trackInfo runs one request to the end, then closes and removes dialog 2 so the next
 * request builds it anew.
 */
package com.lorvivex.whistlesoundsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Surface;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio545386Test {

	@Test
	public void tappedRowPlaysItsSound() throws Exception {
		Device device = new Device();
		Audio545386 page = (Audio545386) device.openPage(6);
		RecyclerView list = page.findViewById(R.id.recycler);
		assertEquals(2, list.getChildCount());

		list.getChildAt(1).performClick();
		device.settle();
		AudioService service = device.service(SoundboardService.class);
		assertTrue(service.isPlaying());
		assertEquals("whistle_2.wav", service.getCurrentItem().uri);
	}

	/** A page opened to play a row and then turned goes on with that row; the turn does not start it again. */
	@Test
	public void turningThePageKeepsTheAutoPlayedTrackGoing() throws Exception {
		Device device = new Device();
		// AutoPlayTrack 1 starts the second row, whistle_2.wav.
		Intent intent = new Intent(device.app, Audio545386.class).putExtra("AutoPlayTrack", 1);
		ActivityController<Audio545386> controller = Robolectric.buildActivity(Audio545386.class, intent).setup();
		device.settle();
		AudioService service = device.service(SoundboardService.class);
		assertEquals("whistle_2.wav", service.getCurrentItem().uri);
		// Advances the clock 500 ms so the position tells going on from restarting: a restart
		// would leave it below 500.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		shadowOf(controller.get().getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		// Recreation runs the page's lifecycle again with the same intent, AutoPlayTrack extra
		// included.
		controller.recreate();
		device.settle();
		assertTrue(service.isPlaying());
		assertTrue(service.getCurrentPosition() >= 500);
	}

	/** Turned while an asset's track info is fetched and the playlist manager loads: the restored progress dialog reads the asset. */
	@Test
	public void trackInfoRestoredWhileThePlaylistLoads() throws Exception {
		Device device = new Device();
		ActivityController<Audio545386> controller = Robolectric.buildActivity(Audio545386.class).setup();
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(6);
		controller.get().onContextItemSelected(item);
		// Stores STATUS as LOADING for the playlist manager before recreating, so the recreated
		// page starts while the manager counts as loading.
		device.app.getSharedPreferences("com.lorvivex.whistlesoundsoffline.Audio545386.PlaylistManager", 0).edit()
				.putString("STATUS", "LOADING").commit();
		controller.recreate();
		Audio545386 page = controller.get();
		// The system prepares the restored managed dialog; Robolectric does not.
		page.onPrepareDialog(3, page.onCreateDialog(3));
		// infoTask is the asset read that preparing dialog 3 starts. Waiting on it lets settle
		// deliver the info dialog.
		page.infoTask.get();
		device.settle();
		assertEquals("Low whistle", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
	}

	/** Track info (menu group 6) of an asset row shows dialog 2, also when the asset can't be opened. */
	@Test
	public void trackInfoShowsTheRowsTitleAndDescription() throws Exception {
		Device device = new Device();
		Audio545386 page = (Audio545386) device.openPage(6);
		String[] shown = trackInfo(device, page, 0);
		assertEquals("Low whistle", shown[0]);
		assertEquals("A short low tone.", shown[1]);

		// Points the second item at an absent file, so its asset cannot be opened; the dialog must
		// still show the item's own text.
		device.service(SoundboardService.class).getPlaylist().getItem(1).uri = "missing.wav";
		shown = trackInfo(device, page, 1);
		assertEquals("High whistle", shown[0]);
		assertEquals("A short high tone.", shown[1]);
	}

	private static String[] trackInfo(Device device, Audio545386 page, int row) throws Exception {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(6);
		page.onContextItemSelected(item);
		// The wait is skipped when the page keeps no task; the dialog check then rests on settle
		// alone.
		if (page.infoTask != null) {
			page.infoTask.get();
		}
		device.settle();
		assertTrue(page.showingTrackInfo);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String[] shown = {((TextView) dialog.findViewById(R.id.title_text)).getText().toString(),
				((TextView) dialog.findViewById(R.id.description_text)).getText().toString()};
		// Closes this row's dialog before the next request opens one.
		dialog.cancel();
		// Robolectric prepares a managed dialog only when it creates it.
		page.removeDialog(2);
		device.settle();
		return shown;
	}
}
