/*
 * Works through the same jobs as the other screen tests, on a screen with five rows where the list
 * adds two shows. Many checks are made here directly: the blinking time, the shuffle tint and the
 * modes saved in this screen's own preferences file. Clicks and menu picks go through helpers that
 * let 100 ms pass, so their effects are in place before the asserts. The sound test walks the
 * whole permission route: the write-settings screen, its result, then the storage permission
 * request.
 */
package com.dev.app.meryam.fariss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts Audio377122 as the launcher does and does its jobs through its views and menus, with
 * {@link ScreenHost} as the device; radio.example serves its show list and its live stream's
 * status page.
 */
public class Audio377122Test extends ScreenTestBase<Audio377122> {
	/**
	 * The info shows these numbers as 4 listeners with 3 unique, and the title as Band - Tune.
	 */
	private static final String STATUS_PAGE = "<html><body>4,1,12,200,3,96,Band - Tune</body></html>";

	public Audio377122Test() {
		// Rows 0 to 2 are built in, with the live stream at row 2; the list adds rows 3 and 4.
		super(Audio377122.class, 5, 60000);
	}

	@Before
	public void launch() {
		host.pages.put("/Audio377122/shows.m3u", "#EXTM3U\n#EXTINF:60,Show One\none.mp3\n#EXTINF:60,Show Two\ntwo.mp3\n");
		host.pages.put("/7.html", STATUS_PAGE);
		start(host.launcherIntent(Audio377122.class));
	}

	private void click(int id) {
		// Lets 100 ms pass after the click, as menu does after a pick, before the test looks.
		view(id).performClick();
		play(100);
	}

	/** On this screen 100 ms pass after a menu pick, as after a click. */
	@Override
	void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		play(100);
	}

	private String mode(String key) {
		// PLAYLIST_MODE and REPEAT_MODE are read from this screen's own preferences file as enum
		// names.
		return screen.getSharedPreferences("com.dev.app.sample.tunes.AudioActivity", 0).getString(key, null);
	}

	private static PorterDuffColorFilter tint(int color) {
		// The result is compared with the button's filter by assertEquals: white when shuffle is
		// on, half-alpha white when it is off.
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
		// The 1:00 shown matches the 60000 passed to the base class.
		playRowAndShowIt(1, "Sunset", "1:00");
		assertTrue(row(1).isActivated());
	}

	@Test
	public void controlsDrivePlaybackAndTheTimeBlinksWhilePaused() {
		playRow(0);
		click(R.id.pause);
		assertTrue(audio.isPaused());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		play(500);
		int shown = view(R.id.time_current).getVisibility();
		play(500);
		// VISIBLE is 0 and INVISIBLE is 4, so a sum of 4 needs one read of each, in either order;
		// that shows the time blinks while paused.
		assertEquals(View.VISIBLE + View.INVISIBLE, shown + view(R.id.time_current).getVisibility());

		click(R.id.play);
		assertTrue(audio.isPlaying());
		// Next moves from Sunrise to Sunset, and previous moves back; each waits until the service
		// is playing again.
		click(R.id.next);
		waitFor(() -> audio.isPlaying());
		assertEquals("Sunset", text(R.id.track_title));
		click(R.id.prev);
		waitFor(() -> audio.isPlaying());
		assertEquals("Sunrise", text(R.id.track_title));

		menu(R.id.stop);
		// Stop brings back the play button and rewinds the shown time to 0:00.
		assertTrue(audio.isStopped());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void thePausedTimeBlinksOnlyWhileTheScreenIsShown() {
		blinkOnlyWhileShown();
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		playRow(0);
		dragTheSeekBar(3000, "0:03");
	}

	@Test
	public void shuffleAndRepeatByButtonsAndMenu() {
		playRow(0);
		// Turning shuffle on shows a toast, saves SHUFFLE, sets the service mode and tints the
		// button white, all at once.
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", mode("PLAYLIST_MODE"));
		assertEquals(Playlist.PlaylistMode.SHUFFLE, audio.getPlaylistMode());
		assertEquals(tint(Color.WHITE), ((ImageButton)view(R.id.indicator_shuffle)).getColorFilter());
		// One tap on repeat here selects repeating the current song.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());

		// The menu turns shuffle off and repeat to all. Both are saved and both reach the service,
		// and the tint drops to white at half alpha.
		menu(R.id.shuffle_mode_off);
		menu(R.id.repeat_mode_all);
		assertEquals("SEQUENTIAL", mode("PLAYLIST_MODE"));
		assertEquals("ALL_TRACKS", mode("REPEAT_MODE"));
		assertEquals(Playlist.PlaylistMode.SEQUENTIAL, audio.getPlaylistMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
		assertEquals(tint(0x80FFFFFF), ((ImageButton)view(R.id.indicator_shuffle)).getColorFilter());
	}

	@Test
	public void sharesFromTheMenuAndARow() {
		// No row has been played, yet the menu share names row 0; the live row shares its stream
		// address.
		shareFromTheMenuAndARow("Listening to Sunrise", 2, "Listening to Radio Live http://radio.example/live");
	}

	@Test
	public void refreshExpandsThroughItsManager() {
		// A third show in the served list makes six rows after refresh, with the new show last at
		// row 5.
		host.pages.put("/Audio377122/shows.m3u", "#EXTINF:60,Show One\none.mp3\n#EXTINF:60,Show Two\ntwo.mp3\n"
				+ "#EXTINF:60,Show Three\nthree.mp3\n");
		menu(R.id.refresh);
		waitFor(() -> rows() == 6);
		assertEquals("Show Three", rowTitle(5));

		menu(R.id.goto_current_track);
		// Nothing has played, so there is no current track to go to.
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoShowsTheStreamStatusOrJustTheTrack() {
		contextMenu(2, "Track info");
		assertTrue(dialog() instanceof ProgressDialog);
		waitFor(() -> !(dialog() instanceof ProgressDialog));
		// The status page adds the song after a blank line and the listener counts to the stream
		// field; the description stays the row's own.
		assertEquals("Radio Live\n\nBand - Tune", infoText(R.id.title_text));
		assertTrue(infoText(R.id.shoutcast_text).contains("Listeners: 4 (3 unique)"));
		assertEquals("The live radio stream", infoText(R.id.description_text));
		dialog().dismiss();

		// Without a status page the info shows just the track (Robolectric prepares a dialog only
		// when it is made, so the fields that fill it are read).
		host.pages.remove("/7.html");
		// With the page gone the lookup fails, so the dialog fields get the bare row title and an
		// empty stream text.
		contextMenu(2, "Track info");
		waitFor(() -> !(dialog() instanceof ProgressDialog));
		assertEquals("Radio Live", screen.trackInfoTitle);
		assertEquals("", screen.trackInfoShoutcast);
	}

	@Test
	public void setsASoundThroughThePermissionStepsAndRefusesALiveStream() {
		// The storage is mounted and the write-settings op is refused, so setting a sound first
		// leads to the system settings screen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		contextMenu(0, "Set as notification sound");
		((android.support.v7.app.AlertDialog)dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		play(10);
		// Confirming the dialog starts the manage-write-settings screen for this package and waits
		// for its result.
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:" + screen.getPackageName(), settings.getDataString());

		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Once the op is allowed and that result comes back, the screen asks for storage with
		// request code 2.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { 0 });
		// Granting storage lets the sound be set; the test waits until the notification default is
		// no longer null.
		waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);

		contextMenu(2, "Set as alarm sound");
		// The live stream row is refused with a toast at once.
		assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theNotificationReopensItAndStateSurvives() {
		playRow(1);
		click(R.id.indicator_repeat);
		// Repeat is set while row 1 plays, and recreating keeps the title and the pause button.
		recreate();
		assertEquals("Sunset", text(R.id.track_title));
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

		controller.pause().stop();
		controller.restart().resume();
		// After a stop and restart the five rows load again and the service still repeats one
		// track.
		waitFor(() -> rows() == 5);
		assertEquals("Sunset", text(R.id.track_title));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());

		PendingIntent reopen = shadowOf(audio).getLastForegroundNotification().contentIntent;
		// The notification's saved intent reopens the screen on Sunset, and the track is still
		// playing.
		start(shadowOf(reopen).getSavedIntent());
		assertEquals("Sunset", text(R.id.track_title));
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertTrue(audio.isPlaying());
	}
}
