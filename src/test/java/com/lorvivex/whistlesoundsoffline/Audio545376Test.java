/*
 * Checks the Audio545376 page. Tapping a row plays its .wav asset. The first row's track-info
 * entry shows a dialog built from the row's own title and description, whether or not the asset's
 * tags can be read. trackInfoOfFirstRow controls what MediaMetadataRetriever sees by mapping the
 * asset's file descriptor to a named Robolectric data source; each test first attaches tags or an
 * exception to that source.
 */
package com.lorvivex.whistlesoundsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio545376Test {

	@Test
	public void tappedRowPlaysItsSound() throws Exception {
		Device device = new Device();
		Audio545376 page = (Audio545376) device.openPage(1);
		RecyclerView list = page.findViewById(R.id.recycler);
		assertEquals(2, list.getChildCount());

		list.getChildAt(1).performClick();
		device.settle();
		AudioService service = device.service(SoundboardService.class);
		assertTrue(service.isPlaying());
		assertEquals("whistle_2.wav", service.getCurrentItem().uri);
	}

	/**
	 * Asks for the track info of the first row (context group 6) while the page's asset descriptor
	 * reads as this retriever source; checks that the progress dialog is removed (Robolectric's
	 * removeDialog only forgets it) and the info dialog shows the item's title and description.
	 */
	private static Dialog trackInfoOfFirstRow(String source) throws Exception {
		// Every file descriptor the retriever is given reads as the named source, so the metadata
		// or exception registered under that name applies to the asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> source);
		Audio545376 page = (Audio545376) new Device().openPage(1);
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(6);
		page.onContextItemSelected(item);
		// Blocks until the background fetch ends. Idling the main looper then runs the result
		// delivery, which replaces the progress dialog with the info dialog.
		page.trackInfoTask.get();
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(shadowOf(page).getDialogById(3));
		Dialog info = shadowOf(page).getDialogById(2);
		assertTrue(info.isShowing());
		assertEquals("Low whistle", text(info, R.id.title_text));
		assertEquals("A short low tone.", text(info, R.id.description_text));
		return info;
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void assetTagsShowBesideTheItemsOwnTitle() throws Exception {
		// The file's title tag "Track 01" does not replace the item's title: the helper still
		// expects "Low whistle", while the artist tag "Referee" is shown.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("tagged"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Track 01");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("tagged"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Referee");
		assertEquals("Referee", text(trackInfoOfFirstRow("tagged"), R.id.artist_text));
	}

	@Test
	public void unreadableAssetStillShowsTheItemsTitle() throws Exception {
		// setDataSource throws for this source, yet the helper's checks still require the dialog
		// to open with the item's title and description.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("unreadable"), new IllegalArgumentException());
		trackInfoOfFirstRow("unreadable");
	}
}
