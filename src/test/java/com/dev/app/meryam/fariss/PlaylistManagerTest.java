/*
 * Drives each screen's playlist manager through its own action intents and checks the local
 * broadcasts it answers with, plus its static playlist and status getters. All managers are
 * expanded with the Audio377120 track arrays, which point at one remote list on radio.example; a
 * proxy selector routes that host to a local server, whose response can be held, failed with
 * another status, or released. Services are built straight from an intent and started with a fixed
 * id, and await polls the shared received list while idling the main looper, removing each
 * broadcast it returns so leftover broadcasts can be checked.
 */
package com.dev.app.meryam.fariss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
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

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Drives the playlist managers through their own intents and broadcasts. The Audio377120 track
 * arrays hold a remote list on radio.example; the JVM's proxy setting points that host at a server
 * on 127.0.0.1 that each test starts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Two entries: Show One with a 120-second header, then a bare show2.mp3 after a blank line;
	 * after expansion they sit at indexes 3 and 4, behind the array tracks.
	 */
	private static final String LIST = "#EXTM3U\n#EXTINF:120,Show One\nshow1.mp3\n\nshow2.mp3\n";

	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Synchronized because await holds its lock while searching and removing.
	 */
	private final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());
	/**
	 * Counts down on the first list request, so a test knows the manager is blocked inside the
	 * fetch.
	 */
	private final CountDownLatch requested = new CountDownLatch(1);
	/**
	 * Releases a held response; counted down in stopServer too, so a held server thread never
	 * outlives a test.
	 */
	private final CountDownLatch released = new CountDownLatch(1);
	/**
	 * Read on the server thread for each request; failures sets it to 404 to make expansion fail.
	 */
	private volatile int listStatus = 200;
	private volatile boolean holdList;
	private HttpServer server;
	private ProxySelector defaultProxySelector;

	@Before
	public void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/Audio377120/shows.m3u", exchange -> {
			requested.countDown();
			try {
				if (holdList) {
					released.await(10, TimeUnit.SECONDS);
				}
				final byte[] body = LIST.getBytes("UTF-8");
				// The body is sent whatever the status, so a 404 still carries the list text.
				exchange.sendResponseHeaders(listStatus, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} catch (final InterruptedException | IOException e) {
				// On interruption or a write error the exchange is closed without a full response.
				exchange.close();
			}
		});
		server.start();
		// The JVM-wide default is replaced for this test and restored in stopServer, so other
		// tests keep direct connections.
		defaultProxySelector = ProxySelector.getDefault();
		final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(final URI uri) {
				// Only radio.example goes through the HTTP proxy to the local server, which
				// matches the request's path against the list's context; every other host connects
				// directly.
				return Collections.singletonList("radio.example".equals(uri.getHost()) ? proxy : Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(final URI uri, final SocketAddress address, final IOException e) {
			}
		});
	}

	@After
	public void stopServer() {
		released.countDown();
		ProxySelector.setDefault(defaultProxySelector);
		server.stop(0);
	}

	@Test
	public void audio377120RoundTrip() {
		roundTrip(Audio377120_PlaylistManager.class, "com.dev.app.sample.player.", "Audio377120",
				Audio377120_PlaylistManager::setPlaylist, Audio377120_PlaylistManager::getCurrentPlaylist,
				Audio377120_PlaylistManager.createLoadIntent(context, "Audio377120_playlist.json"));
		// After expand, save and load, the stored status ends as FRESH.
		assertEquals(PlaylistStatus.FRESH, Audio377120_PlaylistManager.getStatus(context));
	}

	@Test
	public void audio377122RoundTrip() {
		roundTrip(Audio377122_PlaylistManager.class, "com.dev.app.sample.tunes.", "Audio377122",
				Audio377122_PlaylistManager::setLoadedPlaylist, Audio377122_PlaylistManager::getLoadedPlaylist,
				Audio377122_PlaylistManager.createLoadIntent(context, "Audio377122_playlist.json"));
		assertEquals(PlaylistStatus.FRESH, Audio377122_PlaylistManager.getStatus(context));
	}

	@Test
	public void audio377129RoundTrip() {
		roundTrip(Audio377129_PlaylistManager.class, "com.dev.app.sample.player.", "Audio377129",
				Audio377129_PlaylistManager::setPlaylist, Audio377129_PlaylistManager::getPlaylist,
				Audio377129_PlaylistManager.createLoadIntent(context, "Audio377129_playlist.json"));
		assertEquals(PlaylistStatus.FRESH, Audio377129_PlaylistManager.getStatus(context));
	}

	@Test
	public void audio377131RoundTrip() {
		roundTrip(Audio377131_PlaylistManager.class, "com.dev.app.demo.player.", "Audio377131",
				Audio377131_PlaylistManager::setCurrentPlaylist, Audio377131_PlaylistManager::getCurrentPlaylist,
				Audio377131_PlaylistManager.createLoadIntent(context, "Audio377131_playlist.json"));
		assertEquals(PlaylistStatus.FRESH, Audio377131_PlaylistManager.getStatus(context));
	}

	@Test
	public void audio377133RoundTrip() {
		roundTrip(Audio377133_PlaylistManager.class, "com.dev.app.demo.player.", "Audio377133",
				Audio377133_PlaylistManager::setCurrentPlaylist, Audio377133_PlaylistManager::getCurrentPlaylist,
				Audio377133_PlaylistManager.createLoadIntent(context, "Audio377133_playlist.json"));
		assertEquals(PlaylistStatus.FRESH, Audio377133_PlaylistManager.getStatus(context));
	}

	@Test
	public void audio377137RoundTrip() {
		roundTrip(Audio377137_PlaylistManager.class, "com.dev.app.example.", "Audio377137",
				Audio377137_PlaylistManager::setCurrentPlaylist, Audio377137_PlaylistManager::getCurrentPlaylist,
				Audio377137_PlaylistManager.createLoadIntent(context, "Audio377137_playlist.json"));
		// This manager exposes its status through readStatus instead of getStatus.
		assertEquals(PlaylistStatus.FRESH, Audio377137_PlaylistManager.readStatus(context));
	}

	/** A missing file is not loaded, an unwritable one is not saved, a list that is not served is not expanded. */
	@Test
	public void failures() {
		final String prefix = "com.dev.app.sample.player.Audio377120.PlaylistManager.";
		listen(prefix);
		start(Audio377120_PlaylistManager.class, Audio377120_PlaylistManager.createLoadIntent(context, "missing.json"));
		// A file that does not exist is reported as NOT_FOUND, not as a load error.
		assertEquals("NOT_FOUND", status(await(prefix + "broadcast.PLAYLIST_NOT_LOADED")));

		Audio377120_PlaylistManager.setPlaylist(template("Audio377120"));
		// A directory under the file's name makes the save fail, giving ERROR_SAVING.
		assertTrue(context.getFileStreamPath("blocked.json").mkdirs());
		start(Audio377120_PlaylistManager.class, intent(prefix + "action.SAVE", "com.dev.app.sample.player.", "blocked.json"));
		assertEquals("ERROR_SAVING", status(await(prefix + "broadcast.ERROR")));

		listStatus = 404;
		start(Audio377120_PlaylistManager.class, expandIntent(prefix, "com.dev.app.sample.player.", "Audio377120", false));
		assertEquals("ERROR_EXPANDING", status(await(prefix + "broadcast.ERROR")));
		// The 404 failure is also kept as the manager's stored status.
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio377120_PlaylistManager.getStatus(context));
	}

	/** An empty saved file is not loaded: each manager reports ERROR_LOADING and no load is left running. */
	@Test
	public void emptyFileNotLoaded() throws IOException {
		// A zero-byte file, as opposed to one that does not exist.
		context.openFileOutput("empty.json", Context.MODE_PRIVATE).close();
		notLoaded(Audio377120_PlaylistManager.class, Audio377120_PlaylistManager.createLoadIntent(context, "empty.json"),
				Audio377120_PlaylistManager::isLoading);
		notLoaded(Audio377122_PlaylistManager.class, Audio377122_PlaylistManager.createLoadIntent(context, "empty.json"),
				Audio377122_PlaylistManager::isLoadingOrExpanding);
		notLoaded(Audio377129_PlaylistManager.class, Audio377129_PlaylistManager.createLoadIntent(context, "empty.json"),
				Audio377129_PlaylistManager::isLoading);
		notLoaded(Audio377131_PlaylistManager.class, Audio377131_PlaylistManager.createLoadIntent(context, "empty.json"),
				Audio377131_PlaylistManager::isLoading);
		notLoaded(Audio377133_PlaylistManager.class, Audio377133_PlaylistManager.createLoadIntent(context, "empty.json"),
				Audio377133_PlaylistManager::isLoadingOrExpanding);
		notLoaded(Audio377137_PlaylistManager.class, Audio377137_PlaylistManager.createLoadIntent(context, "empty.json"),
				Audio377137_PlaylistManager::isLoadingOrExpanding);
	}

	/** A CANCEL that comes while the remote list is awaited ends the expansion; the status helpers follow. */
	@Test
	public void cancelDuringExpand() throws InterruptedException {
		final String prefix = "com.dev.app.sample.tunes.Audio377122.PlaylistManager.";
		listen(prefix);
		// The list response is held so the CANCEL arrives while the worker is still waiting on the
		// fetch.
		holdList = true;
		Audio377122_PlaylistManager.setLoadedPlaylist(template("Audio377122"));
		final ServiceController<Audio377122_PlaylistManager> controller = start(Audio377122_PlaylistManager.class,
				expandIntent(prefix, "com.dev.app.sample.tunes.", "Audio377122", true));
		// Once the request reached the server, the status helpers must all report the expansion as
		// running.
		assertTrue(requested.await(10, TimeUnit.SECONDS));
		assertTrue(Audio377122_PlaylistManager.isExpanding(context));
		assertTrue(Audio377122_PlaylistManager.isLoadingOrExpanding(context));
		assertTrue(Audio377122_PlaylistManager.isSavingOrExpanding(context));

		// CANCEL goes to the running instance with a new start id while EXPAND is still in
		// progress.
		controller.withIntent(new Intent(prefix + "action.CANCEL")).startCommand(0, 2);
		released.countDown();
		assertEquals("CANCELLED_EXPANDING", status(await(prefix + "broadcast.ERROR")));
		assertFalse(Audio377122_PlaylistManager.isLoadingOrExpanding(context));
		// The cancelled expansion leaves the loaded playlist empty.
		assertEquals(0, Audio377122_PlaylistManager.getLoadedPlaylist().size());
	}

	/** An EXPAND handled after a CANCEL reports the cancel once and nothing more; a SAVE queued behind it marks its end. */
	@Test
	public void expandAfterCancel() {
		cancelledExpand(Audio377120_PlaylistManager.class, "com.dev.app.sample.player.", "Audio377120", Audio377120_PlaylistManager::setPlaylist);
		cancelledExpand(Audio377122_PlaylistManager.class, "com.dev.app.sample.tunes.", "Audio377122", Audio377122_PlaylistManager::setLoadedPlaylist);
		cancelledExpand(Audio377129_PlaylistManager.class, "com.dev.app.sample.player.", "Audio377129", Audio377129_PlaylistManager::setPlaylist);
		cancelledExpand(Audio377131_PlaylistManager.class, "com.dev.app.demo.player.", "Audio377131", Audio377131_PlaylistManager::setCurrentPlaylist);
		cancelledExpand(Audio377133_PlaylistManager.class, "com.dev.app.demo.player.", "Audio377133", Audio377133_PlaylistManager::setCurrentPlaylist);
		cancelledExpand(Audio377137_PlaylistManager.class, "com.dev.app.example.", "Audio377137", Audio377137_PlaylistManager::setCurrentPlaylist);
	}

	private void cancelledExpand(final Class<? extends IntentService> manager, final String prefix, final String screen,
			final Consumer<Playlist> setPlaylist) {
		final String actions = prefix + screen + ".PlaylistManager.";
		listen(actions);
		setPlaylist.accept(template(screen));
		// One instance gets CANCEL, EXPAND and SAVE with start ids 1 to 3, in that order, so the
		// EXPAND is handled after the CANCEL is already queued.
		start(manager, new Intent(actions + "action.CANCEL")).withIntent(expandIntent(actions, prefix, screen, false)).startCommand(0, 2)
				.withIntent(intent(actions + "action.SAVE", prefix, screen + "_playlist.json")).startCommand(0, 3);
		assertEquals("CANCELLED_EXPANDING", status(await(actions + "broadcast.ERROR")));
		await(actions + "broadcast.PLAYLIST_SAVED");
		// await removed the one ERROR and the PLAYLIST_SAVED it matched, so an empty list proves
		// no PLAYLIST_EXPANDED or second ERROR was sent.
		assertTrue(received.toString(), received.isEmpty());
	}

	/**
	 * EXPAND with the track arrays and SAVE_AFTER_EXPANDING, which hands the playback service that
	 * plays the list the expanded one, then SAVE of a changed current track, then LOAD of the saved
	 * file, as the screen sends them.
	 */
	private void roundTrip(final Class<? extends IntentService> manager, final String prefix, final String screen,
			final Consumer<Playlist> setPlaylist, final Supplier<Playlist> getPlaylist, final Intent loadIntent) {
		final String actions = prefix + screen + ".PlaylistManager.";
		listen(actions);
		setPlaylist.accept(template(screen));
		// The playback service holds its own template; after SAVE_AFTER_EXPANDING it must hold the
		// manager's expanded object itself, checked with assertSame.
		final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
		audio.get().setPlaylist(template(screen));

		start(manager, expandIntent(actions, prefix, screen, true));
		assertEquals(screen, await(actions + "broadcast.PLAYLIST_EXPANDED").getStringExtra(prefix + "PlaylistManager.extra.PLAYLIST_ID"));
		await(actions + "broadcast.PLAYLIST_SAVED");
		final Playlist expanded = getPlaylist.get();
		assertSame(expanded, audio.get().getPlaylist());
		audio.destroy();
		// Three array tracks plus two list entries: index 2 is the live stream, 3 the titled Show
		// One, and 4 show2.mp3 resolved against the list's folder.
		assertEquals(5, expanded.size());
		assertEquals("Show One", expanded.getItem(3).title);
		assertEquals("http://radio.example/Audio377120/show2.mp3", expanded.getUrl(4));
		assertTrue(expanded.getItem(2).source.isLiveStream());

		// Moving the current track to the last entry lets the load below show the index was saved.
		expanded.setCurrentIndex(4);
		start(manager, intent(actions + "action.SAVE", prefix, screen + "_playlist.json"));
		await(actions + "broadcast.PLAYLIST_SAVED");

		// Clearing the in-memory playlist ensures what getPlaylist returns next comes from the
		// file.
		setPlaylist.accept(null);
		start(manager, loadIntent);
		assertEquals(screen, await(actions + "broadcast.PLAYLIST_LOADED").getStringExtra(prefix + "PlaylistManager.extra.PLAYLIST_ID"));
		final Playlist loaded = getPlaylist.get();
		assertTrue(loaded.matches(expanded));
		assertEquals(4, loaded.getCurrentIndex());
		assertEquals(screen, loaded.folder);
		assertTrue(loaded.getItem(0).isAsset());
	}

	private <T extends IntentService> void notLoaded(final Class<T> manager, final Intent loadIntent,
			final Predicate<ContextWrapper> loading) {
		// The broadcast prefix is the load action with action.LOAD removed.
		final String actions = loadIntent.getAction().replace("action.LOAD", "");
		listen(actions);
		start(manager, loadIntent);
		assertEquals("ERROR_LOADING", status(await(actions + "broadcast.PLAYLIST_NOT_LOADED")));
		assertFalse(loading.test(context));
	}

	private Playlist template(final String screen) {
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		// substring(5) drops the first five characters, so Audio377120 gives 377120 as the key's
		// last part.
		expander.key = screen + "/playlist_844024_532887_" + screen.substring(5);
		expander.className = screen;
		return expander.build();
	}

	private Intent expandIntent(final String actions, final String prefix, final String screen, final boolean save) {
		final String extra = prefix + "PlaylistManager.extra.";
		// Every screen is expanded from the Audio377120 arrays, so each expanded list reaches the
		// same remote list path.
		return intent(actions + "action.EXPAND", prefix, screen + "_playlist.json")
				.putExtra(extra + "FILES_RES_ID", R.array.Audio377120_track_files)
				.putExtra(extra + "TITLES_RES_ID", R.array.Audio377120_track_titles)
				.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio377120_track_descriptions)
				.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio377120_track_types)
				.putExtra(extra + "SAVE_AFTER_EXPANDING", save);
	}

	private static Intent intent(final String action, final String prefix, final String fileName) {
		return new Intent(action).putExtra(prefix + "PlaylistManager.extra.FILENAME", fileName);
	}

	/**
	 * Status extras are named with each manager's own prefix, so the key is found by its suffix.
	 */
	private static String status(final Intent broadcast) {
		for (final String key : broadcast.getExtras().keySet()) {
			if (key.endsWith(".extra.STATUS")) {
				return broadcast.getStringExtra(key);
			}
		}
		return null;
	}

	private void listen(final String actions) {
		final IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (final String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(actions + "broadcast." + name);
		}
		// A new receiver is registered per call and never unregistered; all of them add to the
		// shared received list.
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context c, final Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	private static <T extends IntentService> ServiceController<T> start(final Class<T> manager, final Intent intent) {
		// Each call builds a new service instance and starts it with id 1.
		return Robolectric.buildService(manager, intent).create().startCommand(0, 1);
	}

	/** Waits for the manager's worker thread to send this broadcast, delivered on the main looper. */
	private Intent await(final String action) {
		final long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Local broadcasts are delivered only when the main looper is idled here.
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (received) {
				for (final Intent intent : received) {
					if (action.equals(intent.getAction())) {
						// The match is removed, so a later await for the same action needs a new
						// broadcast.
						received.remove(intent);
						return intent;
					}
				}
			}
			try {
				Thread.sleep(10);
			} catch (final InterruptedException e) {
				// An interrupt stops the wait early and falls through to the failure.
				break;
			}
		}
		fail(action + " not received; got " + received);
		return null;
	}
}
