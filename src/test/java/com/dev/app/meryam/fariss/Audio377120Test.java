package com.dev.app.meryam.fariss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
import org.robolectric.shadows.ShadowMediaPlayer;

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
 * Starts Audio377120 the way the launcher does and does its jobs through its views and menus. The
 * test is the host: it hands the services what the screen starts, and its server on 127.0.0.1
 * stands for radio.example (the proxy setting points that host at it), serving the remote list
 * and the live stream's status page.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio377120Test {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, Service> services = new HashMap<String, Service>();
	private final Map<String, String> pages = new HashMap<String, String>();
	private HttpServer server;
	private ProxySelector proxies;
	private AudioService audio;
	private ActivityController<Audio377120> controller;
	private Audio377120 screen;

	@Before
	public void launch() throws IOException {
		pages.put("/Audio377120/shows.m3u", "#EXTM3U\n#EXTINF:60,Show One\nshow1.mp3\n");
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
		screen = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	@After
	public void stopServer() {
		ProxySelector.setDefault(proxies);
		server.stop(0);
	}

	private Audio377120 start(Intent intent) {
		controller = Robolectric.buildActivity(Audio377120.class, intent).setup();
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

	@Test
	public void opensWithTitleTracksAndControls() {
		assertEquals("Audio 377120", screen.getTitle().toString());
		assertEquals("Morning", ((TextView)row(0).findViewById(R.id.title)).getText().toString());
		assertEquals("Show One", ((TextView)row(3).findViewById(R.id.title)).getText().toString());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		assertEquals(View.GONE, view(R.id.pause).getVisibility());
		assertEquals("No track", text(R.id.track_title));
	}

	@Test
	public void rowTapPlaysTheTrack() {
		row(0).performClick();
		waitFor(() -> audio.isPlaying());
		assertEquals("Morning", text(R.id.track_title));
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		play(2500);
		assertEquals("0:02", text(R.id.time_current));
		assertEquals("0:05", text(R.id.time_total));
		assertTrue(row(0).isActivated());

		row(1).performClick();
		waitFor(() -> audio.isPlaying() && audio.getPosition() >= 0);
		assertEquals("Evening", text(R.id.track_title));
	}
}
