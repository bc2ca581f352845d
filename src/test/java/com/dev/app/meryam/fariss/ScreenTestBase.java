/*
 * Base for the screen tests of one Activity type. Each test gets a fresh ScreenHost in openHost,
 * calls start to open the screen, and then drives it through helpers that tap views, rows and
 * menus and wait on the host. start records the latest controller and screen, which every view
 * helper reads, so start must come before them; recreate replaces the screen they see. finish ends
 * every screen started during the test before it closes the host. The longer helpers each replay a
 * sequence of steps that several screens share, and assert what the screen and AudioService show
 * afterwards.
 */
package com.dev.app.meryam.fariss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the screen tests share: a {@link ScreenHost} whose device plays each track for the time
 * given, the screens they start (each waited for until its list has the rows given, and each ended
 * after the test), the ways they reach the screen's views, rows, menus and dialogs, and the steps
 * that several screens take alike.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase<T extends Activity> {
	/**
	 * Holds every controller that start made during the test, not just the latest, so that finish
	 * ends them all.
	 */
	private final List<ActivityController<T>> controllers = new ArrayList<ActivityController<T>>();
	private final Class<T> type;
	/**
	 * The row count the list must reach before start or recreate returns.
	 */
	private final int rows;
	private final int trackMillis;
	ScreenHost host;
	Application app;
	AudioService audio;
	/**
	 * The latest screen started; every view helper reads from it.
	 */
	ActivityController<T> controller;
	T screen;

	ScreenTestBase(Class<T> type, int rows, int trackMillis) {
		this.type = type;
		this.rows = rows;
		this.trackMillis = trackMillis;
	}

	@Before
	public void openHost() throws IOException {
		// A new host for each test, so pages, services and proxy settings never carry over.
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
		// The host closes last, after the screens that used its service and server are gone.
		host.close();
	}

	T start(Intent intent) {
		controller = host.start(type, intent, rows);
		// Recorded before the screen is used, so finish ends it even if a later assertion fails.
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
		// Checks the index as well as playing, so a track already playing before the tap does not
		// satisfy the wait.
		waitFor(() -> audio.isPlaying() && audio.getPlaylist().isCurrentIndex(index));
	}

	/** Taps a row and checks that the screen shows its track playing, 2.5 s in. */
	void playRowAndShowIt(int index, String title, String totalTime) {
		playRow(index);
		assertEquals(title, text(R.id.track_title));
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		// After 2500 ms the expected 0:02 shows the time in whole seconds, with the half second
		// dropped.
		play(2500);
		assertEquals("0:02", text(R.id.time_current));
		assertEquals(totalTime, text(R.id.time_total));
	}

	/** Drags the seek bar to the time given and waits until the track is there and shows it. */
	void dragTheSeekBar(int millis, String shownTime) {
		SeekBar bar = (SeekBar)view(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag by hand would report it; the
		// progress is a time in milliseconds.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, millis, true);
		// Uses >= because playback keeps moving once the seek lands.
		waitFor(() -> audio.getPosition() >= millis);
		assertEquals(shownTime, text(R.id.time_current));
	}

	/** Pauses by the button, sees the time blink off and on again, and plays on by the button. */
	void pauseWhileTheTimeBlinksThenPlay() {
		view(R.id.pause).performClick();
		waitFor(() -> audio.isPaused());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		// 600 ms after the pause the time is hidden, and 500 ms later, 1100 ms in, it is shown
		// again.
		play(600);
		assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
		play(500);
		assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
		view(R.id.play).performClick();
		waitFor(() -> audio.isPlaying());
	}

	/** Pauses so the time blinks, sees it stay shown while the screen is stopped, and blink again once it is back. */
	void blinkOnlyWhileShown() {
		playRow(0);
		view(R.id.pause).performClick();
		waitFor(() -> audio.isPaused());
		waitFor(() -> view(R.id.time_current).getVisibility() == View.INVISIBLE);

		// After the stop, the time must read as shown at both 500 ms and 1000 ms.
		controller.pause().stop();
		for (int tick = 0; tick < 2; tick++) {
			play(500);
			assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
		}
		// restart, start and resume bring the screen back the way returning to it does, and the
		// blink must then resume.
		controller.restart().start().resume();
		waitFor(() -> view(R.id.time_current).getVisibility() == View.INVISIBLE);
	}

	/** Skips to the next track and back by the buttons, then stops from the menu. */
	void nextPreviousAndStop(String nextTitle, String previousTitle) {
		view(R.id.next).performClick();
		waitFor(() -> audio.isPlaying() && nextTitle.equals(text(R.id.track_title)));
		view(R.id.prev).performClick();
		waitFor(() -> audio.isPlaying() && previousTitle.equals(text(R.id.track_title)));
		menu(R.id.stop);
		// The menu helper has already run one pass, so the stop can be checked at once.
		assertTrue(audio.isStopped());
		assertEquals("", text(R.id.track_title));
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
	}

	/** Turns shuffle on by its button and off from the menu, then repeats the one track by its button. */
	void shuffleOnAndOffThenRepeatTheTrack() {
		// Each indicator tap is checked by its toast and by the service's mode; turning shuffle
		// off from the menu is checked by the mode alone.
		view(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlaylistMode.SHUFFLE, audio.getPlaylistMode());
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.PlaylistMode.SEQUENTIAL, audio.getPlaylistMode());
		view(R.id.indicator_repeat).performClick();
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
	}

	int repeatIcon() {
		// The id of the resource the shown drawable was made from, for comparing against drawable
		// ids.
		return shadowOf(((ImageView)view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
	}

	/** The text of the send that the screen started last. */
	String shared() {
		// Takes the next started activity off the queue, so each call sees a new send; with none
		// queued, the action check throws.
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Shares from the menu and from a row's context menu, and checks the text of each send. */
	void shareFromTheMenuAndARow(String menuText, int index, String rowText) {
		menu(R.id.share);
		assertEquals(menuText, shared());
		contextMenu(index, "Share");
		assertEquals(rowText, shared());
	}

	/** Refreshes from the menu, whose item shows a spinner until the list has the rows given. */
	void refreshWithASpinner(int rowsAfter) {
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// While refreshing, the item carries an action view; once the rows are in, it must be
		// cleared.
		assertNotNull(refresh.getActionView());
		waitFor(() -> rows() == rowsAfter);
		assertNull(refresh.getActionView());
	}

	/**
	 * Picks a row's sound entry while writing settings is refused, confirms, comes back from the
	 * settings screen allowed, grants the storage permission and waits until the sound of that type is set.
	 */
	void setSoundThroughThePermissionSteps(int index, String entry, int ringtoneType) {
		// Storage must read as mounted; writing settings starts out refused, so the screen has to
		// ask first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		// Picking the entry shows a confirm dialog, the support AlertDialog, whose positive button
		// is pressed next.
		contextMenu(index, entry);
		((AlertDialog)dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// One pass, so the settings screen that the confirm starts gets queued.
		waitFor(() -> true);
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		// The settings request must carry this app's package URI.
		assertEquals("package:com.dev.app.meryam.fariss", settings.intent.getDataString());

		// Allowed before the result comes back, as if the user had granted it in settings.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
		// The grant is recorded in the app and then delivered by calling the callback directly,
		// with a single granted result.
		shadowOf(app).grantPermissions(storage.requestedPermissions);
		screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		// Done once the system default for that ringtone type is set.
		waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(app, ringtoneType) != null);
	}

	/** Recreates the screen, as a rotation does, and waits until its list has its rows again. */
	void recreate() {
		// recreate makes a new activity instance, so screen is read again and the list waited for.
		controller.recreate();
		screen = controller.get();
		waitFor(() -> rows() == rows);
	}

	/** Long-presses a row and picks the entry with this title from its context menu. */
	void contextMenu(int index, String entry) {
		row(index).performLongClick();
		// The context menu comes up as a framework AlertDialog, a different class from the support
		// one the confirm uses; entries are matched by toString.
		ListView entries = ((android.app.AlertDialog)dialog()).getListView();
		for (int i = 0; i < entries.getAdapter().getCount(); i++) {
			if (entry.equals(entries.getAdapter().getItem(i).toString())) {
				// Clicked by position, with the position as the id and no view.
				entries.performItemClick(null, i, i);
				return;
			}
		}
		fail("no entry " + entry);
	}

	void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		// One pass, so whatever the item started is done before the caller checks.
		waitFor(() -> true);
	}

	Dialog dialog() {
		// The dialog shown last, whichever screen showed it.
		return ShadowDialog.getLatestDialog();
	}

	String infoText(int id) {
		return ((TextView)dialog().findViewById(id)).getText().toString();
	}
}
