package com.dev.app.meryam.fariss;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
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
 * The host's part in a screen test: the device plays every track for a minute, the services a
 * screen starts run, the AudioService binds, and a server on 127.0.0.1 stands for radio.example
 * (the proxy setting points that host at it) with the pages put in {@link #pages}.
 */
final class ScreenHost {
	final Application app = RuntimeEnvironment.getApplication();
	final Map<String, Service> services = new HashMap<String, Service>();
	final Map<String, String> pages = new HashMap<String, String>();
	final AudioService audio;
	private final HttpServer server;
	private final ProxySelector proxies = ProxySelector.getDefault();

	ScreenHost() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String page = pages.get(exchange.getRequestURI().getPath());
			byte[] body = page != null ? page.getBytes("UTF-8") : new byte[0];
			// No kept-alive connection outlives this server.
			exchange.getResponseHeaders().set("Connection", "close");
			exchange.sendResponseHeaders(page != null ? 200 : 404, body.length > 0 ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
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
	}

	void close() {
		audio.onDestroy();
		shadowOf(Looper.getMainLooper()).idle();
		ProxySelector.setDefault(proxies);
		server.stop(0);
	}

	/** Starts a screen and waits until its list has the rows. */
	<T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent, int rows) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		waitFor(() -> rows(controller.get()) == rows);
		return controller;
	}

	/** Runs the services the screen started and the main thread until the condition holds. */
	void waitFor(BooleanSupplier condition) {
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
	void play(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		waitFor(() -> true);
	}

	static int rows(Activity screen) {
		RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
		return list.getAdapter() != null ? list.getAdapter().getItemCount() : 0;
	}

	static View row(Activity screen, int index) {
		RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.findViewHolderForAdapterPosition(index).itemView;
	}
}
