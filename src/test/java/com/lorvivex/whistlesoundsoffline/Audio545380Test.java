/*
 * Checks that tapping the second row of the Audio545380 page plays whistle_2.wav. The service must
 * hold the list whose folder is Audio545380/playlist_986902_856181_545380, which shows it took
 * this page's list.
 */
package com.lorvivex.whistlesoundsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio545380Test {

	@Test
	public void tappedRowPlaysItsSound() throws Exception {
		Device device = new Device();
		Audio545380 page = (Audio545380) device.openPage(4);
		RecyclerView list = page.findViewById(R.id.recycler);
		assertEquals(2, list.getChildCount());

		list.getChildAt(1).performClick();
		device.settle();
		AudioService service = device.service(SoundboardService.class);
		assertTrue(service.isPlaying());
		// The folder shows that the service holds this page's list and not one left by another
		// page.
		assertEquals("Audio545380/playlist_986902_856181_545380", service.getPlaylist().folder);
		assertEquals("whistle_2.wav", service.getCurrentItem().uri);
	}
}
