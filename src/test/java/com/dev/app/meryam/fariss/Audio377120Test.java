package com.dev.app.meryam.fariss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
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
		super(Audio377120.class, 4, 60000);
	}

	@Before
	public void launch() {
		host.pages.put("/Audio377120/shows.m3u", "#EXTM3U\n#EXTINF:60,Show One\nshow1.mp3\n");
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
		playRow(0);
		assertEquals("Morning", text(R.id.track_title));
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		play(2500);
		assertEquals("0:02", text(R.id.time_current));
		assertEquals("1:00", text(R.id.time_total));
		assertTrue(row(0).isActivated());

		playRow(1);
		assertEquals("Evening", text(R.id.track_title));
	}

	@Test
	public void buttonsAndStopControlThePlayback() {
		view(R.id.play).performClick();
		waitFor(() -> audio.isPlaying());
		assertEquals("Morning", audio.getNowPlayingText());
		view(R.id.pause).performClick();
		waitFor(() -> audio.isPaused());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		play(600);
		assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
		play(500);
		assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());

		view(R.id.play).performClick();
		waitFor(() -> audio.isPlaying());
		view(R.id.next).performClick();
		waitFor(() -> audio.isPlaying() && "Evening".equals(text(R.id.track_title)));
		view(R.id.prev).performClick();
		waitFor(() -> audio.isPlaying() && "Morning".equals(text(R.id.track_title)));
		menu(R.id.stop);
		assertTrue(audio.isStopped());
		assertEquals("", text(R.id.track_title));
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		playRow(0);
		SeekBar bar = (SeekBar)view(R.id.seekbar);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
		waitFor(() -> audio.getPosition() >= 3000);
		assertEquals("0:03", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatModes() {
		view(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlaylistMode.SHUFFLE, audio.getPlaylistMode());
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.PlaylistMode.SEQUENTIAL, audio.getPlaylistMode());

		view(R.id.indicator_repeat).performClick();
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
		playRow(3);
		play(60200);
		waitFor(() -> audio.isPlaying() && audio.getPlaylist().isCurrentIndex(3));

		menu(R.id.repeat_mode_all);
		play(60200);
		waitFor(() -> audio.isPlaying() && audio.getPlaylist().isCurrentIndex(0));

		menu(R.id.repeat_mode_off);
		assertEquals("OFF", app.getSharedPreferences("com.dev.app.sample.player.AudioActivity", 0).getString("REPEAT_MODE", null));
		playRow(3);
		play(60200);
		waitFor(() -> audio.isStopped());
	}

	@Test
	public void sharesTheTrackListenedTo() {
		playRow(0);
		menu(R.id.share);
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Morning", send.getStringExtra(Intent.EXTRA_TEXT));

		contextMenu(3, "Share");
		send = shadowOf(screen).getNextStartedActivity();
		assertEquals("Listening to Show One http://radio.example/Audio377120/show1.mp3", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsTheListWithASpinner() {
		host.pages.put("/Audio377120/shows.m3u", "#EXTINF:60,Show One\nshow1.mp3\n#EXTINF:60,Show Two\nshow2.mp3\n");
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertNotNull(refresh.getActionView());
		waitFor(() -> rows() == 5);
		assertEquals(null, refresh.getActionView());

		menu(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoShowsWhatWasFound() {
		contextMenu(0, "Track info");
		assertTrue(dialog() instanceof ProgressDialog);
		waitFor(() -> dialog() instanceof AlertDialog);
		assertEquals("Morning", infoText(R.id.title_text));
		assertEquals("A short morning tune", infoText(R.id.description_text));

		// Robolectric prepares a managed dialog only when it makes it, so a new screen shows the next one.
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		contextMenu(2, "Track info");
		waitFor(() -> dialog().findViewById(R.id.shoutcast_text).getVisibility() == View.VISIBLE);
		assertEquals("Radio Live\n\nArtist - Song", infoText(R.id.title_text));
		assertEquals("The stream is online.\nListeners: 3 (2 unique)\nPeak listeners: 9\nMaximum listeners: 100\nBitrate: 128 kbps",
				infoText(R.id.shoutcast_text));

		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException());
		contextMenu(1, "Track info");
		waitFor(() -> "Could not get the info of Evening.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void setsTheTrackAsRingtoneAfterThePermissionSteps() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		contextMenu(0, "Set as ringtone");
		((AlertDialog)dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals("package:com.dev.app.meryam.fariss", settings.intent.getDataString());

		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
		shadowOf(app).grantPermissions(storage.requestedPermissions);
		screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
		ContentValues sound = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals("morning.ogg", sound.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		assertTrue(sound.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));

		contextMenu(2, "Set as alarm sound");
		waitFor(() -> true);
		assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void notificationReopensAndStateSurvivesRotationAndReturn() {
		view(R.id.indicator_shuffle).performClick();
		playRow(1);
		Intent reopen = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(1, reopen.getIntExtra("AutoPlayTrack", -1));
		assertTrue(reopen.getBooleanExtra("fromNotification", false));
		start(reopen);
		assertEquals("Evening", text(R.id.track_title));
		assertTrue(audio.isPlaying());

		controller.recreate();
		screen = controller.get();
		waitFor(() -> rows() == 4);
		assertEquals("Evening", text(R.id.track_title));
		assertEquals(Playlist.PlaylistMode.SHUFFLE, audio.getPlaylistMode());

		controller.pause().stop();
		waitFor(() -> true);
		controller.restart().start().resume();
		waitFor(() -> rows() == 4);
		assertTrue(row(1).isActivated());
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
	}
}
