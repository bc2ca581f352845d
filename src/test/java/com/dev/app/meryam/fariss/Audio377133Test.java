package com.dev.app.meryam.fariss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts Audio377133 the way the launcher does and does its jobs through its views and menus. The
 * test is the host: it hands the services what the screen starts, and its server on 127.0.0.1
 * stands for radio.example (the proxy setting points that host at it), serving the remote list
 * and the live stream's status page.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio377133Test {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, Service> services = new HashMap<String, Service>();
	private final Map<String, String> pages = new HashMap<String, String>();
	private HttpServer server;
	private ProxySelector proxies;
	private AudioService audio;
	private final List<ActivityController<Audio377133>> screens = new ArrayList<ActivityController<Audio377133>>();
	private ActivityController<Audio377133> controller;
	private Audio377133 screen;

	@Before
	public void launch() throws IOException {
		pages.put("/Audio377133/shows.m3u", "#EXTM3U\n#EXTINF:60,Show One\nshow1.mp3\n");
		pages.put("/7.html", "<html><body>3,1,9,100,2,128,Artist - Song</body></html>");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String page = pages.get(exchange.getRequestURI().getPath());
			byte[] body = page != null ? page.getBytes("UTF-8") : new byte[0];
			exchange.sendResponseHeaders(page != null ? 200 : 404, body.length > 0 ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		proxies = ProxySelector.getDefault();
		Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList("radio.example".equals(uri.getHost()) ? proxy : Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});

		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
		audio = Robolectric.buildService(AudioService.class).create().get();
		services.put(AudioService.class.getName(), audio);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
		// The launcher's way: the package manager's MAIN/LAUNCHER entry for this screen.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0)) {
			if (entry.activityInfo.name.equals(Audio377133.class.getName())) {
				start(main.setClassName(app, entry.activityInfo.name));
			}
		}
		assertNotNull("no launcher entry", screen);
	}

	@After
	public void finish() {
		for (ActivityController<Audio377133> each : screens) {
			each.pause().stop().destroy();
		}
		audio.onDestroy();
		shadowOf(Looper.getMainLooper()).idle();
		ProxySelector.setDefault(proxies);
		server.stop(0);
	}

	private void start(Intent intent) {
		controller = Robolectric.buildActivity(Audio377133.class, intent).setup();
		screens.add(controller);
		screen = controller.get();
		waitFor(() -> rows() == 4);
	}

	/** Runs the services the screen started and the main thread until the condition holds. */
	private void waitFor(BooleanSupplier condition) {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
				String name = intent.getComponent().getClassName();
				if (!services.containsKey(name)) {
					services.put(name, Robolectric.buildService(serviceClass(name), intent).create().get());
				}
				services.get(name).onStartCommand(intent, 0, 1);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out");
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(String name) {
		try {
			return (Class<? extends Service>)Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Lets playback time pass. */
	private void play(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		waitFor(() -> true);
	}

	private RecyclerView list() {
		return (RecyclerView)screen.findViewById(R.id.recycler);
	}

	private int rows() {
		return list().getAdapter() != null ? list().getAdapter().getItemCount() : 0;
	}

	private View row(int index) {
		list().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list().layout(0, 0, 480, 800);
		return list().findViewHolderForAdapterPosition(index).itemView;
	}

	/** Long-presses a row and picks an entry of its context menu. */
	private void contextMenu(int index, String entry) {
		row(index).performLongClick();
		ListView entries = ((android.app.AlertDialog)ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < entries.getAdapter().getCount(); ++i) {
			if (entry.equals(entries.getAdapter().getItem(i).toString())) {
				entries.performItemClick(null, i, i);
			}
		}
	}

	private void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		waitFor(() -> true);
	}

	private void playRow(int index) {
		row(index).performClick();
		waitFor(() -> audio.isPlaying() && audio.getPlaylist().isCurrentIndex(index));
	}

	private View view(int id) {
		return screen.findViewById(id);
	}

	private String text(int id) {
		return ((TextView)view(id)).getText().toString();
	}

	private String infoText(int id) {
		return ((TextView)ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	private int repeatIcon() {
		return shadowOf(((ImageView)view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void opensWithTitleTracksAndControls() {
		assertEquals("Audio 377133", screen.getTitle().toString());
		assertEquals("City", ((TextView)row(0).findViewById(R.id.title)).getText().toString());
		assertEquals("Show One", ((TextView)row(3).findViewById(R.id.title)).getText().toString());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		assertEquals(View.GONE, view(R.id.pause).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.seekbar).getVisibility());
		assertEquals("No track", text(R.id.track_title));
	}

	@Test
	public void rowTapPlaysTheTrack() {
		row(1).performClick();
		waitFor(() -> audio.isPlaying());
		assertEquals("Harbour", text(R.id.track_title));
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		play(2500);
		assertEquals("0:02", text(R.id.time_current));
		assertEquals("1:00", text(R.id.time_total));
		assertTrue(((SeekBar)view(R.id.seekbar)).getProgress() >= 2000);
		assertTrue(row(1).isActivated());
	}

	@Test
	public void buttonsAndStopControlThePlayback() {
		view(R.id.play).performClick();
		waitFor(() -> audio.isPlaying());
		assertEquals("City", audio.getNowPlayingText());
		view(R.id.pause).performClick();
		waitFor(() -> audio.isPaused());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		int shown = view(R.id.time_current).getVisibility();
		play(500);
		assertTrue(shown != view(R.id.time_current).getVisibility());

		view(R.id.play).performClick();
		waitFor(() -> audio.isPlaying());
		assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
		view(R.id.next).performClick();
		waitFor(() -> audio.isPlaying() && "Harbour".equals(text(R.id.track_title)));
		view(R.id.prev).performClick();
		waitFor(() -> audio.isPlaying() && "City".equals(text(R.id.track_title)));
		menu(R.id.stop);
		assertTrue(audio.isStopped());
		assertEquals("", text(R.id.track_title));
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		playRow(0);
		SeekBar bar = (SeekBar)view(R.id.seekbar);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
		waitFor(() -> audio.getPosition() >= 3000);
		assertEquals("0:03", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatByButtonsAndMenu() {
		view(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlaylistMode.SHUFFLE, audio.getPlaylistMode());
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.PlaylistMode.SEQUENTIAL, audio.getPlaylistMode());

		view(R.id.indicator_repeat).performClick();
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
		assertEquals("ALL_TRACKS", app.getSharedPreferences("com.dev.app.demo.player.AudioActivity", 0).getString("REPEAT_MODE", null));
		playRow(3);
		play(60200);
		waitFor(() -> audio.isPlaying() && audio.getPlaylist().isCurrentIndex(0));
	}

	@Test
	public void sharesTheTrackFromTheMenuAndARow() {
		playRow(0);
		menu(R.id.share);
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to City", send.getStringExtra(Intent.EXTRA_TEXT));

		contextMenu(2, "Share");
		send = shadowOf(screen).getNextStartedActivity();
		assertEquals("Listening to Radio Live http://radio.example/live", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsTheListWithASpinner() {
		pages.put("/Audio377133/shows.m3u", "#EXTINF:60,Show One\nshow1.mp3\n#EXTINF:60,Show Two\nshow2.mp3\n");
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertNotNull(refresh.getActionView());
		waitFor(() -> rows() == 5);
		assertEquals(null, refresh.getActionView());
		assertEquals("Show Two", ((TextView)row(4).findViewById(R.id.title)).getText().toString());

		menu(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoShowsTheStreamStatusOrTheTrackAlone() {
		contextMenu(2, "Track info");
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertEquals("Radio Live\n\nArtist - Song", infoText(R.id.title_text));
		assertEquals("The stream is online.\nListeners: 3 (2 unique)\nPeak listeners: 9\nMaximum listeners: 100\nBitrate: 128 kbps",
				infoText(R.id.shoutcast_text));

		// Without a status page this screen shows what the track itself says (no toast). Robolectric
		// prepares a managed dialog only when it makes it, so a new screen shows it.
		pages.remove("/7.html");
		start(screen.getIntent());
		contextMenu(2, "Track info");
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertEquals("Radio Live", infoText(R.id.title_text));
		assertEquals("The live radio stream", infoText(R.id.description_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void setsTheTrackAsSoundAfterThePermissionSteps() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		contextMenu(0, "Set as notification sound");
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals("package:com.dev.app.meryam.fariss", settings.intent.getDataString());

		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
		shadowOf(app).grantPermissions(storage.requestedPermissions);
		screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
		ContentValues sound = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals("city.ogg", sound.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		assertTrue(sound.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));

		contextMenu(2, "Set as alarm sound");
		waitFor(() -> true);
		assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void notificationReopensAndStateSurvivesRotationAndReturn() {
		view(R.id.indicator_repeat).performClick();
		playRow(1);
		Intent reopen = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(Audio377133.class.getName(), reopen.getComponent().getClassName());
		assertEquals(1, reopen.getIntExtra("AutoPlayTrack", -1));
		start(reopen);
		assertEquals("Harbour", text(R.id.track_title));
		assertTrue(audio.isPlaying());

		controller.recreate();
		screen = controller.get();
		waitFor(() -> rows() == 4);
		assertEquals("Harbour", text(R.id.track_title));
		assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());

		controller.pause().stop();
		waitFor(() -> true);
		controller.restart().start().resume();
		waitFor(() -> rows() == 4);
		assertTrue(row(1).isActivated());
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
	}
}
