package com.dev.app.meryam.fariss;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dev.app.meryam.fariss.Playlist.PlaylistMode;
import com.dev.app.meryam.fariss.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Screen that shows one playlist and drives the shared AudioService through bind and startService
 * intents. It follows the service, the playlist manager service and the ringtone service through
 * LocalBroadcastManager broadcasts. Receivers are registered in onStart and unregistered in
 * onStop, so no broadcast reaches this screen while it is stopped.
 */
public class Audio377133 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    /**
     * Inner BroadcastReceiver class to handle audio service events.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles events sent to the application by the audio service.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every event from the service is dropped unless the service is playing this screen's
            // playlist, including errors and now-playing text. Another screen's playback therefore
            // never changes this title, seek bar or buttons.
            String action = intent.getAction();

            // don't change anything unless it's from our playlist
            if (!isPlayingCurrentPlaylist())
                return;

            // if the audio state changed
            if ("com.dev.app.sample.player.broadcast.STATE_CHANGED".equals(action))
            {
                // get new state from intent
                String stateName = intent.getStringExtra("com.dev.app.sample.player.extra.STATE");
                intent.getIntExtra("com.dev.app.sample.player.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold the exact name of an AudioService.State constant. Enum.valueOf
                // throws on any other string, so the default branch is reached only by constants
                // not listed here.
                switch (AudioService.State.valueOf(stateName))
                {
                    // A new track is being prepared: show its title and the pause button, and
                    // restart the time display at zero without blinking.
                    case Preparing:
                        // update track title
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        // update the play and pause buttons
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped keeps the no_track placeholder if it is already shown, and otherwise
                    // blanks the title.
                    case Stopped:
                        resetSeekBar();
                        // update the play and pause buttons
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // clear the track title
                        if (!(statusText == null || statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                        break;

                    case Playing:
                        // set up seek bar for playback
                        refreshPlaybackUi();
                        // update the play and pause buttons
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused keeps the last position visible and blinks the current time until
                    // playback resumes or stops.
                    case Paused:
                        // update the play and pause buttons
                        updatePlayPauseButtons(false);
                        // blink the current time
                        startBlinking();
                        break;

                    default:
                        // ignore invalid state
                        break;
                }

                // Rows are redrawn after every state change so the list reflects the new playing
                // state of each track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            // if the position changed
            else if ("com.dev.app.sample.player.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position is in the same units as the seek bar maximum, which
                    // refreshPlaybackUi sets from audioService.getDuration().
                    int position = intent.getIntExtra("com.dev.app.sample.player.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            // if the now playing text changed
            else if ("com.dev.app.sample.player.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // get new status from intent
                String newStatus = intent.getStringExtra("com.dev.app.sample.player.extra.NOW_PLAYING_TEXT");

                // Empty text falls back to the no_track placeholder. While the service is stopped,
                // a non-empty text blanks the title instead, unless the placeholder is what is
                // currently shown.
                if (newStatus == null || newStatus.length() == 0)
                    newStatus = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    newStatus = "";

                setTrackTitle(newStatus);
            }
            // if the track changed
            else if ("com.dev.app.sample.player.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            // if there was an error
            else if ("com.dev.app.sample.player.broadcast.ERROR".equals(action))
            {
                // get error from intent
                String error = intent.getStringExtra("com.dev.app.sample.player.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }
    
    /**
     * Inner BroadcastReceiver class to handle audio cache service events.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles events sent to the application by the audio cache service.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
        
    /**
     * Inner BroadcastReceiver class to handle set ringtone events.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Handles events sent to the application by the set ringtone service.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.dev.app.sample.player.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.dev.app.sample.player.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    
    /**
     * Inner BroadcastReceiver class to handle playlist manager events.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles events sent to the application by the playlist manager service.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // The playlist manager finished loading the saved playlist file. ourPlaylist must be
            // computed before playlist is replaced, because isSameAs is checked against the old
            // list. A service with no playlist also counts as ours, so the loaded list is handed
            // to it.
            if ("com.dev.app.demo.player.Audio377133.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // assume that the player is not running our playlist
                boolean ourPlaylist = false;

                // if there is an audio service
                if (audioService != null)
                {
                    // get the audio service's playlist
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // will our playlist remain in the service player?
                    ourPlaylist = ((servicePlaylist == null || servicePlaylist.isSameAs(playlist)));
                }

                // save the repeat and playlist modes before the new
                // playlist replaces the old one
                RepeatMode repeatMode = getRepeatMode();
                // The modes are read from the mode preferences before the swap and copied onto the
                // loaded list. The stored file's own modes therefore never override the user's
                // current choice.
                PlaylistMode playlistMode = getShuffleMode();
                
                // get the new loaded playlist
                Playlist result = Audio377133_PlaylistManager.getCurrentPlaylist();

                // A null result leaves the current playlist, the list view and the service
                // untouched.
                if (result != null)
                {
                    // replace existing playlist with loaded playlist
                    playlist = result;
                    
                    // restore the repeat and list modes to the new playlist
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    
                    // update the service playlist
                    syncServicePlaylist(playlist);
                    
                    refreshPlaylistView();
                    updateModeIndicators();
                    
                    // save expanded playlist for fast loading
                    savePlaylist();
                    
                    // if our playlist remained in the player
                    if (ourPlaylist)
                    {
                        // update playlist in media service
                        audioService.setPlaylist(playlist);
                        // The service gets the new list again here even after syncServicePlaylist.
                        // syncServicePlaylist can return without handing it over when the service
                        // list no longer matches either playlist.
                        audioService.startIndex = 0;
                    }

                    // set up seek bar and title
                    refreshPlaybackUi();

                    // if the audio service is up and is playing our playlist
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused)
                    {
                        // blink the paused track
                        startBlinking();
                    }
                }
            }
            else if ("com.dev.app.demo.player.Audio377133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Loading gave no playlist, so rebuild it by expansion from the resource arrays.
                // Expansion shows the refresh progress, which is hidden again on PLAYLIST_EXPANDED
                // or on an ERROR_EXPANDING status.
                expandPlaylist();
            }
            else if ("com.dev.app.demo.player.Audio377133.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // assume that the player is not running our playlist
                boolean ourPlaylist = false;
                
                // if there is an audio service
                if (audioService != null)
                {
                    // get the audio service's playlist
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // will our playlist remain in the service player?
                    ourPlaylist = ((servicePlaylist == null || servicePlaylist.isSameAs(playlist)));
                }
                
                // save the repeat and playlist modes before the new
                // playlist replaces the old one
                RepeatMode repeatMode = getRepeatMode();
                // Same swap as for PLAYLIST_LOADED. The difference is that the manager saves an
                // expanded list itself, because expandPlaylist sets SAVE_AFTER_EXPANDING.
                PlaylistMode playlistMode = getShuffleMode();

                // get the new expanded playlist
                Playlist result = Audio377133_PlaylistManager.getCurrentPlaylist();
                
                // we got a playlist
                if (result != null)
                {
                    // replace existing playlist with expanded playlist
                    playlist = result;
                    
                    // restore the repeat and list modes to the new playlist
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    // update the service playlist
                    syncServicePlaylist(playlist);
                    
                    refreshPlaylistView();
                    updateModeIndicators();
                    
                    // if our playlist still remains in the player
                    if (ourPlaylist)
                    {
                        // update playlist in media service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                
                // hide refresh icon
                hideRefreshProgress();
            }
            else if ("com.dev.app.demo.player.Audio377133.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dev.app.demo.player.Audio377133.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.dev.app.demo.player.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // The STATUS extra must be the exact name of a PlaylistStatus constant.
                    // Enum.valueOf throws on any other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Only an expansion error needs UI cleanup. Save and load errors leave the
                        // current list as it is.
                        case ERROR_EXPANDING:
                            // make sure progress update is hidden
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private static AndromoActivity.ParentChecker activityChecker = new AndromoActivity.ParentChecker();

    private static boolean enabled = true;

    private boolean alarmAllowed = true;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when the connection with the AudioCache service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Get the service object by casting the binder that is received
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            
            // switch to cache file for the app
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadCacheFile("Audio377133_cache.dat");
        }

        // Called when the connection with the AudioCache service is disconnected
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Each tick swaps the current-time view between visible and invisible. stopBlinking does not
     * reset blinkVisible, so a restarted blink continues from the phase it stopped in.
     */
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {
        @Override
        public void run()
        {
            // toggle the visibility of the current time text
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean shareAllowed = true;
    private boolean ringtoneAllowed = true;
    private SeekBar seekBar;
    private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeView;
    /**
     * -1 marks the theme as not read yet. onCreate fills it from AppInfo.
     */
    int appTheme = -1;
    private String statusText;
    private CacheSyncTask cacheSyncTask;
    private boolean notificationAllowed = true;
    private boolean retainingConfig;
    /**
     * -1 means no sound-setting request is pending. This field and pendingTrackIndex are
     * always set and cleared together.
     */
    private int pendingRequestCode = -1;
    private boolean blinkVisible = false;
    boolean showingTrackInfo;
    private boolean refreshNeeded;
    private Toast toast;
    private Playlist playlist;
    /**
     * -1 means there is no track to auto-play.
     */
    private int autoPlayTrack = -1;
    private boolean shareMenuEnabled = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private boolean serviceBound = false;
    private final Handler handler = new Handler();
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Called once the bind from onStart or playTrack completes. The UI is refreshed first, then
     * the activity and the service agree on which Playlist object is in use.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Get the service object by casting the binder that is received
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // set up seek bar and title
            refreshPlaybackUi();

            // if the audio service is up and is playing our playlist
            if (audioService != null && isPlayingCurrentPlaylist() &&
                audioService.getState() == AudioService.State.Paused)
            {
                // blink the paused track
                startBlinking();
            }
            
            if (playlist != null && audioService != null)
            {
                // get service playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                
                // If the service already holds a non-empty list that is the same as ours, adopt
                // the service's instance so both share one current index and player state. A
                // different list is left alone so its playback continues.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // switch to playing playlist
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        // setStartPlaying(false) on each hand-over keeps binding from starting
                        // playback on its own. Playback starts only through the play intents
                        // below.
                        audioService.setStartPlaying(false);
                        
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                // if service playlist is empty, or no service playlist
                else
                {
                    // replace service playlist with our playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartPlaying(false);
                }
                
                // autoPlayTrack comes from the launching intent and is consumed once. Resetting it
                // to -1 keeps a later reconnect from replaying the same track.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    // A pending refresh with no explicit track starts from the first track.
                    playTrack(0);
                    refreshPending = false;
                }                
            }
            
            // Indicators are refreshed last, after the playlist may have been swapped for the
            // service's instance.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };
    private int displayRotation = -1;
    private boolean refreshPending;
    private AudioService audioService;
    private AudioCacheApi cacheApi;
    /**
     * ARGB white with alpha 0xDF, which is 223 of 255, or about 87% opaque.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
	private int toolbarColor;
    /**
     * Ticks the seek bar about once a second. It reschedules itself only while the service is
     * playing and seekBar is set, so pausing, stopping or onStop clearing seekBar ends the loop.
     * refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService == null)
                return;
                        
            if (seekBar != null)
            {
                int position = audioService.getPosition();
                // A position of -1 means the service has none, and the time label shows 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTimeText(time);
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");                    
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    volatile String lastBadUrl;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private boolean playlistExpandable;

    AudioItem pendingItem;
    InfoTask currentTask;
    private View trackInfoView;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Converts an item type to a corresponding audio_type name string.
     *
     * @param soundType the type of sound to convert
     * @return sound type name string
     */
    private String getSoundTypeName(int soundType)
    {
        // Only the three RingtoneManager types are accepted. Any other value throws
        // IllegalArgumentException, so callers must pass one of them.
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }
    
    /**
     * With title "Intro", artist "Band" and album "Live", the text is "Intro (Band, Live)". The
     * URL is appended after a space when the item shows it. With no title only the URL is used.
     * The result is always wrapped by the listening_to string, even when empty.
     */
    private String describeTrack(AudioItem item)
    {
        String trackDescription = "";

        if (item != null)
        {
            String currentTitle = item.title;
            if (currentTitle != null && currentTitle.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showMetaArtist = artist != null && artist.length() > 0;
                boolean showMetaAlbum = album != null && album.length() > 0;
                boolean showMetaYear = year != null && year.length() > 0;

                if (showMetaArtist || showMetaAlbum || showMetaYear)
                {
                    // show detailed description
                    trackDescription += currentTitle + " (";
                    if (showMetaArtist)
                    {
                        trackDescription += artist;
                        if (showMetaAlbum)
                            trackDescription += ", " + album;
                        if (showMetaYear)
                            trackDescription += ", " + year;
                    }
                    else if (showMetaAlbum)
                    {
                        trackDescription += album;
                        if (showMetaYear)
                            trackDescription += ", " + year;
                    }
                    else if (showMetaYear)
                    {
                        trackDescription += year;
                    }
                    trackDescription += ")";
                }
                else
                {
                    // just show the title
                    trackDescription = currentTitle;
                }

                if (item.isRemote())
                {
                    if (trackDescription.length() > 0)
                        trackDescription += " ";
                    trackDescription += item.url;
                }
            }
            else
            {
                // no title; just show url if it's set
                String url = item.url;
                if (url != null && url.length() > 0)
                    trackDescription = item.url;
            }
        }

        trackDescription = getString(R.string.listening_to, trackDescription);
        
        return trackDescription;
    }

    private boolean canWriteSettings()
    {
        // write settings permission needed only in Android 6.0 (API 23) Marshmallow and up
        boolean permitted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // get write settings permission state
            permitted = Settings.System.canWrite(this);
        }
        else
        {
            // not needed; so return true
            permitted = true;
        }

        return permitted;
    }
    
    private int pendingTrackIndex = -1;

    /**
     * Second stage of setting a sound: it ensures WRITE_EXTERNAL_STORAGE, then calls
     * startSetRingtone. requestCode 1, 2 or 3 selects ringtone, notification or alarm, the same
     * numbers as the context menu groups. trackIndex is the playlist index of the chosen track, and
     * startSetRingtone receives it as the item to use. Both values are kept in the pending fields
     * first, so the permission result or the rationale dialog can finish the job later.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex)
    {
        // set up for permission request
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // check WRITE EXTERNAL STORAGE permission
        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // if permission hasn't been granted
        if (permissionState != PackageManager.PERMISSION_GRANTED)
        {
            // if we should show an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                // Show a dialog to allow user to choose
                showConfirmDialog(
                    message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                // The result of this request arrives in onRequestPermissionsResult
                                // under pendingRequestCode, which reads pendingTrackIndex to
                                // find the track.
                                case DialogInterface.BUTTON_POSITIVE:
                                    // permission not granted, try to request it
                                    ActivityCompat.requestPermissions(Audio377133.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                // permission has not been granted yet; request it directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        // permission has been granted
        else
        {
            // Permission is already held, so act at once and clear the pending pair. Any request
            // code other than 1, 2 or 3 does nothing.
            switch (requestCode)
            {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * A device without a TelephonyManager is treated as a phone.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true; // assume phone

        // get telephony service
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null)
        {
            // get the phone type
            hasTelephony = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * Codes 1 to 3 are the storage requests made in setRingtoneWithPermission. An empty
     * grantResults means the request was cancelled. The pending pair is cleared for every code,
     * including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the WRITE_SETTINGS screen opened by requestWriteSettingsPermission. The
        // result code is ignored because canWriteSettings reads the actual permission state. When
        // granted, the flow continues into the storage permission step with the saved pair.
        if (requestCode == 50)
        {
            boolean canWrite = canWriteSettings();
            if (canWrite)
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * First stage of setting a sound on API 23 and up: explain the need for WRITE_SETTINGS, then
     * open the system settings screen for this package. Declining or cancelling the dialog drops
     * the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);

        // Show a dismissable dialog to explain the rationale for the WRITE SETTINGS permission.
        showConfirmDialog(
            message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // user requested to go to WRITE SETTINGS permission settings
                            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            settingsIntent.setData(Uri.parse("package:" + getPackageName()));
                            startActivityForResult(settingsIntent, 50);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Shows the specified string in a toast
     *
     * @param text the string to show as a toast
     */
    private void showToast(String text)
    {
        // A single Toast is reused, so repeated mode changes set its text again instead of
        // creating a new toast each time.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        
        // show the ad
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * -1 means derive the control color from the toolbar theme. Otherwise the given color is used.
     * With -1 and no toolbar theme, primaryColor keeps its previous value. The secondary color is
     * the dimmed primary, used for inactive shuffle and repeat.
     */
    private void applyThemeColors(int toolbarColor)
    {
        if (toolbarColor == -1)
        {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                toolbarColor = ThemeUtils.getPrimary(ThemeUtils.getTheme(this, themeId));
                primaryColor = toolbarColor;
            }
        }
        else
        {
            primaryColor = toolbarColor;
        }

        secondaryColor = primaryColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            secondaryColor = ThemeUtils.getTint(ThemeUtils.getTheme(this, themeId), primaryColor);
        
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(primaryColor);
        
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(primaryColor);

        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null)
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null)
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(primaryColor);
    }

    /**
     * Sets up the audio player and initializes the appropriate user interface elements
     *
     * @param savedInstanceState the current application state data
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The music controls come from a ViewStub, so the stub must be inflated before the play,
        // pause and other buttons are looked up by id.
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio377133_activity_title);

        // inflate the music controls with correct layout
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps whatever id the inflated layout's root declares instead of
            // replacing it with the stub's inflated id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // get the play and pause buttons
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // get previous button and set an onclick handler
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);

        // get next button and set an onclick handler
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // R.id.recycler must be present in audio_main. Many methods use recyclerView without a
        // null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTheme == -1)
            appTheme = AppInfo.getDefaultTheme(this);

        // getInfo is true when the info dialog was showing or its fetch was in progress. The
        // playlist load then takes a max age of 0 instead of one day.
        boolean getInfo;
        if (savedInstanceState != null)
        {
            // load the info display flag to know if details should be displayed over the current playlist
            getInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = getInfo;

            // load the last bad stream address
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            // load the pending track info item in case we are restoring the info display
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                getInfo = true;

            // retrieve cached track info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // get previous status, if any
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // Restored flags carry the refresh button and progress state across a configuration
            // change, before the menu is rebuilt.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            getInfo = false;
        }

        // get the intent sent the start this activity
        Intent intent = getIntent();

        // if an intent was passed
        if (intent != null)
        {
            // get the autoplay track index
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // A restart never carries a pending refresh over. It is set only by later code paths.
        refreshPending = false;

        // if the playlist loader is not busy
        if (!Audio377133_PlaylistManager.isLoadingOrExpanding(this))
        {
            // if the playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio377133_track_types, R.array.Audio377133_track_files);
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, passed as the maximum age of the saved
            // playlist file. A running load or expansion is not started twice: its result arrives
            // by broadcast instead.
            if (playlistExpandable)
            {
                // display expansion busy icon
                refreshNeeded = true;

                // load the playlist, forcing a reload when track info is being shown
                loadPlaylist(!showingTrackInfo && !getInfo ? 24 * 60 * 60 * 1000L : 0L);
            }
            else
            {
                // Playlists without stored tracks are built synchronously from the resource
                // arrays, with no manager involved.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                // The same key is used in expandPlaylist, so both ways of building this playlist
                // carry the same identity.
                builder.key = "Audio377133/playlist_844024_532887_377133";

                Playlist.PlaylistExpander resourceBuilder = builder.withResources(
                                this,
                                R.array.Audio377133_track_files,
                                R.array.Audio377133_track_titles,
                                R.array.Audio377133_track_descriptions,
                                R.array.Audio377133_track_types);
                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceBuilder.playlistMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // display refresh icon until expanded or loaded playlist is received
            if (savedInstanceState == null)
            {
                // Only a fresh start recomputes these flags. A restored instance already has them
                // from the bundle.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio377133_track_types, R.array.Audio377133_track_files);
            }
            if (Audio377133_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // allow the volume controls to act as media controls while this activity is running
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // display the standard ad if this is a free version
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // get the display we're using, to use in orientation change handling
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // set up the colors based on the current theme
        applyThemeColors(-1);
    }

    /**
     * Stores the current playlist to the default file using the playlist manager service
     */
    private void savePlaylist()
    {
        // create the intent to save the playlist
        Intent intent = new Intent(
            "com.dev.app.demo.player.Audio377133.PlaylistManager.action.SAVE",
            null,
            this,
            Audio377133_PlaylistManager.class);
        // The same file name is used by load, expand and the playlist load intent given to the
        // service. All four must change together.
        intent.putExtra("com.dev.app.demo.player.PlaylistManager.extra.FILENAME", "Audio377133_playlist.json");
        // The manager reads the playlist to save from this static slot, not from the intent, so it
        // must be set before startService.
        Audio377133_PlaylistManager.setCurrentPlaylist(playlist);
        
        // send the save intent to the playlist manager service
        startService(intent);
    }
    
    private void loadPlaylist(long maxAgeMillis)
    {
        // create the intent to load the playlist
        Intent intent = new Intent(
                            "com.dev.app.demo.player.Audio377133.PlaylistManager.action.LOAD",
                            null,
                            this,
                            Audio377133_PlaylistManager.class);
        intent.putExtra("com.dev.app.demo.player.PlaylistManager.extra.FILENAME", "Audio377133_playlist.json");
        intent.putExtra("com.dev.app.demo.player.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        
        // send the load intent to the playlist manager service
        startService(intent);
    }

    /**
     * The manager gets an empty seed playlist with the key and current modes, plus the resource
     * array ids to expand it from. SAVE_AFTER_EXPANDING writes the result to the playlist file.
     * The refresh progress appears until the result or an error arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                            "com.dev.app.demo.player.Audio377133.PlaylistManager.action.EXPAND",
                            null,
                            getApplicationContext(),
                            Audio377133_PlaylistManager.class);
        
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.key = "Audio377133/playlist_844024_532887_377133";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        
        Audio377133_PlaylistManager.setCurrentPlaylist(builder.build());
        
        intent.putExtra("com.dev.app.demo.player.PlaylistManager.extra.FILES_RES_ID", R.array.Audio377133_track_files);
        intent.putExtra("com.dev.app.demo.player.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio377133_track_titles);
        intent.putExtra("com.dev.app.demo.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio377133_track_descriptions);
        intent.putExtra("com.dev.app.demo.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio377133_track_types);
        intent.putExtra("com.dev.app.demo.player.PlaylistManager.extra.FILENAME", "Audio377133_playlist.json");
        intent.putExtra("com.dev.app.demo.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        
        showRefreshProgress();
    }

    /**
     * The adapter is created once and later only given the new playlist. The scroll position comes
     * from listIndex, written by savePlaylistState.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;
        
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio377133));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // restore previous scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
        
        if (playlist != null && audioService != null)
        {
            // A pending auto-play starts only if the service is stopped, or paused on a
            // different list, so a running track is not interrupted. autoPlayTrack is consumed
            // either way.
            boolean autoPlay = autoPlayTrack >= 0;
            if (autoPlay)
            {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;              
            }
            else if (refreshPending)
            {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(0);              
            }
            else
            {
                // With nothing pending, refreshPending stays as it is.
                return;
            }
            
            refreshPending = false;
        }
    }

    /**
     * Makes the track at the specified index current and starts playing it
     *
     * @param index the index of the track to play
     */
    private void playTrack(int index)
    {
        // playTrack sets the index on the playlist first, then hands the list over and sends the
        // play intent with the same index. A null adapter item, meaning the index is out of range,
        // or no service does nothing after the index is set.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setStartPlaying(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dev.app.sample.player.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;

            // bind to the service if not bound yet
            if (!serviceBound)
            {
                // When not yet bound, the UI refresh happens in onServiceConnected instead of
                // here.
                bindRequested = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    /**
     * Handle options menu creation here, and add items to the action bar if it is present.
     *
     * @param menu the current options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // inflate the options menu from a file
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // if sharing is enabled
        if (shareMenuEnabled)
        {
            // get the menu item for the share button
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null)
            {
                // show the share button
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // assign the icon image to the menu items
                if (shareMenu != null)
                {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // share feature disabled, remove share button
            menu.removeItem(R.id.share);
        }

        // if refresh is allowed
        if (refreshNeeded)
        {
            // get the menu item for the refresh button
            refreshMenuItem = menu.findItem(R.id.refresh);
            // if a progress update is pending, show progress
            if (progressPending)
            {
                // show refresh progress
                showRefreshProgress();
            }
        }
        else
        {
            // refresh not allowed
            refreshMenuItem = null;
            // remove refresh button
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called when an options menu item is selected
     *
     * @param item the selected menu item
     * @return true if menu item was handled, otherwise false
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

			// The scroll position is saved before expansion replaces the list, so
			// refreshPlaylistView can restore it.
			case R.id.refresh:
			{
				// save the current playlist
				savePlaylistState();
				// expand the playlist
				expandPlaylist();

                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
			}

            case R.id.repeat_mode_all:
                // turns on repeat all tracks
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                // turns off repeat
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                // turns on repeat current track
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
            {
                // share the current track or show the app as a suggestion
                String shareItemType = "text/plain";
                String currentTitle = "";
                // Share text prefers the service's current track, then this playlist's current
                // item, then the app name.
                if (audioService != null && audioService.hasTrack())
                {
                    String serviceTitle = audioService.getNowPlayingText();
                    if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track)))
                        currentTitle = getString(R.string.listening_to, serviceTitle);

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (currentTitle.length() > 0)
                            currentTitle += " ";
                        currentTitle += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    currentTitle = describeTrack(playlist.getCurrentItem());
                }

                if (currentTitle.length() == 0)
                    currentTitle = getString(R.string.listening_to, AppInfo.getAppName(this, appTheme));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType(shareItemType);
                shareIntent.putExtra(Intent.EXTRA_TEXT, currentTitle);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                // turns off shuffle mode
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                // turns on shuffle mode
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                // stop the audio service
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
		}

        // let base class handle the command
        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }
    
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();

        // if the play button was clicked
        if (id == R.id.play)
        {
            // start playing the playlist
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0; 
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The play button resumes from the playlist's current index. Without a playlist it
                // asks for index 0.
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.dev.app.sample.player.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.dev.app.sample.player.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getAudioEventName();
                getActivityTitleForAnalytics();
            }
        }
        // otherwise, if the pause button was clicked
        else if (id == R.id.pause)
        {
            // pause audio service playback
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }

        // otherwise, if the stop button was clicked
        else if (id == R.id.stop)
        {
            // stop audio service playback
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else

        // click handler for previous button
        if (id == R.id.prev)
        {
            // if the service is playing our playlist, it handles the request
            if (isPlayingCurrentPlaylist())
            {
                // start prev service request
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else
            {
                // if we have a playlist
                if (playlist != null)
                {
                    // When the service is not on this playlist, previous and next only move the
                    // highlighted track locally. Nothing starts playing.
                    playlist.previous();

                    // if we have a playlist view adapter
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                 }
                 else
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
    
        // click handler for next button
        if (id == R.id.next)
        {
            // if the service is playing our playlist, it handles the request
            if (isPlayingCurrentPlaylist())
            {
                // start next service request
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else
            {
                // if we have a playlist
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
    
                    // if we have a playlist view adapter
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else

        // if the shuffle indicator was clicked
        if (id == R.id.indicator_shuffle)
        {
            // if shuffle is off
            if (getShuffleMode() == PlaylistMode.SEQUENTIAL)
            {
                setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else
    
        // if the repeat indicator was clicked
        if (id == R.id.indicator_repeat)
        {
            // cycle through the repeat modes
            RepeatMode mode = getRepeatMode();
            // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (mode)
            {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
    
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
    
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * RecyclerView reports -1 for a position that is no longer in the list.
     */
    @Override
    public void onItemClick(int position)
    {
        // if position is invalid, ignore it
        if (position < 0)
            return;

        // make selected track the current track and begin playing
        playTrack(position);

        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu group id encodes the action and the item id encodes the playlist position.
     * onContextItemSelected decodes both. Group 6 is track info, 1 to 3 match the permission
     * request codes, and 4 is share.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the slot holds an item. The sound and share
                // entries are added for any valid index.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else 
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneAllowed && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }
    
    /**
     * Handle context item selections
     *
     * @param item the selected menu item
     * @return true if menu item was handled, otherwise false
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // get the original index of the selected item
        int position = item.getItemId();

        // if it was selected
        if (position != -1)
        {
            // get the group id (the item type)
            int groupId = item.getGroupId();

            // item.getItemId() was set to the playlist position when the menu was built, so position
            // indexes the playlist, not a menu resource.
            switch (groupId)
            {
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem info = playlist.getItem(position);
                        if (info != null)
                        {
                            info.source.isLiveStream();
                            pendingItem = info;

                            // get track info
                            showDialog(3);
                        }
                    }
                    break;
                }

                case 1:
                    if (!ringtoneAllowed)
                        break;

                    // if write permission granted
                    if (canWriteSettings())
                    {
                        // set the ringtone with explicit permission
                        setRingtoneWithPermission(1, position);
                    }
                    else
                    {
                        // request write permission
                        requestWriteSettingsPermission(1, position);
                    }

                    break;

                case 2:
                    if (!notificationAllowed)
                        break;

                    // if write permission granted
                    if (canWriteSettings())
                    {
                        // set the notification sound with explicit permission
                        setRingtoneWithPermission(2, position);
                    }
                    else
                    {
                        // request write permission
                        requestWriteSettingsPermission(2, position);
                    }

                    break;

                case 3:
                    if (!alarmAllowed)
                        break;

                    // if write permission granted
                    if (canWriteSettings())
                    {
                        // set the alarm sound with explicit permission
                        setRingtoneWithPermission(3, position);
                    }
                    else
                    {
                        // request write permission
                        requestWriteSettingsPermission(3, position);
                    }

                    break;

                case 4:
                {
                    if (!shareAllowed)
                        break;

                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null)
                        {
                            String currentTitle = describeTrack(selected);

                            if (currentTitle.length() == 0)
                                currentTitle = getString(R.string.listening_to, AppInfo.getAppName(this, appTheme));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, currentTitle);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                    
                    break;
                }

                case 11:
                {
                    if (playlist != null)
					{
						AudioItem selected = playlist.getItem(position);
						if (selected != null && selected.isCacheable() && !selected.source.isLiveStream())
						{
                            // Each PendingIntent gets a fresh request code.
                            // PendingIntent.getService with flags 0 returns an existing
                            // PendingIntent when the request code and intent match, keeping its
                            // old extras, so reusing a code would replay a stale track index.
                            int requestCode = RequestCodes.next();
							
							Playlist library = playlist;
							String title = selected.title;
							
                            Intent play = new Intent("com.dev.app.sample.player.audio.action.PLAY", null, this, AudioService.class);
                            play.putExtra("com.dev.app.sample.player.extra.TRACK_INDEX", position);
                            play.putExtra("com.dev.app.sample.player.extra.PLAYER_TYPE", 0);
                            
                            if (library != null)
                                play.putExtra("com.dev.app.sample.player.extra.PLAYLIST_ID", library.id);
                            play.putExtra("com.dev.app.demo.player.extra.PLAYLIST_MANAGER_PREFIX", Audio377133_PlaylistManager.getActionPrefix());
                            
							if (title != null && !title.isEmpty())
								play.putExtra("com.dev.app.sample.player.extra.TITLE", title);
                            
                            Intent playlistLoadIntent = Audio377133_PlaylistManager.createLoadIntent(this, "Audio377133_playlist.json");
                            // The service also receives a way to reload this playlist from
                            // Audio377133_playlist.json when it starts from the download callback.
                            play.putExtra("com.dev.app.sample.player.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

                            PendingIntent pendingPlayItem = PendingIntent.getService(this, requestCode, play, 0);
                            
							if (pendingPlayItem != null)
							{
                                if (audioCacheService != null)
                                    audioCacheService.download(selected.url, false, true, pendingPlayItem);
                                // otherwise, if there is no cache service
								else
								{
									Intent saveIntent = new Intent("com.dev.app.sample.player.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									saveIntent.putExtra("com.dev.app.sample.player.extra.FROM_URI", selected.url);
									saveIntent.putExtra("com.dev.app.sample.player.extra.AUTOPLAY", true);
									saveIntent.putExtra("com.dev.app.sample.player.extra.AUTOPLAY_INTENT", pendingPlayItem);
									startService(saveIntent);
								}

                                getAudioEventName();
                                getActivityTitleForAnalytics();
							}
							else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}

					// These cache actions report the selection as handled even when the item is
					// missing, local or a live stream and nothing is done.
					return true;
                }

				case 12:
				{
                    if (playlist != null)
					{
						AudioItem selected = playlist.getItem(position);
						if (selected != null && selected.isCacheable() && !selected.source.isLiveStream())
						{
							if (audioCacheService != null)
								audioCacheService.downloadFile(selected.url);
							else
							{
								Intent saveIntent = new Intent("com.dev.app.sample.player.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								saveIntent.putExtra("com.dev.app.sample.player.extra.FROM_URI", selected.url);
								saveIntent.putExtra("com.dev.app.sample.player.extra.AUTOPLAY", false);
								startService(saveIntent);
							}
						}
					}
					return true;
				}

				case 13:
				{
                    if (playlist != null && audioCacheService != null)
					{
						AudioItem selected = playlist.getItem(position);
						if (selected != null)
                            audioCacheService.cancelDownload(selected.url);
					}
					return true;
				}

                case 14:
                case 15:
                {
                    // play the track now
                    playTrack(position);

                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }

                case 16:
                {
                    // if the selected item is the current track
                    if (audioService != null && playlist != null &&
                        (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)))
                    {
                        audioService.startIndex = 0;
                        audioService.setStartPlaying(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    return true;
                }

                case 17:
                {
                    // if the selected item is the current track
                    if (audioService != null && playlist != null &&
                        (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)))
                    {
                        audioService.startIndex = 0;
                        audioService.setStartPlaying(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    return true;
                }
                
                // Resetting the current track also seeks the player to 0. Any other track only has
                // its stored cache progress cleared, which needs the cache service.
                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;
                        // if the item is the current track in the service playlist
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setStartPlaying(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUrl(position), 0);
                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            // reset the progress of selected file
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                            changed = true;
                        }
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    return true;
                }

				case 19:
                    if (playlist != null)
					{
						AudioItem selected = playlist.getItem(position);
						if (selected != null)
						{
							if (audioCacheService != null)
								audioCacheService.deleteCachedFile(selected.url);
							else
							{
								Intent deleteIntent = new Intent("com.dev.app.sample.player.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.dev.app.sample.player.extra.FROM_URI", selected.url);
								startService(deleteIntent);
							}
						}                        
					}

					return true;
                
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Creates dialogs used by the application
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog ids: 2 is the track info display and 3 is the progress dialog shown while
        // metadata is fetched.
        switch (id)
        {
            case 2:
                // inflate the dialog view
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Clearing showingTrackInfo on close or cancel keeps onCreate and
                            // onPrepareDialog from reopening the info after a restart.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();

            case 3:
            {
                // create modal progress dialog
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
                        // Cancelling stops the fetch and removes the dialog rather than only
                        // hiding it. The next showDialog(3) then builds it again, and
                        // onPrepareDialog starts a new fetch.
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
							pendingItem = null;
							removeDialog(3);
                        } 
                    }
                });

                return progress;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Prepares dialogs by setting text view values
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // select the appropriate dialog
        switch (id)
        {
            case 2:
                // The fields are filled only while showingTrackInfo is set. Each empty field hides
                // its heading, divider and text together.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastView != null)
                            shoutcastView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // set up scroll position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the dialog content has
                                // been laid out. Scrolling before layout would have no height to
                                // scroll within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // This also runs when a managed dialog is shown again after a restart. pendingItem
                // is then the item restored from GettingTrackInfo, so the fetch starts over.
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    // if the item is a live stream
                    if (item.source.isLiveStream())
                    {
                        // if the stream address wasn't the last bad one
                        if (isNewStreamUrl(item.url))
                        {
                            // Live streams get a network status fetch only when their URL differs
                            // from lastBadUrl. An equal URL goes straight to empty metadata.
                            pendingItem = item;

                            // get the stream status in the background
                            ArtworkTask task = new ArtworkTask(new AudioInfoListener() {
                                @Override
                                public void onFoundAudioInfo(AudioItem readyItem, TrackMetadata metadata)
                                {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onGotAudioInfo(AudioItem readyItem, TrackMetadata metadata)
                                {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onAudioInfoFailed(AudioItem readyItem, TrackMetadata metadata)
                                {
                                    // remember the bad stream address so it isn't queried again
                                    lastBadUrl = item.url;
                                    showTrackInfo(item, metadata);
                                }
                            });
                            currentTask = task;
                            task.execute(new String[] {item.url});
                            return;
                        }

                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }

                    pendingItem = item;

                    // callback to show the retrieved metadata
                    AudioInfoListener callback = new AudioInfoListener() {
                        @Override
                        public void onFoundAudioInfo(AudioItem readyItem, TrackMetadata metadata)
                        {
                            showTrackInfo(item, metadata);
                        }

                        @Override
                        public void onGotAudioInfo(AudioItem readyItem, TrackMetadata metadata)
                        {
                            showTrackInfo(item, metadata);
                        }

                        @Override
                        public void onAudioInfoFailed(AudioItem readyItem, TrackMetadata metadata)
                        {
                            showTrackInfo(item, metadata);
                        }
                    };

                    // if this is a local track
                    if (item.isAsset())
                    {
                        // use AsyncTask to get metadata
                        AssetInfoTask task = new AssetInfoTask(callback);
                        currentTask = task;

                        // try to open the track
                        try
                        {
                            // access the asset
                            String assetPath = item.url;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // Local tracks are assets under the playlist folder. For example,
                            // folder "audio" and url "a.mp3" open "audio/a.mp3", and an empty or
                            // null folder opens "a.mp3".
                            String assetName = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetPath : assetPath;
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetName)});
                            return;
                        }
                        catch (IOException e)
                        {
                            // AssetManager.openFd also throws for compressed assets. The info is
                            // then shown from the item alone with empty metadata.
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // this is a remote track; use AsyncTask to get metadata
                    RemoteInfoTask task = new RemoteInfoTask(callback);
                    currentTask = task;
                    task.execute(new String[] {item.url});
                    return;
                }

                // Without a pending item there is nothing to fetch. The removal is posted so it
                // does not happen while the dialog is still being prepared.
                if (handler != null)
                {
                    handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    private boolean isNewStreamUrl(String url)
    {
        // a url is new if it is not the same as the last bad url
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * May be called from a background task callback. The UI work is posted to handler, which was
     * created with the activity on the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // remove current task and pending item
        currentTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // remove the progress dialog
                    removeDialog(3);

                    fillTrackInfo(item, metadata);
                    // New info always opens scrolled to the top. A saved scroll position applies
                    // only to info restored after a restart.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewStreamUrl(item.url);
                }
            });
        }
    }

    /**
     * Fills the track info fields from the specified item and stream metadata
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        // Live-stream fields are built only for real metadata. The check is an identity comparison
        // against the TrackMetadata.empty() instance, so metadata equal to it but a different
        // instance still counts as real. Artist, album and year are always blank, so those rows
        // stay hidden.
        String shoutcast;

        // if there is metadata and it isn't the empty metadata
        if (metadata != null && metadata != TrackMetadata.empty())
        {
            String eol = System.getProperty("line.separator");

            // With metadata title "Now" and item title "Radio", the title becomes "Radio", two
            // line separators, then "Now".
            trackInfoTitle = metadata.getTitle().length() > 0 ? item.title + eol + eol + metadata.getTitle() : item.title;
            // A non-zero status shows as online and zero as offline. The listener and bitrate
            // numbers are inserted into the string resources as they come.
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(eol)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(eol)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(eol)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(eol)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        }
        else
        {
            // no metadata
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Sets the mode on both the local and the service playlist, redraws the indicator, stores the
     * mode and optionally toasts. Choosing SHUFFLE reshuffles the local list on every call.
     */
    private void setShuffleMode(PlaylistMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.playlistMode = mode;
            if (mode == PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }

        // update the service playlist, if any
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.playlistMode = mode;
            if (mode == PlaylistMode.SHUFFLE)
            {
                // The service copy is reshuffled only when hasSameOrder does not match our
                // playlist, which was shuffled just above. With no local playlist it is always
                // reshuffled.
                boolean shuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (shuffle)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // save the new shuffle mode value
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The stored value is the enum constant name, and getShuffleMode parses it with
                // valueOf. Renaming a PlaylistMode constant makes a previously stored value throw
                // on read.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(PlaylistMode mode)
    {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            int color;

            switch (mode)
            {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                // SHUFFLE keeps whatever image the button already has and only switches to the
                // primary tint. Inactive modes use the dimmed secondary color.
                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }     
    }

    private void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            int color;

            switch (mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The repeat mode goes to the service first, then to the local playlist. It is stored under
     * REPEAT_MODE by constant name, with the same rename rule as PLAYLIST_MODE.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
        // tell media service to change the repeat mode
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        // update our playlist, if it exists
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        // save the new repeat mode value
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Shows a confirmation dialog with specified parameters
     *
     * @param message    text for the content of the confirmation dialog
     * @param onOk       the button listener
     * @param onCancel   the cancellation listener
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onOk, DialogInterface.OnCancelListener onCancel)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onOk).setNegativeButton(android.R.string.cancel, onOk).setOnCancelListener(onCancel).create().show();
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only while playing and while the service holds this screen's
        // playlist. Exactly one of the two buttons is visible after this call.
        boolean stateMatchesPlaylist = playing && isPlayingCurrentPlaylist();
        
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (stateMatchesPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (stateMatchesPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns whether the cached file at the specified path exists
     */
    private boolean cacheFileExists(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Lines up the service playlist with the specified playlist and hands it to the service
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands newPlaylist to the service while keeping the service's current track where
        // possible. When the service has no playlist, newPlaylist is handed over directly with no
        // index alignment.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.sync();
                // Index alignment runs only when the service list does not match the activity's
                // present playlist. When it matches, the new list keeps its own current index and
                // only takes the player state.
                if (!servicePlaylist.matches(playlist))
                {
                    // A service list that is not the same as the new one belongs to another
                    // playlist, so it is left playing and nothing is handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // First trust the service list's current index. If that slot no longer holds
                    // the item the service is playing, look the open item up in the new list by
                    // identity, then by URL. For example, an open item at slot 4 that moved to
                    // slot 2 after a reload ends up at index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem openItem = audioService.getCurrentItem();
                        if (openItem != null)
                        {
                            index = newPlaylist.indexOf(openItem);
                            if (index == -1)
                                index = newPlaylist.indexOf(openItem.url);
                        }
                        else
                            index = -1;
                    }
                    // An index of -1, or one past the end of the new list, leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // copy player state
                newPlaylist.playerState = audioService.getState();
            }

            // update playlist in media service
            audioService.setPlaylist(newPlaylist);
            // Every hand-over to the service in this class resets startIndex to 0 right after
            // setPlaylist.
            audioService.startIndex = 0;
        }
    }
    
    /**
     * Handles resumption of the application using the previous application state
     *
     * @param bundle the incoming data used to resume the application
     */
    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        // restore the application using the superclass method
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    /**
     * Set while the activity is being recreated for a configuration change, and cleared again in
     * onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match those read in onCreate. The info scroll offset is captured only while
     * the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        if (pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Coming back from the stopped state re-syncs with the manager. An EXPANDED status expands
     * again, and a SAVED status loads the file if it is no more than one day old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        if (playlistExpandable)
        {
            AdHelper.refresh();
            
            PlaylistStatus playlistStatus = Audio377133_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * bindRequested keeps onStart from binding twice before onServiceConnected sets serviceBound.
     * onStop clears both flags.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to player service if necessary
        if (!serviceBound && !bindRequested)
        {
            // indicate that we've already bound in case we reenter this method
            // before the ServiceConnection's onServiceConnected method is called
            bindRequested = true;

            Intent bind = new Intent("com.dev.app.sample.player.audio.action.START", null, this, AudioService.class);
            bind.putExtra("com.dev.app.sample.player.extra.PLAYER_TYPE", 0);
            bindService(bind, playerConnection, BIND_AUTO_CREATE);
        }

        // register audio service event receiver
        if (audioServiceReceiver == null)
        {
            // create the intent filter for the ACTIONS we care about
            IntentFilter filter = new IntentFilter("com.dev.app.sample.player.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.sample.player.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.sample.player.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.sample.player.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.sample.player.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // register the receiver
            audioServiceReceiver = new AudioServiceReceiver();
            // LocalBroadcastManager delivers only broadcasts sent inside this process.
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // register set ringtone service event receiver
        if (setRingtoneReceiver == null)
        {
            // create the intent filter for the ACTIONS we care about
            IntentFilter filter = new IntentFilter("com.dev.app.sample.player.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.sample.player.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // register the receiver
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // register playlist loader/expander event receiver
        if (playlistManagerReceiver == null)
        {
            // create the intent filter for the ACTIONS we care about
            IntentFilter filter = new IntentFilter("com.dev.app.demo.player.Audio377133.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.demo.player.Audio377133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.demo.player.Audio377133.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.demo.player.Audio377133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.demo.player.Audio377133.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // register the receiver
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        refreshPlaybackUi();
    }

    /**
     * A save is started only when no save or expansion is already running in the manager.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // if the playlist was expandable and we are not still saving/expanding
        if (playlistExpandable && !Audio377133_PlaylistManager.isSavingOrExpanding(this))
        {
            // write the playlist to the playlist file
            savePlaylist();
        }

        // cancel the cache sync task if it's running
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // unbind from service if bound or a bind is still pending
        if (serviceBound || bindRequested)
        {
            // bindRequested is reset together with serviceBound so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // stop blinking; a paused track blinks again once the next onStart has bound the service
        stopBlinking();

        // unregister audio service event receiver
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // unregister set ringtone event receiver
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // unregister playlist loader/expander event receiver
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // release views that are looked up again when needed
        trackTitleView = null;
        // Clearing seekBar also ends the progressUpdater loop, which does not reschedule while
        // seekBar is null.
        seekBar = null;
        
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        // A metadata fetch still running is cancelled so its callback does not post UI work for a
        // destroyed activity.
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * The first fully visible row is stored, or 0 when no row is fully visible. The value goes to
     * this activity's getPreferences, separate from the mode file in getPrefs.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // save the current scroll position
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1)
                firstVisibleItem = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The shared test for whether the service holds this screen's playlist. It is false while
     * unbound or without a playlist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Gets the audio settings preferences
     *
     * @return the settings object from the preferences data
     */
    private SharedPreferences getPrefs()
    {
        // Shuffle and repeat modes live in this named preferences file.
        return getSharedPreferences("com.dev.app.demo.player.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Gets the current repeat mode from the application's preferences data.
     *
     * @return the current repeat mode
     */
    private RepeatMode getRepeatMode()
    {
        // Reads REPEAT_MODE by constant name with OFF as the default. The playlist and service
        // fallbacks are reached only when getPrefs returns null.
        RepeatMode mode = null;

        // get the settings file with the user preferences on the audio playlist
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        // if the current repeat mode was not available, use the existing one if one or more lists exist
        if (mode == null)
        {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            // use the default if all else fails
            mode = RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Gets the current shuffle mode from the application's preferences data.
     *
     * @return the current shuffle mode
     */
    private PlaylistMode getShuffleMode()
    {
        PlaylistMode mode = null;

        // get the settings file with the user preferences on the audio playlist
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // Reads PLAYLIST_MODE by constant name with SEQUENTIAL as the default. The stored name
            // must still be a PlaylistMode constant.
            mode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }

        // if the current play mode was not available, use the existing one if one or more lists exist
        if (mode == null)
        {
            if (playlist != null)
                return playlist.playlistMode;
            if (audioService != null)
                return audioService.getPlaylistMode();
            // use the default if all else fails
            mode = PlaylistMode.SEQUENTIAL;
        }

        return mode;
    }
   
    /**
     * Checks the current shuffle and repeat modes in the options menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem modeItem = subMenu.findItem(getShuffleMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                RepeatMode mode = getRepeatMode();
                int modeItemId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem modeItem = subMenu.findItem(modeItemId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns the type of this activity for analytics reporting.
     *
     * @return String activity type.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Returns the title of this activity for analytics reporting.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio377133_activity_title);
    }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	/**
     * Returns the class names of the parent activities.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() { return activityChecker.isReachable(this, "material"); }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * A swatch of -1 leaves the tray color unchanged. highlightColor goes through
	 * applyThemeColors, where -1 again means derive it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int highlightColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;

			// color the music controls the same as the toolbar
			LinearLayout tray = (LinearLayout)findViewById(R.id.music_controls);
			if (tray != null)
				tray.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(highlightColor);
	}   
    
    /**
     * "Audio" lowercased plus "_event" gives "audio_event".
     */
    private static String getAudioEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The list position is saved on every pause, so a later reload or expansion scrolls back to
     * it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // save the list index, in case it hasn't been saved yet
        savePlaylistState();

        // clear the retaining config flag
        retainingConfig = false;
	}
    
    /**
     * The text is kept in statusText even when the view is missing. It is saved with the instance
     * state and compared with the no_track string elsewhere.
     */
    private void setTrackTitle(String statusText)
    {
        this.statusText = statusText;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(statusText);
    }

    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private boolean bindRequested;

    /**
     * Starts blinking the paused time
     */
    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Stops blinking the paused time
     */
    private void stopBlinking()
    {
        // After stopping, the time is forced visible so a stop on the hidden phase does not leave
        // it blank.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * The checks run in order: external storage mounted, a playlist, a valid index, not a live
	 * stream, and telephony when a ringtone is requested. Only when all pass does
	 * SetRingtoneService receive the item, its folder and the sound type.
	 */
	private void startSetRingtone(int trackIndex, int soundType)
	{
		String message = null;

		// external storage is needed to save the sound file
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (selectedItem != null)
				{
					// don't try to set ringtone for a live stream
					if (selectedItem.source.isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						// start a service to set the ringtone
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.dev.app.sample.player.SetRingtoneService.AUDIO_ITEM", selectedItem);
						ringtoneIntent.putExtra("com.dev.app.sample.player.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.dev.app.sample.player.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(ringtoneIntent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}            
	}

	/**
	 * When the menu has no refresh item yet, the request is remembered in progressPending and
	 * replayed by onCreateOptionsMenu.
	 */
	private void showRefreshProgress()
	{
		boolean defer = refreshMenuItem == null;
		if (!defer)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		progressPending = defer;
	}
	
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View)null);
		progressPending = false; 
	}

	/**
	 * Looks the seek bar up again on every call because onStop drops it. When the service is not
	 * on this playlist, every control is reset to the empty state.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// set up the seek bar
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					// The seek bar maximum is the track duration, so progress and SEEK_POSITION
					// values are in the same units as getDuration().
					seekBar.setMax(audioService.getDuration());

					// if title not set or is the "no track" title
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					String time;
					if (position != -1)
					{
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);

					int duration = audioService.getDuration();
					time = duration != -1 ? TimeFormatter.format(duration) : "0:00";
					setTotalTimeText(time);

					if (audioService.isPlaying())
					{
						// periodically show progress
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					// reset seek bar
					seekBar.setProgress(0);
				}

				// let user seek anywhere within current track
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							// Dragging over another playlist only moves the label. The service is
							// asked to seek only while it plays this screen's list.
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);

							String time = TimeFormatter.format(progress);
							setCurrentTimeText(time);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// The play and pause buttons follow the service's actual playing state, not the
				// broadcast that caused this refresh.
				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			}
			else
			{
				// update play & pause buttons
				seekBar.setEnabled(false);
				// Not our playlist: disabled bar, zero times, no_track title and no blinking. The
				// list is redrawn so no row keeps a playing look.
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				String title = getString(R.string.no_track);
				setTrackTitle(title);

				stopBlinking();

				// update UI
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Background pass that brings the cache service's per-URL entries in line with the playlist
	 * and the player. activity must be assigned before execute. The result is TRUE when any entry
	 * changed, so the list needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio377133 activity;

		@Override
		protected Object doInBackground(Object[] objects)
		{
			boolean recyclerUpdate = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// update cache state
				boolean force_cache = CachePolicy.keepOnStorage();
				// force_cache keeps downloaded files pinned. start_download lets QUEUED entries
				// begin downloading during this pass.
				boolean start_download = CachePolicy.autoDownload();
				if (activity.audioService != null)
				{
					// When the service plays another list, the current-item tests below are also
					// gated by isLibraryPlaylist, so no entry is marked as playing.
					boolean isLibraryPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isLibraryPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// isCancelled is tested on every item, so a cancel from onStop ends the pass
					// partway.
					for (int index = 0; index < count && !isCancelled(); ++index)
					{
						AudioItem item = activity.playlist.getItem(index);

						if (item != null)
						{
							String url = item.url;
							boolean sameItem = item.isSameAs(currentItem);
							// A pinned entry stays pinned only while force_cache is on and its
							// file exists. A downloaded, unpinned entry becomes pinned under the
							// same condition and otherwise returns to NONE.
							if (activity.audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

								// if this is a pinned item
								if (cacheItem.pinned)
								{
									// if the file does not exist
									if (!(force_cache && activity.cacheFileExists(cacheItem.path)))
									{
										activity.audioCacheService.setItemFlag(url, false);
										recyclerUpdate = true;
									}
								}
								// otherwise, this was stored in the cache directory
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (force_cache && activity.cacheFileExists(cacheItem.path))
									{
										activity.audioCacheService.setItemFlag(url, true);
									}
									else
									{
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}

									recyclerUpdate = true;
								}

								CacheItem.CacheState currentState = cacheItem.state;
								// Queued downloads start only for remote, non-live items. A
								// PLAYING or STREAMING mark on anything other than the service's
								// current item becomes STOPPED.
								if (start_download && currentState == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.source.isLiveStream())
										activity.audioCacheService.downloadFile(item.url);
								}
								else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) && (!isLibraryPlaylist || !sameItem))
								{
									activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
									recyclerUpdate = true;
								}
							}

							// The current item mirrors the service: STREAMING or PLAYING while
							// playing, PAUSED while paused. When neither holds, the item is left
							// as it is.
							if (isLibraryPlaylist && sameItem)
							{
								CacheItem.CacheState itemState;
								if (activity.audioService.isPlaying())
								{
									itemState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								}
								else
								{
									if (!activity.audioService.isPaused())
										continue;
									itemState = CacheItem.CacheState.PAUSED;
								}

								activity.audioCacheService.setState(url, itemState);
								recyclerUpdate = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the pin and download state is reconciled. Playing
					// states are left untouched.
					int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); ++index)
					{
						AudioItem item = activity.playlist.getItem(index);

						if (item != null)
						{
							String url = item.url;
							if (activity.audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

								// if this is a pinned item
								if (cacheItem.pinned)
								{
									if (force_cache && activity.cacheFileExists(cacheItem.path))
										continue;

									activity.audioCacheService.setItemFlag(url, false);
								}
								// otherwise, this was stored in the cache directory
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;

									if (force_cache && activity.cacheFileExists(cacheItem.path))
									{
										activity.audioCacheService.setItemFlag(url, true);
									}
									else
									{
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
								}

								recyclerUpdate = true;
							}
						}
					}
				}
			}

			return new Boolean(recyclerUpdate);
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// A cancelled pass, or one that changed nothing, does not redraw the list.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
