/*
 * Exercises the audio cache service by sending it its own action intents and standing in for the
 * system: services that the cache starts are recorded by Robolectric and run here, and a local
 * HTTP server serves the tracks. Every local broadcast the cache and its downloader send is
 * collected in one list, and await polls that list while idling the main looper and running newly
 * started services. The cache map's file (switchFile, SAVE_CACHE, LOAD_CACHE) decides what is
 * saved and reloaded, so several tests check the file as well as the live service.
 */
package com.dev.app.meryam.fariss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The cache service's jobs through its own intents. The test plays the system's part: it runs the
 * services that the cache service starts, and serves the tracks from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Common prefix of every action, extra and broadcast name used by the cache, its downloader
	 * and its loader.
	 */
	private static final String P = "com.dev.app.sample.player.";
	/**
	 * Filled in setUp with a repeating byte pattern, so a byte-by-byte compare catches any
	 * misplaced or missing bytes in a copy.
	 */
	private static final byte[] SONG = new byte[20000];

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Every matching local broadcast in arrival order; find and await never remove entries, so
	 * tests clear it between rounds.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	/**
	 * One controller per started service class, keyed by class name, so later intents reach the
	 * same instance and its state carries over.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<String, ServiceController<? extends Service>>();
	/**
	 * Counts HTTP requests, used to prove a cached uri is not fetched twice.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * Holds the slow response half-sent until the test cancels; tearDown releases it so the server
	 * thread can finish.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	/**
	 * Raised before each startCommand so every command gets a new id, as the system would give.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (int i = 0; i < SONG.length; ++i) {
			SONG[i] = (byte) (i * 7);
		}
		// Port 0 lets the system pick a free port; url reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			String path = exchange.getRequestURI().getPath();
			boolean slow = path.equals("/slow.mp3");
			// page.mp3 is served with an HTML content type so the download is refused by type
			// rather than by status.
			exchange.getResponseHeaders().add("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
			if (path.equals("/missing.mp3")) {
				// missing.mp3 answers 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				// slow.mp3 declares 2 MiB plus 1 MiB (3,145,728 bytes) but sends only 2 MiB and
				// then waits, so the downloader stays mid-transfer with a partial file on disk
				// until release is counted down.
				byte[] part = slow ? new byte[2 << 20] : SONG;
				exchange.sendResponseHeaders(200, slow ? part.length + (1 << 20) : part.length);
				OutputStream out = exchange.getResponseBody();
				out.write(part);
				if (slow) {
					// The rest comes once the test has cancelled.
					out.flush();
					try {
						release.await(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					out.write(new byte[1 << 20]);
				}
			}
			exchange.close();
		});
		server.start();
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
				"AudioCache.broadcast.SAVED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED",
				"AudioCache.broadcast.STATUS_CHANGE", "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED",
				"FileDownloader.broadcast.ERROR", "FileDownloader.broadcast.DOWNLOADED",
				"AudioCacheLoader.broadcast.LOADED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND"}) {
			// The filter also carries the default category so broadcasts that add it still match.
			filter.addAction(P + action);
		}
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		// Releasing first lets a held slow response finish before the server and services are torn
		// down.
		release.countDown();
		server.stop(0);
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		controller.destroy();
		for (ServiceController<? extends Service> started : running.values()) {
			started.destroy();
		}
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	private void send(ServiceController<AudioCacheService> target, String action, String extra, String value) {
		Intent intent = new Intent(P + "AudioCache.action." + action);
		intent.putExtra(P + "extra." + extra, value);
		// A new startId each time means a stopSelf for an older id cannot stop a later command.
		target.withIntent(intent).startCommand(0, ++startId);
	}

	/** Runs the services started so far, each intent going to the running instance of its class. */
	private void runStartedServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (!running.containsKey(name)) {
				running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
			}
			running.get(name).withIntent(intent).startCommand(0, ++startId);
		}
	}

	private Intent find(String action) {
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(P + action)) {
				return intent;
			}
		}
		return null;
	}

	private Intent await(String action) throws Exception {
		// Each 10 ms pass delivers pending local broadcasts on the main looper and runs services
		// started meanwhile; after 10 seconds with no match the test fails.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			runStartedServices();
			if (find(action) != null) {
				// Returns the first matching broadcast without removing it, so a second await for
				// the same action returns the same intent unless broadcasts was cleared.
				return find(action);
			}
		}
		fail("no " + action);
		return null;
	}

	private boolean statusSeen(String state) {
		for (Intent intent : broadcasts) {
			// STATUS_CHANGE is sent for each state, so the states a download passed through are
			// checked by their string names.
			if (intent.getAction().equals(P + "AudioCache.broadcast.STATUS_CHANGE") && state.equals(intent.getStringExtra(P + "extra.STATUS"))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void downloadKeepsAndSavesTheCopyAndFetchesItOnce() throws Exception {
		// Naming the map file first makes the SAVED broadcast write audio_cache.dat, which is
		// reloaded below to check what was persisted.
		service.switchFile("audio_cache.dat");
		String uri = url("song.mp3");
		send(controller, "DOWNLOAD", "FROM_URI", uri);
		Intent downloaded = await("AudioCache.broadcast.DOWNLOADED");
		await("AudioCache.broadcast.SAVED");

		CacheItem item = service.getCacheItem(uri);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		// An item fetched through DOWNLOAD ends pinned.
		assertTrue(item.pinned);
		assertEquals(item.path, downloaded.getStringExtra(P + "extra.TO_PATH"));
		assertArrayEquals(SONG, Files.readAllBytes(new File(item.path).toPath()));
		Intent progress = find("FileDownloader.broadcast.PROGRESS");
		// The first PROGRESS already reports all 20000 of 20000 bytes for this small track.
		assertEquals(SONG.length, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
		assertEquals(SONG.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
		assertTrue(statusSeen("DOWNLOADING") && statusSeen("DOWNLOADED"));
		CacheItem saved = AudioCacheMap.load(context.getFileStreamPath("audio_cache.dat")).getItem(uri);
		assertEquals(CacheItem.CacheState.DOWNLOADED, saved.state);
		assertEquals(item.path, saved.path);

		send(controller, "DOWNLOAD", "FROM_URI", uri);
		assertEquals(item.path, await("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		// The second DOWNLOAD of the same uri is answered from the cache with the same path, so
		// the server still saw only one request.
		assertEquals(1, requests.get());
		assertTrue(shadowOf(service).isForegroundStopped());

		// Nor does a download that the cache policy refuses keep the notification.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		send(controller, "DOWNLOAD", "FROM_URI", url("other.mp3"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void refusedTypeAndMissingFileEndInError() throws Exception {
		for (String name : new String[] {"page.mp3", "missing.mp3"}) {
			broadcasts.clear();
			String uri = url(name);
			send(controller, "DOWNLOAD", "FROM_URI", uri);
			assertNotNull(await("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE"));
			// Both a refused content type and a 404 leave the item in ERROR with no file on disk.
			assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
			assertFalse(new File(service.getCacheItem(uri).path).exists());
		}
	}

	@Test
	public void cancelStopsTheDownload() throws Exception {
		String uri = url("slow.mp3");
		send(controller, "DOWNLOAD", "FROM_URI", uri);
		// The first PROGRESS means the first 2 MiB were written, so the partial file exists.
		await("FileDownloader.broadcast.PROGRESS");
		File partial = new File(service.getCacheItem(uri).path);
		assertTrue(partial.exists());

		service.cancelDownload(uri);
		await("FileDownloader.broadcast.CANCELLED");
		assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(uri).state);
		// Only once the response is released does the downloader's blocked read return so it can
		// remove the partial file; the loop then waits up to 10 seconds for that deletion.
		release.countDown();
		for (long end = System.currentTimeMillis() + 10000; partial.exists() && System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(partial.exists());
		assertEquals(null, find("AudioCache.broadcast.DOWNLOADED"));
	}

	@Test
	public void aDownloadThatFailsOrIsCancelledAfterTheFileSwitchEndsItsCount() throws Exception {
		for (String name : new String[] {"missing.mp3", "slow.mp3"}) {
			broadcasts.clear();
			// Each round starts a download under one map file and switches to another before it
			// ends, to show the download still ends and the notification is dropped after the
			// switch.
			service.switchFile("first.dat");
			String uri = url(name);
			send(controller, "DOWNLOAD", "FROM_URI", uri);
			if (name.equals("slow.mp3")) {
				await("FileDownloader.broadcast.PROGRESS");
				service.cancelDownload(uri);
			}
			service.switchFile("second.dat");
			await(name.equals("slow.mp3") ? "FileDownloader.broadcast.CANCELLED" : "FileDownloader.broadcast.ERROR");
			assertTrue(shadowOf(service).isForegroundStopped());
		}
		// No longer pending, the uri is fetched again.
		release.countDown();
		broadcasts.clear();
		send(controller, "DOWNLOAD", "FROM_URI", url("missing.mp3"));
		// The downloader's own ERROR may be the queued CANCEL's; the cache reports this uri's alone.
		await("AudioCache.broadcast.ERROR");
		// Requests: missing.mp3, slow.mp3, then missing.mp3 again, which proves the first failure
		// did not leave the uri pending.
		assertEquals(3, requests.get());
	}

	@Test
	public void aDownloadIntoAFolderIsNamedAfterItsSource() throws Exception {
		Intent intent = new Intent(context, FileDownloader.class);
		intent.putExtra(P + "extra.FROM_URI", url("song.mp3"));
		// TO_PATH is a directory here, so the downloader names the copy after the last segment of
		// the source uri.
		intent.putExtra(P + "extra.TO_PATH", context.getCacheDir().getAbsolutePath());
		context.startService(intent);
		File copy = new File(context.getCacheDir(), "song.mp3");
		assertEquals(copy.getAbsolutePath(), await("FileDownloader.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
		assertArrayEquals(SONG, Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void deleteRemovesTheCopyAndReportsAFileAlreadyGone() throws Exception {
		List<Runnable> tasks = new ArrayList<Runnable>();
		// AsyncTasks are collected instead of run, so the copy can be deleted after DELETE is
		// queued but before its task runs.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		String uri = url("song.mp3");
		for (boolean goneBeforeDelete : new boolean[] {false, true}) {
			broadcasts.clear();
			send(controller, "DOWNLOAD", "FROM_URI", uri);
			await("AudioCache.broadcast.DOWNLOADED");
			String path = service.getItemPath(uri);
			send(controller, "DELETE", "FROM_URI", uri);
			if (goneBeforeDelete) {
				// In the second round the file vanishes first, so the delete task finds nothing.
				assertTrue(new File(path).delete());
			}
			for (Runnable task : tasks) {
				task.run();
			}
			tasks.clear();
			if (goneBeforeDelete) {
				assertEquals(uri, await("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE"));
				// A failed delete reports the uri in ERROR and keeps the item in the cache.
				assertTrue(service.isItemCached(uri));
			} else {
				assertEquals(path, await("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
				assertFalse(new File(path).exists());
				assertFalse(service.isItemCached(uri));
			}
		}
	}

	@Test
	public void savedMapLoadsInAFreshServiceAndAMissingFileIsReported() throws Exception {
		String uri = url("song.mp3");
		service.setState(uri, CacheItem.CacheState.PAUSED);
		service.setItemFlag(uri, true);
		// State, pin flag and progress are all set, so the reload below checks each field survives
		// the file.
		service.setProgress(uri, 42);
		send(controller, "SAVE_CACHE", "FILENAME", "saved.dat");
		await("AudioCache.broadcast.SAVED");
		// As in a new process, only the file is left.
		AudioCacheService.putCacheMap("saved.dat", null);

		// A second service instance reads only the saved file.
		ServiceController<AudioCacheService> fresh = Robolectric.buildService(AudioCacheService.class).create();
		try {
			send(fresh, "LOAD_CACHE", "FILENAME", "saved.dat");
			await("AudioCacheLoader.broadcast.LOADED");
			// The loaded map becomes the service's current map only when switched to.
			fresh.get().switchFile("saved.dat");
			CacheItem item = fresh.get().getCacheItem(uri);
			assertEquals(CacheItem.CacheState.PAUSED, item.state);
			assertTrue(item.pinned);
			assertEquals(42, item.progress);

			broadcasts.clear();
			send(fresh, "LOAD_CACHE", "FILENAME", "missing.dat");
			assertEquals("missing.dat", await("AudioCacheLoader.broadcast.FILE_NOT_FOUND").getStringExtra(P + "extra.FILENAME"));
			// A missing map file is reported by the loader with its name and then by the cache as
			// an error.
			await("AudioCache.broadcast.ERROR");
		} finally {
			fresh.destroy();
		}
	}

	@Test
	public void itemsGatheredBeforeTheFirstFileJoinItsLoadedMap() throws Exception {
		String kept = url("kept.mp3");
		// A map written straight to disk, holding one item, stands for a file saved earlier.
		AudioCacheMap file = new AudioCacheMap(null);
		file.setState(kept, CacheItem.CacheState.DOWNLOADED);
		file.save(context.getFileStreamPath("gathered.dat"));
		String uri = url("song.mp3");
		// This item exists only in memory, before any file has been chosen.
		service.setState(uri, CacheItem.CacheState.PAUSED);

		// Switching to the file loads it; the items gathered beforehand must be merged into the
		// loaded map, not lost.
		service.switchFile("gathered.dat");
		await("AudioCacheLoader.broadcast.LOADED");
		assertEquals(CacheItem.CacheState.PAUSED, service.getCacheItem(uri).state);
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(kept).state);
	}
}
