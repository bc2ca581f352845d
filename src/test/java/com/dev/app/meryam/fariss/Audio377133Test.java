package com.dev.app.meryam.fariss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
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
	private ActivityController<Audio377133> controller;
	private Audio377133 screen;

	@Before
	public void launch() throws IOException {
		pages.put("/Audio377133/talks.m3u", "#EXTM3U\n#EXTINF:60,Talk One\ntalk1.mp3\n");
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

		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 100));
		audio = Robolectric.buildService(AudioService.class).create().get();
		services.put(AudioService.class.getName(), audio);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (android.content.pm.ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0)) {
			if (entry.activityInfo.name.equals(Audio377133.class.getName())) {
				screen = start(main.setClassName(app, entry.activityInfo.name));
			}
		}
		assertNotNull("no launcher entry", screen);
	}

	@After
	public void stopServer() {
		ProxySelector.setDefault(proxies);
		server.stop(0);
	}

	private Audio377133 start(Intent intent) {
		screen = null;
		controller = Robolectric.buildActivity(Audio377133.class, intent).setup();
		waitFor(() -> rows() == 4);
		return controller.get();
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
		fail("timed out " + audio.getState() + " " + audio.getPosition() + " " + (screen != null ? text(R.id.track_title) : ""));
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
		return (RecyclerView)(screen != null ? screen : controller.get()).findViewById(R.id.recycler);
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

	private View view(int id) {
		return screen.findViewById(id);
	}

	private String text(int id) {
		return ((TextView)view(id)).getText().toString();
	}

	/** Opens a row's context menu and picks the entry with that title. */
	private void contextMenu(int index, int title) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(index).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
				screen.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		fail("no context menu entry " + screen.getString(title));
	}

	private void menu(int id) {
		screen.onOptionsItemSelected(new RoboMenuItem(id));
	}

	/** Taps a row and waits until its track plays. */
	private void playRow(int index) {
		row(index).performClick();
		waitFor(() -> audio.isPlaying() && audio.getPosition() >= 0);
	}

	private String sharedText() {
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void opensWithTitleTracksAndControls() {
		assertEquals("Audio 377133", screen.getTitle().toString());
		assertEquals("Sunrise", ((TextView)row(0).findViewById(R.id.title)).getText().toString());
		assertEquals("Talk One", ((TextView)row(3).findViewById(R.id.title)).getText().toString());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		assertEquals(View.GONE, view(R.id.pause).getVisibility());
		assertEquals("No track", text(R.id.track_title));
	}

	@Test
	public void rowTapPlaysTheTrack() {
		playRow(1);
		assertEquals("Sunset", text(R.id.track_title));
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		play(2500);
		assertEquals("0:02", text(R.id.time_current));
		assertEquals("0:05", text(R.id.time_total));
		assertTrue(((SeekBar)view(R.id.seekbar)).getProgress() >= 2000);
		assertTrue(row(1).isActivated());
	}
}
