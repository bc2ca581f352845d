/*
 * Works through the same jobs as the other screen tests, on a four-row screen with 5-second
 * tracks. launch serves a one-show list and the stream's status page. Unlike the other screens, a
 * failed Track info here ends in a toast and shows no dialog. The tags test gives the asset a
 * title and an artist, so the dialog shows tag values in place of the row's title.
 */
package com.dev.app.meryam.fariss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts Audio377129 the way the launcher does and does its jobs through its views and menus, with
 * {@link ScreenHost} as the device; radio.example serves the remote list and the live stream's
 * status page.
 */
public class Audio377129Test extends ScreenTestBase<Audio377129> {
	public Audio377129Test() {
		// The 4 matches the rows the tests wait for. The 5000 matches the 0:05 length and the 5200
		// ms played to pass a track's end.
		super(Audio377129.class, 4, 5000);
	}

	@Before
	public void launch() {
		host.pages.put("/Audio377129/shows.m3u", "#EXTM3U\n#EXTINF:60,Show One\nshow1.mp3\n");
		// The info reads this as 4 listeners with 3 unique, peak 8, maximum 50 and 96 kbps, with
		// the title Host - Talk.
		host.pages.put("/7.html", "<html><body>4,1,8,50,3,96,Host - Talk</body></html>");
		start(host.launcherIntent(Audio377129.class));
	}

	@Test
	public void opensWithTitleTracksAndControls() {
		assertEquals("Audio 377129", screen.getTitle().toString());
		assertEquals("Spring", rowTitle(0));
		// Row 1's description is shown in the list row itself.
		assertEquals("A short autumn tune", ((TextView)row(1).findViewById(R.id.description)).getText().toString());
		assertEquals("Show One", rowTitle(3));
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		assertEquals(View.GONE, view(R.id.pause).getVisibility());
		assertEquals("No track", text(R.id.track_title));
	}

	@Test
	public void rowTapPlaysTheTrack() {
		playRowAndShowIt(1, "Autumn", "0:05");
		// A progress of 2000 or more shows the seek bar kept moving while the track played.
		assertTrue(((SeekBar)view(R.id.seekbar)).getProgress() >= 2000);
		assertTrue(row(1).isActivated());
	}

	@Test
	public void buttonsAndStopControlThePlayback() {
		view(R.id.play).performClick();
		waitFor(() -> audio.isPlaying());
		assertEquals("Spring", text(R.id.track_title));
		pauseWhileTheTimeBlinksThenPlay();
		nextPreviousAndStop("Autumn", "Spring");
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		playRow(0);
		dragTheSeekBar(3000, "0:03");
	}

	@Test
	public void shuffleAndRepeatModes() {
		shuffleOnAndOffThenRepeatTheTrack();
		// The repeat indicator changes to the repeat-one icon.
		assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
		// The mode is saved in this preferences file as the enum's name.
		assertEquals("ALL_TRACKS", app.getSharedPreferences("com.dev.app.sample.player.AudioActivity", 0).getString("REPEAT_MODE", null));
		playRow(3);
		// 5200 ms runs past the 5-second row 3, the last row, so repeat all wraps to row 0.
		play(5200);
		waitFor(() -> audio.isPlaying() && audio.getPlaylist().isCurrentIndex(0));
	}

	@Test
	public void sharesFromTheMenuAndARow() {
		playRow(0);
		// The listed show's address is its list entry, resolved under the list's folder.
		shareFromTheMenuAndARow("Listening to Spring", 3, "Listening to Show One http://radio.example/Audio377129/show1.mp3");
	}

	@Test
	public void refreshExpandsTheListThroughItsManager() {
		host.pages.put("/Audio377129/shows.m3u", "#EXTINF:60,Show One\nshow1.mp3\n#EXTINF:60,Show Two\nshow2.mp3\n");
		// Two shows in the new list lead to five rows.
		refreshWithASpinner(5);

		menu(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoShowsTheTagsOrTheStreamOrFails() {
		// Every file-descriptor source maps to asset, and that source is given a title and an
		// artist. These replace the row's title in the dialog, while the description still comes
		// from the row.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Spring Tune");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample Tones");
		contextMenu(0, "Track info");
		assertTrue(dialog() instanceof ProgressDialog);
		waitFor(() -> dialog() instanceof AlertDialog);
		assertEquals("Spring Tune", infoText(R.id.title_text));
		assertEquals("Sample Tones", infoText(R.id.artist_text));
		assertEquals("A short spring tune", infoText(R.id.description_text));

		// This screen's failure is a toast, with no info dialog.
		host.pages.remove("/7.html");
		// Without the status page the stream lookup fails, and only a toast appears.
		contextMenu(2, "Track info");
		waitFor(() -> "Could not get the track info.".equals(ShadowToast.getTextOfLatestToast()));

		// Robolectric prepares a managed dialog only when it makes it, so a new screen shows the next one.
		host.pages.put("/7.html", "<html><body>4,1,8,50,3,96,Host - Talk</body></html>");
		// A fresh screen, with the page served again, shows the stream's status in a new dialog.
		start(host.launcherIntent(Audio377129.class));
		contextMenu(2, "Track info");
		waitFor(() -> dialog().findViewById(R.id.shoutcast_text).getVisibility() == View.VISIBLE);
		assertEquals("Radio Live\n\nHost - Talk", infoText(R.id.title_text));
		// Each line matches one number of the status page served above.
		assertEquals("The stream is online.\nListeners: 4 (3 unique)\nPeak listeners: 8\nMaximum listeners: 50\nBitrate: 96 kbps",
				infoText(R.id.shoutcast_text));
	}

	@Test
	public void setsARingtoneAfterThePermissionStepsButNoLiveStream() {
		// Row 1, an asset, goes through the permission steps to become the notification sound.
		setSoundThroughThePermissionSteps(1, "Set as notification sound", RingtoneManager.TYPE_NOTIFICATION);

		contextMenu(2, "Set as alarm sound");
		waitFor(() -> true);
		assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void notificationReopensAndStateSurvivesRotationAndReturn() {
		// Repeat is set before playing so the later checks can see it survive.
		view(R.id.indicator_repeat).performClick();
		playRow(1);
		Intent reopen = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
		// The notification's saved intent reopens the screen on Autumn while it plays.
		start(reopen);
		assertEquals("Autumn", text(R.id.track_title));
		assertTrue(audio.isPlaying());

		recreate();
		// Recreation keeps the title and the repeat-one mode.
		assertEquals("Autumn", text(R.id.track_title));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());

		controller.pause().stop();
		waitFor(() -> true);
		// After a stop and restart the rows reload and row 1 is marked again, with the pause
		// button shown.
		controller.restart().start().resume();
		waitFor(() -> rows() == 4 && row(1).isActivated());
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
	}
}
