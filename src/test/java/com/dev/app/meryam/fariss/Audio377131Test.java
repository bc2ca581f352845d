/*
 * Works through Audio377131 mostly with its own steps, calling clickMenuItem and performClick
 * directly and waiting on the service's state. launch serves only the show list, so the stream's
 * status page is missing unless a test puts it. That lets
 * failedStreamLookupShowsTheBasicInfoAndIsNotRepeated check that a stream whose lookup failed is
 * not asked again. dialogText and pressOk are shared by the dialog tests. pressOk confirms a
 * dialog and runs the main looper, so work posted by the click is done before the test goes on.
 */
package com.dev.app.meryam.fariss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts Audio377131 the way the launcher does and does its jobs through its views and menus, with
 * {@link ScreenHost} as the device; radio.example serves its show list and, where a test puts it,
 * its live stream's status page.
 */
public class Audio377131Test extends ScreenTestBase<Audio377131> {
	/**
	 * launch and the refresh test both use this path; the refresh test appends to what launch
	 * served.
	 */
	private static final String LIST = "/Audio377131/shows.m3u";
	/**
	 * The stream's info shows these numbers as 3 listeners with 2 unique, peak 9, maximum 100 and
	 * 128 kbps, with the title Owl - Night Song.
	 */
	private static final String STATUS_PAGE = "<html><body>3,1,9,100,2,128,Owl - Night Song</body></html>";

	public Audio377131Test() {
		// Rows 0 to 2 are built in, with the live stream at row 2, and the list adds Talk One and
		// Talk Two at rows 3 and 4.
		super(Audio377131.class, 5, 60000);
	}

	@Before
	public void launch() {
		// No status page is served here.
		host.pages.put(LIST, "#EXTM3U\n#EXTINF:60,Talk One\ntalk1.ogg\n#EXTINF:60,Talk Two\ntalk2.ogg\n");
		start(host.launcherIntent(Audio377131.class));
	}

	/** A field of the info dialog, empty where the dialog hides it. */
	private String dialogText(int id) {
		// An expected "" therefore holds for a hidden field, whatever text the field still holds.
		return dialog().findViewById(id).getVisibility() == View.VISIBLE ? infoText(id) : "";
	}

	private void pressOk() {
		((AlertDialog)dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the click posted before the test reads the outcome.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensWithTitleTracksAndControls() {
		assertEquals("Audio 377131", screen.getTitle().toString());
		assertEquals("Rain", rowTitle(0));
		assertEquals("Radio Live", rowTitle(2));
		assertEquals("Talk One", rowTitle(3));
		assertEquals("Talk Two", rowTitle(4));
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		assertEquals(View.GONE, view(R.id.pause).getVisibility());
		assertEquals("No track", text(R.id.track_title));
		// With no track the total time reads 0:00.
		assertEquals("0:00", text(R.id.time_total));
	}

	@Test
	public void rowTapPlaysTheTrack() {
		playRowAndShowIt(1, "Snow", "1:00");
		// A progress of 2000 or more shows the seek bar kept moving while the track played.
		assertTrue(((SeekBar)view(R.id.seekbar)).getProgress() >= 2000);
		assertTrue(row(1).isActivated());
	}

	@Test
	public void controlsDriveThePlayback() {
		playRow(0);
		view(R.id.pause).performClick();
		waitFor(() -> audio.isPaused());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		View time = view(R.id.time_current);
		play(500);
		int blink = time.getVisibility();
		play(500);
		// Two reads 500 ms apart must differ, which shows the time blinks while paused.
		assertNotEquals(blink, time.getVisibility());

		view(R.id.play).performClick();
		waitFor(() -> audio.isPlaying());
		// After playing again the time is shown.
		assertEquals(View.VISIBLE, time.getVisibility());
		view(R.id.next).performClick();
		// Next moves from Rain to Snow and previous moves back; each wait needs both the title and
		// a playing service.
		waitFor(() -> "Snow".equals(text(R.id.track_title)) && audio.isPlaying());
		view(R.id.prev).performClick();
		waitFor(() -> "Rain".equals(text(R.id.track_title)) && audio.isPlaying());
		shadowOf(screen).clickMenuItem(R.id.stop);
		// Stop is picked from the menu, and the test waits for the service to stop before checking
		// the button and the 0:00 time.
		waitFor(() -> audio.isStopped());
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
		ImageView shuffle = (ImageView)view(R.id.indicator_shuffle);
		// The filter from before the click is kept, to prove later that turning shuffle off
		// restores exactly this filter.
		Object off = shuffle.getColorFilter();
		shuffle.performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertNotEquals(off, shuffle.getColorFilter());
		assertEquals(Playlist.PlaylistMode.SHUFFLE, audio.getPlaylistMode());

		ImageView repeat = (ImageView)view(R.id.indicator_repeat);
		repeat.performClick();
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());

		// Repeat all is picked before shuffle is turned off; each result is checked on its own
		// after both.
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
		assertEquals(Playlist.PlaylistMode.SEQUENTIAL, audio.getPlaylistMode());
		assertEquals(off, shuffle.getColorFilter());
		// This screen keeps its modes in a preferences file of its own name.
		String saved = app.getSharedPreferences("com.dev.app.demo.player.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", "");
		assertEquals("ALL_TRACKS", saved);
	}

	@Test
	public void sharesFromTheMenuAndFromARow() {
		shadowOf(screen).clickMenuItem(R.id.share);
		// No row has been played, yet the menu share names row 0.
		assertEquals("Listening to Rain", shared());

		contextMenu(3, "Share");
		// The row share adds the show's address, with talk1.ogg resolved under the list's folder.
		assertEquals("Listening to Talk One http://radio.example/Audio377131/talk1.ogg",
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsTheListThroughItsManager() {
		// Appending a third entry to the served list makes six rows after refresh.
		host.pages.put(LIST, host.pages.get(LIST) + "#EXTINF:60,Talk Three\ntalk3.ogg\n");
		refreshWithASpinner(6);
		assertEquals("Talk Three", rowTitle(5));
		// After the refresh the manager reports the list as saved.
		assertEquals(PlaylistStatus.SAVED, Audio377131_PlaylistManager.getStatus(screen));

		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoShowsTheTagsAndTheStreamStatus() {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// Artist and year tags are given to the asset but no album, so the album field is hidden
		// and reads as empty.
		DataSource tags = DataSource.toDataSource("asset");
		ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample Voices");
		ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		contextMenu(0, "Track info");
		assertTrue(dialog() instanceof ProgressDialog);
		waitFor(() -> dialog() instanceof AlertDialog);
		// No title tag is given, so the title stays the row's own.
		assertEquals("Rain", dialogText(R.id.title_text));
		assertEquals("Sample Voices", dialogText(R.id.artist_text));
		assertEquals("2024", dialogText(R.id.year_text));
		assertEquals("", dialogText(R.id.album_text));
		assertEquals("A short rain tune", dialogText(R.id.description_text));
		pressOk();
		// Robolectric prepares a managed dialog only when it creates it; a device prepares it at each show.
		screen.removeDialog(2);

		// The status page is served only now; the asset lookup above did not need it.
		host.pages.put("/7.html", STATUS_PAGE);
		contextMenu(2, "Track info");
		waitFor(() -> dialog() instanceof AlertDialog && dialog().isShowing());
		// The stream's dialog shows the song after a blank line and starts the stream field with
		// its online status.
		assertEquals("Radio Live\n\nOwl - Night Song", dialogText(R.id.title_text));
		assertTrue(dialogText(R.id.shoutcast_text).startsWith("The stream is online."));
	}

	@Test
	public void failedStreamLookupShowsTheBasicInfoAndIsNotRepeated() {
		// With no status page the lookup fails, but the dialog still opens with the row's title
		// and description and no stream status.
		contextMenu(2, "Track info");
		waitFor(() -> dialog() instanceof AlertDialog);
		assertEquals("Radio Live", dialogText(R.id.title_text));
		assertEquals("", dialogText(R.id.shoutcast_text));
		assertEquals("The live radio stream", dialogText(R.id.description_text));
		pressOk();
		screen.removeDialog(2);

		// The server answers now, but the stream that failed is not asked again.
		host.pages.put("/7.html", STATUS_PAGE);
		// A second lookup of the same stream, with the page now served, still shows no stream
		// status.
		contextMenu(2, "Track info");
		waitFor(() -> dialog() instanceof AlertDialog && dialog().isShowing());
		assertEquals("Radio Live", dialogText(R.id.title_text));
		assertEquals("", dialogText(R.id.shoutcast_text));
	}

	@Test
	public void setsASoundThroughThePermissionStepsAndRefusesALiveStream() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager ops = (AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE);
		// Mounted storage and a refused write-settings op send the sound request to the settings
		// screen first.
		shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		contextMenu(0, "Set as notification sound");
		// OK on the confirm dialog starts the settings screen for this package and waits for its
		// result.
		pressOk();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("package:" + app.getPackageName(), settings.getDataString());
		shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Coming back with the op now allowed moves on to the storage permission.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

		ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The test answers with the request code and permissions the screen asked for, all
		// granted.
		screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		// The sound has been set once the notification default is no longer null.
		waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
		// The first media store insert is the sound, named after the asset's file and flagged as a
		// notification.
		ContentValues sound = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals("rain.ogg", sound.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		assertTrue(sound.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));

		contextMenu(2, "Set as alarm sound");
		// The live stream row is refused with a toast and skips the permission steps.
		assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void notificationReopensItAndRecreationKeepsTheState() {
		playRow(1);
		view(R.id.indicator_shuffle).performClick();
		Intent reopen = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
		// The notification's content intent targets this screen's class.
		assertEquals(Audio377131.class.getName(), reopen.getComponent().getClassName());

		controller.recreate();
		// recreate makes a new activity, so the screen field is set to it before views are read
		// again.
		screen = controller.get();
		waitFor(() -> rows() == 5 && "Snow".equals(text(R.id.track_title)));
		// Recreation keeps the title and the shuffle mode.
		assertEquals(Playlist.PlaylistMode.SHUFFLE, audio.getPlaylistMode());

		controller.pause().stop();
		// After a stop and restart the five rows and the current title come back.
		controller.restart().start().resume();
		waitFor(() -> rows() == 5 && "Snow".equals(text(R.id.track_title)));

		// Starting the notification's intent gives a new screen, whose own title view is read; the
		// service is still playing and row 1 stays marked.
		Audio377131 reopened = start(reopen);
		waitFor(() -> "Snow".equals(((TextView)reopened.findViewById(R.id.track_title)).getText().toString()));
		assertTrue(audio.isPlaying());
		assertTrue(row(1).isActivated());
	}
}
