/*
 * Drives the Audio545349 page of two sounds through its rows, playback buttons, repeat indicator
 * and row context menu. Results are checked on the bound SoundboardService and on the intents and
 * dialogs the page starts. Every test opens the page through Device and reads state only after
 * device.settle(). Context-menu entries are picked by group number: 2 sets a notification sound, 4
 * shares a row and 6 shows track info.
 */
package com.lorvivex.whistlesoundsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio545349Test {

	private final Device device = new Device();

	/**
	 * Relies on both rows being laid out as the RecyclerView's children in list order, which holds
	 * for this two-row list.
	 */
	private static View row(Audio545349 page, int position) {
		return ((RecyclerView) page.findViewById(R.id.recycler)).getChildAt(position);
	}

	/** Long-presses a row and picks the context-menu entry of this group. */
	private static void pickFromRowMenu(Audio545349 page, int position, int group) {
		// A real ContextMenuBuilder lets the row fill the menu as a long press would, so the
		// entries and their group ids come from the page's own menu code. Only the first entry of
		// the wanted group is selected, and a group with no entry fails the test.
		ContextMenu menu = new ContextMenuBuilder(page);
		row(page, position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				page.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		throw new AssertionError("no entry of group " + group);
	}

	@Test
	public void tappedRowPlaysItsSoundAndControlsSteerIt() throws Exception {
		Audio545349 page = (Audio545349) device.openPage(0);
		RecyclerView list = page.findViewById(R.id.recycler);
		assertEquals(2, list.getChildCount());
		assertEquals("Short whistle", ((TextView) row(page, 0).findViewById(R.id.row_title)).getText().toString());

		row(page, 0).performClick();
		device.settle();
		AudioService service = device.service(SoundboardService.class);
		assertTrue(service.isPlaying());
		assertEquals("whistle_1.ogg", service.getCurrentItem().uri);
		// The marker shows on the playing row only.
		assertEquals(View.VISIBLE, row(page, 0).findViewById(R.id.row_marker).getVisibility());
		assertEquals(View.INVISIBLE, row(page, 1).findViewById(R.id.row_marker).getVisibility());

		// Pause, next and stop run through the page's buttons in this order. Next, pressed while
		// the first track is paused, moves to whistle_2.ogg and plays it.
		page.findViewById(R.id.pause).performClick();
		device.settle();
		assertTrue(service.isPaused());
		page.findViewById(R.id.next).performClick();
		device.settle();
		assertTrue(service.isPlaying());
		assertEquals("whistle_2.ogg", service.getCurrentItem().uri);
		page.findViewById(R.id.stop).performClick();
		device.settle();
		assertFalse(service.isPlaying());
	}

	@Test
	public void repeatButtonCyclesAndIsKept() throws Exception {
		Audio545349 page = (Audio545349) device.openPage(0);
		View repeat = page.findViewById(R.id.indicator_repeat);
		AudioService service = device.service(SoundboardService.class);
		// Each tap moves the mode one step, from OFF to ONE_TRACK to ALL_TRACKS.
		repeat.performClick();
		device.settle();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		repeat.performClick();
		device.settle();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

		// One tap on a newly opened page gives OFF. That happens only if ALL_TRACKS was kept; a
		// page that began at OFF would give ONE_TRACK.
		Audio545349 again = (Audio545349) device.openPage(0);
		again.findViewById(R.id.indicator_repeat).performClick();
		device.settle();
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
	}

	@Test
	public void notificationSoundIsSetOnlyWithStoragePermission() throws Exception {
		Audio545349 page = (Audio545349) device.openPage(0);
		// The user has allowed the app to change system settings.
		shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		pickFromRowMenu(page, 0, 2);
		// getNextStartedService takes the oldest recorded start off the queue, so the later null
		// check sees only starts made after this one.
		Intent started = shadowOf(device.app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
		assertEquals(RingtoneManager.TYPE_NOTIFICATION,
				started.getIntExtra("com.lorvivex.whistlesoundsoffline.SetRingtoneService.RINGTONE_TYPE", 0));
		assertEquals("whistle_1.ogg", started.<AudioItem>getParcelableExtra(
				"com.lorvivex.whistlesoundsoffline.SetRingtoneService.AUDIO_ITEM").uri);

		shadowOf(device.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		pickFromRowMenu(page, 0, 2);
		// -1 is PackageManager.PERMISSION_DENIED. A denied storage result for request code 2 must
		// leave no service started.
		page.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {-1});
		assertNull(shadowOf(device.app).getNextStartedService());
	}

	@Test
	public void shareAndTrackInfoOfARow() throws Exception {
		Audio545349 page = (Audio545349) device.openPage(0);
		pickFromRowMenu(page, 1, 4);
		Intent share = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Long whistle"));

		// The menu item's id 0 selects the row, so the dialog shows the first row's title even
		// though no context menu was built.
		RoboMenuItem info = new RoboMenuItem(0);
		info.setGroupId(6);
		page.onContextItemSelected(info);
		device.settle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Short whistle", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void autoPlayExtraPlaysAndLeavingThePageStopsTheSound() throws Exception {
		// The AutoPlayTrack extra 1 picks the second row, whistle_2.ogg, to play once the page is
		// set up.
		Intent intent = new Intent(device.app, Audio545349.class).putExtra("AutoPlayTrack", 1);
		ActivityController<Audio545349> controller = Robolectric.buildActivity(Audio545349.class, intent).setup();
		device.settle();
		AudioService service = device.service(SoundboardService.class);
		assertTrue(service.isPlaying());
		assertEquals("whistle_2.ogg", service.getCurrentItem().uri);

		// Pausing the activity is enough to stop playback.
		controller.pause();
		device.settle();
		assertFalse(service.isPlaying());
	}
}
