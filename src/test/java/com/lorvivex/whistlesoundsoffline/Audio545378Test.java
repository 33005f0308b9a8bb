/*
 * Checks the Audio545378 page. A tapped row plays. The repeat indicator and the options menu agree
 * on the mode. A shared row's text puts album, artist and year in that order. Track info of an
 * asset opens the info dialog. A RoboMenuItem's id picks the row and its group picks the context
 * action.
 */
package com.lorvivex.whistlesoundsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class Audio545378Test {

	@Test
	public void tappedRowPlaysItsSound() throws Exception {
		Device device = new Device();
		Audio545378 page = (Audio545378) device.openPage(3);
		RecyclerView list = page.findViewById(R.id.recycler);
		assertEquals(2, list.getChildCount());
		assertEquals("Low whistle", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());

		list.getChildAt(1).performClick();
		device.settle();
		AudioService service = device.service(SoundboardService.class);
		assertTrue(service.isPlaying());
		assertEquals("whistle_2.wav", service.getCurrentItem().uri);
	}

	/** The repeat submenu checks "all" for ALL_TRACKS; a shared row names its album before its artist. */
	@Test
	public void repeatMenuAndShareTextFollowTheOtherPages() throws Exception {
		Device device = new Device();
		Audio545378 page = (Audio545378) device.openPage(3);
		page.findViewById(R.id.indicator_repeat).performClick();
		// Two taps from OFF give ALL_TRACKS.
		page.findViewById(R.id.indicator_repeat).performClick();
		device.settle();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, page.getRepeatMode());
		// The PopupMenu only supplies an empty Menu to inflate the options menu into.
		// onPrepareOptionsMenu then sets the check marks from the current mode.
		Menu menu = new PopupMenu(page, page.findViewById(R.id.recycler)).getMenu();
		page.getMenuInflater().inflate(R.menu.soundboard_list_options_menu, menu);
		page.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

		// The adapter's item is changed in place. The share text reads these fields as "Listening
		// to <title> (<album>, <artist>, <year>)".
		AudioItem item = ((PlaylistAdapter) ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter()).getItem(0);
		item.artist = "Referee";
		item.album = "Match Day";
		item.year = "2001";
		RoboMenuItem share = new RoboMenuItem(0);
		share.setGroupId(Audio545378.AUDIO_CONTEXT_MENU_SHARE);
		page.onContextItemSelected(share);
		Intent sent = shadowOf(page).getNextStartedActivity();
		assertEquals("Listening to Low whistle (Match Day, Referee, 2001)", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoOfAnAssetShowsTheInfoDialog() throws Exception {
		Device device = new Device();
		Audio545378 page = (Audio545378) device.openPage(3);
		// Runs AsyncTask work on the calling thread, so the fetch finishes inside
		// onContextItemSelected.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Id 1 is the second row, hence "High whistle".
		RoboMenuItem info = new RoboMenuItem(1);
		info.setGroupId(Audio545378.AUDIO_CONTEXT_MENU_GET_TRACK_INFO);
		page.onContextItemSelected(info);
		device.settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("High whistle", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
	}
}
