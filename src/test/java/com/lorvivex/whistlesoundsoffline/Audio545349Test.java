package com.lorvivex.whistlesoundsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio545349Test {

	@Test
	public void tappedRowPlaysItsSound() throws Exception {
		Device device = new Device();
		Audio545349 page = (Audio545349) device.openPage(0);
		RecyclerView list = page.findViewById(R.id.recycler);
		assertEquals(2, list.getChildCount());
		assertEquals("Short whistle", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());

		list.getChildAt(1).performClick();
		device.settle();
		AudioService service = device.service(SoundboardService.class);
		assertTrue(service.isPlaying());
		assertEquals("whistle_2.ogg", service.getCurrentItem().uri);
	}
}
