package com.dev.app.meryam.fariss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/**
 * Starts Audio377122 as the launcher does and does its jobs through its views and menus, with
 * {@link ScreenHost} as the device; radio.example serves its show list and its live stream's
 * status page.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio377122Test {
	private static final String STATUS_PAGE = "<html><body>4,1,12,200,3,96,Band - Tune</body></html>";
	private ScreenHost host;
	private ActivityController<Audio377122> controller;
	private Audio377122 screen;

	@Before
	public void launch() throws IOException {
		host = new ScreenHost();
		host.pages.put("/Audio377122/shows.m3u", "#EXTM3U\n#EXTINF:60,Show One\none.mp3\n#EXTINF:60,Show Two\ntwo.mp3\n");
		host.pages.put("/7.html", STATUS_PAGE);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
		Intent intent = null;
		for (ResolveInfo entry : host.app.getPackageManager().queryIntentActivities(main, 0)) {
			if (entry.activityInfo.name.equals(Audio377122.class.getName())) {
				intent = new Intent(main).setClassName(host.app, entry.activityInfo.name);
			}
		}
		start(intent);
	}

	@After
	public void close() {
		controller.pause().stop().destroy();
		host.close();
	}

	private void start(Intent intent) {
		controller = host.start(Audio377122.class, intent, 5);
		screen = controller.get();
	}

	private View view(int id) {
		return screen.findViewById(id);
	}

	private String text(int id) {
		return ((TextView)view(id)).getText().toString();
	}

	private String rowTitle(int index) {
		return ((TextView)ScreenHost.row(screen, index).findViewById(R.id.title)).getText().toString();
	}

	private void playRow(int index) {
		ScreenHost.row(screen, index).performClick();
		host.waitFor(() -> host.audio.isPlaying());
	}

	private void click(int id) {
		view(id).performClick();
		host.play(100);
	}

	private void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		host.play(100);
	}

	/** Long-presses a row and picks the entry of its context menu. */
	private void contextMenu(int row, String entry) {
		ScreenHost.row(screen, row).performLongClick();
		AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
		ListAdapter entries = menu.getListView().getAdapter();
		for (int i = 0; i < entries.getCount(); i++) {
			if (entries.getItem(i).toString().equals(entry)) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no " + entry);
	}

	private String shared() {
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	private String mode(String key) {
		return screen.getSharedPreferences("com.dev.app.sample.tunes.AudioActivity", 0).getString(key, null);
	}

	private static PorterDuffColorFilter tint(int color) {
		return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	@Test
	public void opensWithTitleTracksAndControls() {
		assertEquals("Audio 377122", screen.getTitle().toString());
		assertEquals("Sunrise", rowTitle(0));
		assertEquals("Radio Live", rowTitle(2));
		assertEquals("Show Two", rowTitle(4));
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
		host.play(2500);
		assertEquals("0:02", text(R.id.time_current));
		assertEquals("1:00", text(R.id.time_total));
		assertTrue(ScreenHost.row(screen, 1).isActivated());
	}

	@Test
	public void controlsDrivePlaybackAndTheTimeBlinksWhilePaused() {
		playRow(0);
		click(R.id.pause);
		assertTrue(host.audio.isPaused());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		host.play(500);
		int shown = view(R.id.time_current).getVisibility();
		host.play(500);
		assertEquals(View.VISIBLE + View.INVISIBLE, shown + view(R.id.time_current).getVisibility());

		click(R.id.play);
		assertTrue(host.audio.isPlaying());
		click(R.id.next);
		host.waitFor(() -> host.audio.isPlaying());
		assertEquals("Sunset", text(R.id.track_title));
		click(R.id.prev);
		host.waitFor(() -> host.audio.isPlaying());
		assertEquals("Sunrise", text(R.id.track_title));

		menu(R.id.stop);
		assertTrue(host.audio.isStopped());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		playRow(0);
		SeekBar bar = (SeekBar)view(R.id.seekbar);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
		host.waitFor(() -> host.audio.getPosition() >= 3000);
		assertEquals("0:03", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatByButtonsAndMenu() {
		playRow(0);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", mode("PLAYLIST_MODE"));
		assertEquals(Playlist.PlaylistMode.SHUFFLE, host.audio.getPlaylistMode());
		assertEquals(tint(Color.WHITE), ((ImageButton)view(R.id.indicator_shuffle)).getColorFilter());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());

		menu(R.id.shuffle_mode_off);
		menu(R.id.repeat_mode_all);
		assertEquals("SEQUENTIAL", mode("PLAYLIST_MODE"));
		assertEquals("ALL_TRACKS", mode("REPEAT_MODE"));
		assertEquals(Playlist.PlaylistMode.SEQUENTIAL, host.audio.getPlaylistMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
		assertEquals(tint(0x80FFFFFF), ((ImageButton)view(R.id.indicator_shuffle)).getColorFilter());
	}

	@Test
	public void sharesFromTheMenuAndARow() {
		menu(R.id.share);
		assertEquals("Listening to Sunrise", shared());
		contextMenu(2, "Share");
		assertEquals("Listening to Radio Live http://radio.example/live", shared());
	}

	@Test
	public void refreshExpandsThroughItsManager() {
		host.pages.put("/Audio377122/shows.m3u", "#EXTINF:60,Show One\none.mp3\n#EXTINF:60,Show Two\ntwo.mp3\n"
				+ "#EXTINF:60,Show Three\nthree.mp3\n");
		menu(R.id.refresh);
		host.waitFor(() -> ScreenHost.rows(screen) == 6);
		assertEquals("Show Three", rowTitle(5));

		menu(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoShowsTheStreamStatusOrJustTheTrack() {
		contextMenu(2, "Track info");
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		host.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Radio Live\n\nBand - Tune", ((TextView)dialog.findViewById(R.id.title_text)).getText().toString());
		assertTrue(((TextView)dialog.findViewById(R.id.shoutcast_text)).getText().toString().contains("Listeners: 4 (3 unique)"));
		assertEquals("The live radio stream", ((TextView)dialog.findViewById(R.id.description_text)).getText().toString());
		dialog.dismiss();

		// Without a status page the info shows just the track (Robolectric prepares a dialog only
		// when it is made, so the fields that fill it are read).
		host.pages.remove("/7.html");
		contextMenu(2, "Track info");
		host.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		assertEquals("Radio Live", screen.trackInfoTitle);
		assertEquals("", screen.trackInfoShoutcast);
	}

	@Test
	public void setsASoundThroughThePermissionStepsAndRefusesALiveStream() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager)host.app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		contextMenu(0, "Set as notification sound");
		((android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.play(10);
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:" + screen.getPackageName(), settings.getDataString());

		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { 0 });
		host.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) != null);

		contextMenu(2, "Set as alarm sound");
		assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theNotificationReopensItAndStateSurvives() {
		playRow(1);
		click(R.id.indicator_repeat);
		controller.recreate();
		screen = controller.get();
		host.waitFor(() -> ScreenHost.rows(screen) == 5);
		assertEquals("Sunset", text(R.id.track_title));
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

		controller.pause().stop();
		controller.restart().resume();
		host.waitFor(() -> ScreenHost.rows(screen) == 5);
		assertEquals("Sunset", text(R.id.track_title));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());

		PendingIntent reopen = shadowOf(host.audio).getLastForegroundNotification().contentIntent;
		start(shadowOf(reopen).getSavedIntent());
		assertEquals("Sunset", text(R.id.track_title));
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertTrue(host.audio.isPlaying());
	}
}
