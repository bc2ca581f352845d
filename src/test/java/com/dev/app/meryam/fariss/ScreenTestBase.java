package com.dev.app.meryam.fariss;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the screen tests share: a {@link ScreenHost} whose device plays each track for the time
 * given, the screens they start (each waited for until its list has the rows given, and each ended
 * after the test), and the ways they reach the screen's views, rows, menus and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase<T extends Activity> {
	private final List<ActivityController<T>> controllers = new ArrayList<ActivityController<T>>();
	private final Class<T> type;
	private final int rows;
	private final int trackMillis;
	ScreenHost host;
	Application app;
	AudioService audio;
	ActivityController<T> controller;
	T screen;

	ScreenTestBase(Class<T> type, int rows, int trackMillis) {
		this.type = type;
		this.rows = rows;
		this.trackMillis = trackMillis;
	}

	@Before
	public void openHost() throws IOException {
		host = new ScreenHost(trackMillis);
		app = host.app;
		audio = host.audio;
	}

	@After
	public void finish() {
		// Screens left registered would hear the next test's broadcasts.
		for (ActivityController<T> each : controllers) {
			each.pause().stop().destroy();
		}
		host.close();
	}

	T start(Intent intent) {
		controller = host.start(type, intent, rows);
		controllers.add(controller);
		screen = controller.get();
		return screen;
	}

	void waitFor(BooleanSupplier condition) {
		host.waitFor(condition);
	}

	void play(long millis) {
		host.play(millis);
	}

	int rows() {
		return ScreenHost.rows(screen);
	}

	View row(int index) {
		return ScreenHost.row(screen, index);
	}

	String rowTitle(int index) {
		return ((TextView)row(index).findViewById(R.id.title)).getText().toString();
	}

	View view(int id) {
		return screen.findViewById(id);
	}

	String text(int id) {
		return ((TextView)view(id)).getText().toString();
	}

	/** Taps a row and waits until the service plays that track. */
	void playRow(int index) {
		row(index).performClick();
		waitFor(() -> audio.isPlaying() && audio.getPlaylist().isCurrentIndex(index));
	}

	/** Long-presses a row and picks the entry with this title from its context menu. */
	void contextMenu(int index, String entry) {
		row(index).performLongClick();
		ListView entries = ((android.app.AlertDialog)dialog()).getListView();
		for (int i = 0; i < entries.getAdapter().getCount(); i++) {
			if (entry.equals(entries.getAdapter().getItem(i).toString())) {
				entries.performItemClick(null, i, i);
				return;
			}
		}
		fail("no entry " + entry);
	}

	void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		waitFor(() -> true);
	}

	Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	String infoText(int id) {
		return ((TextView)dialog().findViewById(id)).getText().toString();
	}
}
