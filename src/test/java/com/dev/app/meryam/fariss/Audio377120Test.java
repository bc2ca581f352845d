/*
 * Each test gets a fresh launch. launch serves an m3u list with one show and the stream's status
 * page, then starts the launcher intent, so the list and stream lookups read those pages. The
 * screen shows four rows: Morning, Evening, the live stream at row 2, and the listed show at row
 * 3. Most tests chain shared steps from the base class and check the screen's views, the audio
 * service and the latest toast.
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

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts Audio377120 the way the launcher does and does its jobs through its views and menus, with
 * {@link ScreenHost} as the device; radio.example serves the remote list and the live stream's
 * status page.
 */
public class Audio377120Test extends ScreenTestBase<Audio377120> {
	public Audio377120Test() {
		// The 4 matches the four rows that later tests wait for. The 60000 matches the 1:00 length
		// shown for a track and the 60200 ms played to pass a track's end.
		super(Audio377120.class, 4, 60000);
	}

	@Before
	public void launch() {
		host.pages.put("/Audio377120/shows.m3u", "#EXTM3U\n#EXTINF:60,Show One\nshow1.mp3\n");
		// The info dialog shows these numbers as 3 listeners, online status, peak 9, maximum 100,
		// 2 unique and 128 kbps, then the song title, as trackInfoShowsWhatWasFound checks.
		host.pages.put("/7.html", "<html><body>3,1,9,100,2,128,Artist - Song</body></html>");
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	@Test
	public void opensWithTitleTracksAndControls() {
		assertEquals("Audio 377120", screen.getTitle().toString());
		assertEquals("Morning", rowTitle(0));
		assertEquals("Show One", rowTitle(3));
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		assertEquals(View.GONE, view(R.id.pause).getVisibility());
		assertEquals("No track", text(R.id.track_title));
	}

	@Test
	public void rowTapPlaysTheTrack() {
		playRowAndShowIt(0, "Morning", "1:00");
		assertTrue(row(0).isActivated());

		// Tapping another row while one plays switches the track with no stop in between.
		playRow(1);
		assertEquals("Evening", text(R.id.track_title));
	}

	@Test
	public void buttonsAndStopControlThePlayback() {
		view(R.id.play).performClick();
		// Playback is checked only after waitFor sees the service playing.
		waitFor(() -> audio.isPlaying());
		assertEquals("Morning", audio.getNowPlayingText());
		pauseWhileTheTimeBlinksThenPlay();
		nextPreviousAndStop("Evening", "Morning");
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
	public void shuffleAndRepeatModes() {
		shuffleOnAndOffThenRepeatTheTrack();
		playRow(3);
		// 60200 ms runs just past the 60-second last row, so the repeat mode decides what follows:
		// under the repeat-one mode set above, row 3 plays again.
		play(60200);
		waitFor(() -> audio.isPlaying() && audio.getPlaylist().isCurrentIndex(3));

		menu(R.id.repeat_mode_all);
		play(60200);
		// With repeat all, the end of the last row wraps to row 0.
		waitFor(() -> audio.isPlaying() && audio.getPlaylist().isCurrentIndex(0));

		menu(R.id.repeat_mode_off);
		// The mode is saved in this preferences file under REPEAT_MODE as the enum's name.
		assertEquals("OFF", app.getSharedPreferences("com.dev.app.sample.player.AudioActivity", 0).getString("REPEAT_MODE", null));
		playRow(3);
		play(60200);
		// With repeat off, the end of the last row stops playback.
		waitFor(() -> audio.isStopped());
	}

	@Test
	public void sharesTheTrackListenedTo() {
		playRow(0);
		// The menu share of the playing asset track expects the title alone. The row share of the
		// listed show expects its address as well, with show1.mp3 resolved under the list's own
		// folder.
		shareFromTheMenuAndARow("Listening to Morning", 3, "Listening to Show One http://radio.example/Audio377120/show1.mp3");
	}

	@Test
	public void refreshExpandsTheListWithASpinner() {
		// The new list drops the #EXTM3U header and has two shows, so a refresh leads to five
		// rows.
		host.pages.put("/Audio377120/shows.m3u", "#EXTINF:60,Show One\nshow1.mp3\n#EXTINF:60,Show Two\nshow2.mp3\n");
		refreshWithASpinner(5);

		menu(R.id.goto_current_track);
		// Nothing has played in this test, so going to the current track only shows a toast.
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoShowsWhatWasFound() {
		contextMenu(0, "Track info");
		// A progress dialog is shown while the lookup runs, and the info dialog then replaces it.
		assertTrue(dialog() instanceof ProgressDialog);
		waitFor(() -> dialog() instanceof AlertDialog);
		assertEquals("Morning", infoText(R.id.title_text));
		assertEquals("A short morning tune", infoText(R.id.description_text));

		// Robolectric prepares a managed dialog only when it makes it, so a new screen shows the next one.
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		contextMenu(2, "Track info");
		waitFor(() -> dialog().findViewById(R.id.shoutcast_text).getVisibility() == View.VISIBLE);
		// The stream's title is the row title and the song from the status page, with a blank line
		// between them.
		assertEquals("Radio Live\n\nArtist - Song", infoText(R.id.title_text));
		assertEquals("The stream is online.\nListeners: 3 (2 unique)\nPeak listeners: 9\nMaximum listeners: 100\nBitrate: 128 kbps",
				infoText(R.id.shoutcast_text));

		// Every file-descriptor source maps to the name asset, and reading that source throws. The
		// asset row 1 therefore gets no tags, and the lookup ends in a toast naming the track.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException());
		contextMenu(1, "Track info");
		waitFor(() -> "Could not get the info of Evening.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void setsTheTrackAsRingtoneAfterThePermissionSteps() {
		setSoundThroughThePermissionSteps(0, "Set as ringtone", RingtoneManager.TYPE_RINGTONE);
		// The first media store insert is the new sound, named after the asset's file and flagged
		// as a ringtone.
		ContentValues sound = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals("morning.ogg", sound.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		assertTrue(sound.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));

		contextMenu(2, "Set as alarm sound");
		waitFor(() -> true);
		// The live stream row is refused with a toast and does not go through the permission
		// steps.
		assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void notificationReopensAndStateSurvivesRotationAndReturn() {
		view(R.id.indicator_shuffle).performClick();
		playRow(1);
		// The foreground notification's content intent names row 1 and marks the start as coming
		// from the notification.
		Intent reopen = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(1, reopen.getIntExtra("AutoPlayTrack", -1));
		assertTrue(reopen.getBooleanExtra("fromNotification", false));
		start(reopen);
		// Reopening through that intent shows Evening while the service is still playing.
		assertEquals("Evening", text(R.id.track_title));
		assertTrue(audio.isPlaying());

		recreate();
		// Recreation keeps the title and the shuffle mode that was chosen before playing.
		assertEquals("Evening", text(R.id.track_title));
		assertEquals(Playlist.PlaylistMode.SHUFFLE, audio.getPlaylistMode());

		controller.pause().stop();
		waitFor(() -> true);
		// After a stop and restart, the rows are loaded again, the playing row is marked and the
		// pause button is shown.
		controller.restart().start().resume();
		waitFor(() -> rows() == 4);
		assertTrue(row(1).isActivated());
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
	}
}
