/*
 * Covers the launcher list and two background info tasks. The launcher must show seven pages and
 * start the matching activity for a tapped row. Both tasks are AsyncTasks whose callback runs on
 * the main thread, so the test waits on get and then idles the main looper before reading the
 * result.
 */
package com.lorvivex.whistlesoundsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class LauncherAndTrackInfoTest {

	/**
	 * A one-slot array, so the anonymous callback can store either the TrackMetadata or the
	 * Exception it receives.
	 */
	private final Object[] delivered = new Object[1];

	private final TrackInfoCallback callback = new TrackInfoCallback() {
		@Override
		public void onGotInfo(TrackMetadata info) {
			delivered[0] = info;
		}

		@Override
		public void onError(Exception e) {
			delivered[0] = e;
		}
	};

	/**
	 * get waits for the background step; idle then runs the main-thread step that calls the
	 * callback.
	 */
	private Object run(AsyncTask<?, ?, ?> task) throws Exception {
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
		return delivered[0];
	}

	@Test
	public void launcherListsThePagesAndOpensTheTappedOne() {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = launcher.getListView();
		assertEquals(7, list.getAdapter().getCount());
		assertEquals("Whistles 1", list.getAdapter().getItem(0));
		assertEquals("Whistles 7", list.getAdapter().getItem(6));

		shadowOf(list).performItemClick(3);
		Intent started = shadowOf(launcher).getNextStartedActivity();
		// Position 3 opens this class.
		assertEquals("com.lorvivex.whistlesoundsoffline.Audio545378", started.getComponent().getClassName());
	}

	@Test
	public void metadataFetchParsesTheStatisticsPageAndFailsOnAnyOtherReply() throws Exception {
		// Kept in an array so the handler reads whatever the test puts there later. The numbers
		// fill, in order, current listeners, server status, peak, max, unique listeners and
		// bitrate, and the rest is the title.
		String[] reply = {"<html><body>12,1,30,100,9,128,Final Whistle</body></html>"};
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = reply[0].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The server answers only /7.html, so a success here means the task builds that page's
		// address from this stream URL.
		String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
		try {
			TrackMetadata info = (TrackMetadata) run(new MetadataFetchTask(callback).execute(stream));
			assertEquals(12, info.currentListeners);
			assertEquals(1, info.serverStatus);
			assertEquals(30, info.peakListeners);
			assertEquals(100, info.maxListeners);
			assertEquals(9, info.uniqueListeners);
			assertEquals(128, info.bitrate);
			assertEquals("Final Whistle", info.getSongTitle());

			reply[0] = "<html><body>Not a stream server</body></html>";
			// A body without the numbers must reach onError.
			assertTrue(run(new MetadataFetchTask(callback).execute(stream)) instanceof Exception);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void assetInfoTaskReadsTheAssetsTags() throws Exception {
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
				.openFd("Audio545376/playlist_986902_856181_545376/whistle_1.wav");
		// The shadow keys metadata by data source, so this one is built from the same descriptor,
		// offset and length the task reads.
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Low whistle");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Referee");

		AudioTags[] tags = new AudioTags[1];
		AsyncTask<?, ?, ?> task = new AssetInfoTask(new TrackInfoListener() {
			@Override
			public void onTrackInfo(AudioTags result) {
				tags[0] = result;
			}
		}).execute(afd);
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Low whistle", tags[0].title);
		assertEquals("Referee", tags[0].artist);
		// No album was added for this source, so it comes back null.
		assertNull(tags[0].album);
	}
}
