/*
 * Tests the audio cache service under Robolectric against a local HTTP server with three paths: a
 * full 20000-byte body, a slow body that sends 8192 bytes and then blocks on a latch, and a 404.
 * Each test drives the service through commands or direct calls. It then uses runUntil to run the
 * services the code started and drain the main looper until the expected local broadcasts reach
 * the received list. setUp registers the map for the cache file and selects that file, then clears
 * the list so each test sees only its own broadcasts. tearDown releases the latch so a blocked
 * handler can end before the server stops.
 */
package com.lorvivex.whistlesoundsoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Package prefix from which every action, broadcast and extra name in these tests is built.
	 */
	private static final String P = "com.lorvivex.whistlesoundsoffline";
	private static final String CACHE_FILE = "audio_cache.dat";
	/**
	 * Its contents are never set; the tests only use its length and compare it byte for byte with
	 * the downloaded file.
	 */
	private static final byte[] BODY = new byte[20000];

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One controller per service class started by the code under test, reused across runUntil
	 * rounds and destroyed in tearDown.
	 */
	private final Map<Class<? extends Service>, ServiceController<?>> services = new HashMap<>();
	/**
	 * Matched broadcasts in arrival order; find returns the first of a name, so a test must clear
	 * this list before waiting for a second broadcast of the same name.
	 */
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	/**
	 * Holds the slow handler after its first 8192 bytes; it is counted down after a cancel, and
	 * again in tearDown so no handler thread waits forever.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; url() reads the chosen port back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool, so a slow handler waiting on the latch does not hold up the other paths.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/ok.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// The declared length equals BODY.length, so the client sees a complete 20000-byte
			// reply.
			exchange.sendResponseHeaders(200, BODY.length);
			exchange.getResponseBody().write(BODY);
			exchange.close();
		});
		server.createContext("/slow.mp3", exchange -> {
			// Declares 100000 bytes but sends only 8192 before waiting, so the download stays in
			// progress with a partial file on disk.
			exchange.sendResponseHeaders(200, 100000);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(BODY, 0, 8192);
				out.flush();
				release.await();
				// Sends the remaining 100000 - 8192 = 91808 bytes; if the client has already gone,
				// the write throws and the catch ends the handler quietly.
				out.write(new byte[100000 - 8192]);
			} catch (Exception e) {
				// the client went away
			}
		});
		server.createContext("/missing.mp3", exchange -> {
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();

		NetworkState.init(app);
		AudioCacheService.registerMap(CACHE_FILE, null);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver,
				filter("DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED"));
		// create runs only onCreate; the tests send start commands themselves.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		cache = controller.get();
		cache.setCurrentFile(CACHE_FILE);
		// Selecting a file starts a load that reports when it ends; waiting for its ERROR makes
		// sure that load is over before a test begins.
		runUntil(() -> has("ERROR")); // no cache file yet
		received.clear();
	}

	@After
	public void tearDown() {
		// The broadcast manager outlives the test: its receivers must go.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// The service under test goes first, then every service it started during the test.
		controller.destroy();
		services.values().forEach(ServiceController::destroy);
		// Counting down a latch that is already at zero does nothing, so this is harmless after
		// the cancel test.
		release.countDown();
		server.stop(0);
	}

	private static IntentFilter filter(String... names) {
		IntentFilter filter = new IntentFilter();
		for (String name : names) {
			filter.addAction(P + ".AudioCache.broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private Intent find(String name) {
		for (Intent intent : received) {
			if (intent.getAction().equals(P + ".AudioCache.broadcast." + name)) {
				return intent;
			}
		}
		return null;
	}

	private boolean has(String name) {
		return find(name) != null;
	}

	private void command(String action, String uri) {
		// Sends the action with the URI in FROM_URI as a start command; every call uses start id
		// 1.
		controller.withIntent(new Intent(P + ".AudioCache.action." + action).putExtra(P + ".extra.FROM_URI", uri))
				.startCommand(0, 1);
	}

	/** Plays the system until done holds: runs the services that were started, delivers broadcasts. */
	private void runUntil(BooleanSupplier done) throws Exception {
		// At most 500 rounds of at least 10 ms each, about five seconds, before the final
		// assertion fails the test.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Intent intent;
			// getNextStartedService removes each pending intent, so this inner loop drains all
			// starts queued so far; starts made during the idle below are picked up next round.
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				// computeIfAbsent creates each service class once, so later intents reach the same
				// instance; the round number i serves as the start id.
				services.computeIfAbsent(type, t -> Robolectric.buildService(t).create())
						.withIntent(intent).startCommand(0, i);
			}
			// Runs posted main-thread work, which is where local broadcasts are delivered.
			shadowOf(Looper.getMainLooper()).idle();
			// Gives the download threads and the HTTP server time to make progress between rounds.
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * DOWNLOAD must leave the item DOWNLOADED and cached, with the 20000 bytes at
	 * getCachePath(fileName) and that path in the broadcast's TO_PATH. SAVED must also arrive, and
	 * a fresh map read from CACHE_FILE must then know the URI. DELETE then removes the file and
	 * returns the item to READY.
	 */
	@Test
	public void downloadCachesFileAndSavesThenDeleteRemovesIt() throws Exception {
		String uri = url("/ok.mp3");
		command("DOWNLOAD", uri);
		runUntil(() -> has("DOWNLOADED") && has("SAVED"));
		CacheItem item = cache.getItem(uri);
		assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, item.status);
		assertTrue(item.cached);
		File file = new File(cache.getCachePath(item.fileName));
		assertEquals(file.getPath(), find("DOWNLOADED").getStringExtra(P + ".extra.TO_PATH"));
		assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
		// A separate map read from disk, so this check tests the saved file rather than the
		// service's memory.
		AudioCacheMap saved = new AudioCacheMap(null);
		saved.load(app, CACHE_FILE);
		assertTrue(saved.isInCache(uri));

		command("DELETE", uri);
		runUntil(() -> has("DELETED"));
		assertFalse(file.exists());
		assertFalse(cache.isInCache(uri));
		assertEquals(CacheItem.CacheItemStatus.READY, cache.getItem(uri).status);
	}

	/**
	 * The slow path keeps the download in progress, so the cancel lands while a partial file
	 * exists; the file must go, the status must become CANCELLED and no DOWNLOADED may arrive.
	 */
	@Test
	public void cancelDuringDownloadStopsItAndDropsThePartialFile() throws Exception {
		String uri = url("/slow.mp3");
		assertTrue(cache.downloadFile(uri));
		File file = new File(cache.getCachePath(uri));
		runUntil(() -> cache.getItem(uri).status == CacheItem.CacheItemStatus.DOWNLOADING && file.exists());
		cache.cancelDownload(uri);
		// Lets the services started by the cancel run before the server is allowed to send the
		// rest.
		runUntil(() -> shadowOf(app).peekNextStartedService() == null);
		// Only now does the server send the rest of the body, so the download cannot finish before
		// the cancel is handled.
		release.countDown();
		runUntil(() -> cache.getItem(uri).status == CacheItem.CacheItemStatus.CANCELLED);
		// Removing the file can come after the status change, so it gets its own wait.
		runUntil(() -> !file.exists());
		assertFalse(has("DOWNLOADED"));
	}

	/**
	 * A 404 must send ERROR carrying the URI in FILE and the message "HTTP 404 Not Found", and
	 * leave the item in ERROR.
	 */
	@Test
	public void failingUrlSendsErrorWithItsMessage() throws Exception {
		String uri = url("/missing.mp3");
		assertTrue(cache.downloadFile(uri));
		runUntil(() -> has("ERROR"));
		Intent error = find("ERROR");
		assertEquals(uri, error.getStringExtra(P + ".extra.FILE"));
		assertEquals("HTTP 404 Not Found", error.getStringExtra(P + ".extra.ERROR_MESSAGE"));
		assertEquals(CacheItem.CacheItemStatus.ERROR, cache.getItem(uri).status);
	}

	/**
	 * Items set while page is the current file are saved to it when the current file switches
	 * back. After page is registered, requestMerge must load it into the current map. kept must
	 * come back with its flag, status and progress 42, and other, set before the merge, must
	 * survive. Afterwards page is deleted.
	 */
	@Test
	public void savedCacheFileLoadsIntoANewMapAndMerges() throws Exception {
		String page = "Audio545349_cache.dat";
		cache.setCurrentFile(page);
		cache.setItemStatus("kept", CacheItem.CacheItemStatus.DOWNLOADED);
		cache.setItemFlag("kept", true);
		cache.setProgress("kept", 42);
		cache.setCurrentFile(CACHE_FILE);
		runUntil(() -> has("SAVED"));
		assertTrue(app.getFileStreamPath(page).exists());

		AudioCacheService.registerMap(page, null);
		cache.setItemStatus("other", CacheItem.CacheItemStatus.READY);
		cache.requestMerge(page);
		runUntil(() -> has("LOADED"));
		CacheItem kept = cache.getItem("kept");
		assertTrue(kept.cached);
		assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, kept.status);
		assertEquals(42, kept.progress);
		assertTrue(cache.hasItem("other"));
		// The page file is removed after LOADED, so it gets a separate wait.
		runUntil(() -> !app.getFileStreamPath(page).exists());
	}

	/**
	 * A second downloadFile for a cached item is still accepted, but the service must leave the
	 * foreground.
	 */
	@Test
	public void downloadOfAnItemAlreadyCachedLeavesTheForeground() throws Exception {
		String uri = url("/ok.mp3");
		assertTrue(cache.downloadFile(uri));
		runUntil(() -> has("DOWNLOADED") && has("SAVED"));
		assertTrue(cache.downloadFile(uri));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	/**
	 * The first save is handed to the saver before second is set. A later SAVE_CACHE with
	 * ONLY_IF_CHANGED must therefore still write, and the file must contain second.
	 */
	@Test
	public void changeMadeWhileASaveRunsIsSavedLater() throws Exception {
		cache.setItemStatus("first", CacheItem.CacheItemStatus.READY);
		controller.withIntent(new Intent(P + ".AudioCache.action.SAVE_CACHE")).startCommand(0, 1);
		ServiceController<AudioCacheSaver> saver = Robolectric.buildService(AudioCacheSaver.class).create();
		services.put(AudioCacheSaver.class, saver);
		// Takes the saver's start intent off the queue and runs it here, so runUntil does not run
		// it a second time.
		saver.get().onHandleIntent(shadowOf(app).getNextStartedService());
		Thread.sleep(5);
		cache.setItemStatus("second", CacheItem.CacheItemStatus.READY);
		runUntil(() -> has("SAVED"));
		// Cleared so the next wait sees only the second save.
		received.clear();
		controller.withIntent(new Intent(P + ".AudioCache.action.SAVE_CACHE").putExtra(P + ".extra.ONLY_IF_CHANGED", true))
				.startCommand(0, 2);
		runUntil(() -> has("SAVED"));
		AudioCacheMap saved = new AudioCacheMap(null);
		saved.load(app, CACHE_FILE);
		assertTrue(saved.hasItem("second"));
	}

	/**
	 * After a file switch, the downloader's own ERROR arrives for the 404. The same URI must then
	 * be accepted again and go to QUEUED.
	 */
	@Test
	public void downloadFailingAfterAFileSwitchCanBeStartedAgain() throws Exception {
		String uri = url("/missing.mp3");
		// Adds a second filter to the same receiver, for the downloader's error broadcast.
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(P + ".FileDownloader.broadcast.ERROR"));
		assertTrue(cache.downloadFile(uri));
		cache.setCurrentFile("other.dat");
		runUntil(() -> received.stream().anyMatch(intent -> intent.getAction().endsWith(".FileDownloader.broadcast.ERROR")));
		assertTrue(cache.downloadFile(uri));
		assertEquals(CacheItem.CacheItemStatus.QUEUED, cache.getItem(uri).status);
	}

	/**
	 * Starts a fresh service so no file has been chosen yet. A flag set before the first file is
	 * chosen must survive even though loading that file fails.
	 */
	@Test
	public void itemsSetBeforeTheFirstFileIsChosenAreKept() throws Exception {
		controller.destroy();
		controller = Robolectric.buildService(AudioCacheService.class).create();
		cache = controller.get();
		cache.setItemFlag("kept", true);
		cache.setCurrentFile("first.dat");
		runUntil(() -> has("ERROR")); // no such file yet
		assertTrue(cache.isInCache("kept"));
	}
}
