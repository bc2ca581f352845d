/*
 * Launches Audio377133 through its launcher intent after serving a one-entry remote show list and
 * a stream status page, then checks each screen job by clicking views, opening menus and reading
 * the playback service. The @Before launch is shared by every test, so the list always opens with
 * four rows, the last being Show One from the served list. Playback and repeat state live in the
 * service, which is why several tests check the service and the views side by side.
 */
package com.dev.app.meryam.fariss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts Audio377133 the way the launcher does and does its jobs through its views and menus, with
 * {@link ScreenHost} as the device; radio.example serves the remote list and the live stream's
 * status page.
 */
public class Audio377133Test extends ScreenTestBase<Audio377133> {
	public Audio377133Test() {
		super(Audio377133.class, 4, 60000);
	}

	@Before
	public void launch() {
		host.pages.put("/Audio377133/shows.m3u", "#EXTM3U\n#EXTINF:60,Show One\nshow1.mp3\n");
		// The status page fields are read in order; the track info test expects 3 listeners, 2
		// unique, 9 peak, 100 maximum and 128 kbps to come from this one line.
		host.pages.put("/7.html", "<html><body>3,1,9,100,2,128,Artist - Song</body></html>");
		start(host.launcherIntent(Audio377133.class));
	}

	@Test
	public void opensWithTitleTracksAndControls() {
		assertEquals("Audio 377133", screen.getTitle().toString());
		assertEquals("City", rowTitle(0));
		assertEquals("Show One", rowTitle(3));
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		assertEquals(View.GONE, view(R.id.pause).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.seekbar).getVisibility());
		assertEquals("No track", text(R.id.track_title));
	}

	@Test
	public void rowTapPlaysTheTrack() {
		playRowAndShowIt(1, "Harbour", "1:00");
		// With 3000 shown as 0:03 elsewhere, progress counts milliseconds, so at least 2000 means
		// simulated playback has moved two seconds into the track.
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
		// While paused the time label blinks, so after 500 ms of simulated time its visibility
		// must differ from the value read here.
		int shown = view(R.id.time_current).getVisibility();
		play(500);
		assertTrue(shown != view(R.id.time_current).getVisibility());

		view(R.id.play).performClick();
		waitFor(() -> audio.isPlaying());
		assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
		nextPreviousAndStop("Harbour", "City");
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
		shuffleOnAndOffThenRepeatTheTrack();
		assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
		// Repeat mode is stored as the enum name under REPEAT_MODE in this preferences file.
		assertEquals("ALL_TRACKS", app.getSharedPreferences("com.dev.app.demo.player.AudioActivity", 0).getString("REPEAT_MODE", null));
		playRow(3);
		// Row 3 is the last of four rows and its entry lasts 60 seconds, so 60200 ms runs past its
		// end; with ALL_TRACKS the playlist wraps to index 0 instead of stopping.
		play(60200);
		waitFor(() -> audio.isPlaying() && audio.getPlaylist().isCurrentIndex(0));
	}

	@Test
	public void sharesTheTrackFromTheMenuAndARow() {
		playRow(0);
		// Row 2 is the live stream, whose share text carries the stream address rather than a
		// track title.
		shareFromTheMenuAndARow("Listening to City", 2, "Listening to Radio Live http://radio.example/live");
	}

	@Test
	public void refreshExpandsTheListWithASpinner() {
		host.pages.put("/Audio377133/shows.m3u", "#EXTINF:60,Show One\nshow1.mp3\n#EXTINF:60,Show Two\nshow2.mp3\n");
		// The served list now has two entries, so the refresh must grow the list from four rows to
		// five.
		refreshWithASpinner(5);
		assertEquals("Show Two", rowTitle(4));

		menu(R.id.goto_current_track);
		// Nothing has been played in this test, so there is no current track to scroll to.
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoShowsTheStreamStatusOrTheTrackAlone() {
		contextMenu(2, "Track info");
		// A progress dialog shows while the status page is fetched and is replaced by the info
		// dialog once it arrives.
		assertTrue(dialog() instanceof ProgressDialog);
		waitFor(() -> dialog() instanceof AlertDialog);
		assertEquals("Radio Live\n\nArtist - Song", infoText(R.id.title_text));
		assertEquals("The stream is online.\nListeners: 3 (2 unique)\nPeak listeners: 9\nMaximum listeners: 100\nBitrate: 128 kbps",
				infoText(R.id.shoutcast_text));

		// Without a status page this screen shows what the track itself says (no toast). Robolectric
		// prepares a managed dialog only when it makes it, so a new screen shows it.
		host.pages.remove("/7.html");
		start(screen.getIntent());
		contextMenu(2, "Track info");
		waitFor(() -> dialog() instanceof AlertDialog);
		assertEquals("Radio Live", infoText(R.id.title_text));
		assertEquals("The live radio stream", infoText(R.id.description_text));
		assertEquals(View.GONE, dialog().findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void setsTheTrackAsSoundAfterThePermissionSteps() {
		setSoundThroughThePermissionSteps(0, "Set as notification sound", RingtoneManager.TYPE_NOTIFICATION);
		// The first insert is the sound row for row 0, whose file is city.ogg.
		ContentValues sound = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals("city.ogg", sound.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		assertTrue(sound.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));

		contextMenu(2, "Set as alarm sound");
		waitFor(() -> true);
		// Row 2 is the live stream, which is refused as an alarm sound with a toast.
		assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void notificationReopensAndStateSurvivesRotationAndReturn() {
		// Turning repeat on before playing lets the later checks prove ONE_TRACK survives the
		// notification reopen, rotation and stop/restart.
		view(R.id.indicator_repeat).performClick();
		playRow(1);
		Intent reopen = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(Audio377133.class.getName(), reopen.getComponent().getClassName());
		// The notification's intent carries the index of the playing row, here 1, so reopening
		// resumes that track.
		assertEquals(1, reopen.getIntExtra("AutoPlayTrack", -1));
		start(reopen);
		assertEquals("Harbour", text(R.id.track_title));
		assertTrue(audio.isPlaying());

		recreate();
		assertEquals("Harbour", text(R.id.track_title));
		assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());

		// Stopping and restarting the screen mimics leaving and returning; the rows are reloaded,
		// and row 1 stays activated with the pause button shown because the service kept playing.
		controller.pause().stop();
		waitFor(() -> true);
		controller.restart().start().resume();
		waitFor(() -> rows() == 4);
		assertTrue(row(1).isActivated());
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
	}
}
