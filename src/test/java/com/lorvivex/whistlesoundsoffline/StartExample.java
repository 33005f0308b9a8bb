package com.lorvivex.whistlesoundsoffline;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (see README): Robolectric as the device, the app from its launcher.
 * mvn -B test -Dtest=StartExample [-Dpage=N] [-Drow=N] opens the page at position N of the
 * launcher's list (0 = first) and taps a row of it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		// Made first so media info and the bind target are in place before any page comes up.
		Device device = new Device();
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView pages = launcher.getListView();
		for (int i = 0; i < pages.getAdapter().getCount(); i++) {
			System.out.println("launcher: " + i + " " + pages.getAdapter().getItem(i));
		}
		// -Dpage and -Drow default to 0.
		int page = Integer.getInteger("page", 0);
		shadowOf(pages).performItemClick(page);
		Activity opened = device.open(shadowOf(launcher).getNextStartedActivity());
		System.out.println("opened: " + opened.getTitle());

		RecyclerView rows = opened.findViewById(R.id.recycler);
		// A row past the page's last gives null here, and the click fails.
		rows.getChildAt(Integer.getInteger("row", 0)).performClick();
		// Lets the start commands sent by the tap reach the service before its state is read.
		device.settle();
		// The same instance whose binder the pages hold.
		AudioService service = device.service(SoundboardService.class);
		System.out.println("playing: " + service.isPlaying() + " " + service.getNowPlayingText());
		assertTrue(service.isPlaying());
	}
}
