/*
 * Runs a playlist screen: a RecyclerView of tracks, transport controls, a seek bar and track info
 * dialogs, while AudioService, bound in onStart and driven by action intents, does the playback.
 * Audio377122_PlaylistManager loads, expands and saves the list, passes it through a static slot
 * and reports by local broadcast to PlaylistManagerReceiver, and AudioServiceReceiver mirrors the
 * service's state into the controls. The activity's list and the service's list are separate
 * references that playerConnection and syncAudioServicePlaylist reconcile, with
 * isPlayingThisPlaylist gating most control actions. Setting a track as a system sound passes
 * through permission steps that carry the request in two pending fields.
 */
package com.dev.app.meryam.fariss;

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

import java.io.File;
import java.io.IOException;

/**
 * Implements the PlaylistAdapter item click and context menu callbacks and the click listener set
 * on the control buttons, so one instance receives the user actions on this screen.
 */
public class Audio377122 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    private static boolean initialized = true;
    /**
     * Shared by all instances of the activity; isParentReachable delegates to it with the
     * "material" argument.
     */
    private static AndromoActivity.ParentChecker sharedAndromoHelper = new AndromoActivity.ParentChecker();
    /**
     * Holds the toolbar's primary color from onToolbarSwatchReady, which also paints the music
     * controls bar with it; it keeps its old value when the swatch reports -1.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It survives
     * recreation under the "StatusText" key, and several checks compare it with the no_track
     * string to tell a real title from the placeholder.
     */
    private String statusText;
    /**
     * Filled by playerConnection once the bind succeeds and cleared in onDestroy; each access
     * checks for null because the screen runs for a while before the connection arrives.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection. While it is null, the context menu cache actions send intents to
     * AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it so it does not outlive the visible
     * screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and reused by
     * onPrepareDialog and onSaveInstanceState to fill it and read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track info fields written by fillTrackInfo, shown section by section in onPrepareDialog and
     * saved in the instance state so an open dialog comes back with the same text after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup runs behind progress dialog 3. It is saved as a parcelable, so after
     * recreation onCreate treats the lookup as unfinished and onPrepareDialog starts it again.
     */
    AudioItem pendingInfoItem;
    /**
     * The running lookup task; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo drops it once results arrive.
     */
    InfoTask metadataTask;
    /**
     * URL of the last live stream whose lookup failed. onPrepareDialog skips the network query for
     * that URL and shows empty metadata instead; the value is kept across recreation.
     */
    volatile String lastBadUrl;
    /**
     * Whether the playlist resources describe a list the playlist manager must expand; when true,
     * onStop saves the list and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the playlist and the bound service are present;
     * refreshPlaylistAdapter and playerConnection consume and clear it.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, or null when the menu is not built yet or has no refresh
     * entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the menu item existed, so
     * onCreateOptionsMenu can show it once the item is found.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps its refresh entry; it follows playlistExpandable and is saved
     * across recreation.
     */
    private boolean refreshAvailable;
    /**
     * True while the track info dialog is open; the dialog's OK and cancel listeners clear it, and
     * onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. The service may hold a different list, so code compares the two
     * with isSameAs before acting on the service for this screen.
     */
    private Playlist playlist;
    private AudioCacheApi cacheServiceRef;
    /**
     * View references found lazily by their setters; onStop clears titleView and seekBar so later
     * calls look them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays -1 until onCreate fills it with the application's theme id.
     */
    int defaultThemeId = -1;
    /**
     * -1 in pendingRequestCode and pendingTrackIndex means no sound request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Initial colors until applyThemeColors replaces both values from the theme or the toolbar
     * swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * playerBound is true between onServiceConnected and a disconnect or onStop; bindRequested is
     * set when bindService is called, so onStart does not bind a second time while the first bind
     * is pending.
     */
    private boolean playerBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both the context menu entries added in onItemContextMenu and the matching
     * actions in onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true onCreateOptionsMenu pins the share item to the action bar; when false it removes
     * the item.
     */
    private boolean shareInActionBar = true;
    /**
     * Blink phase for the paused time label; each BlinkHandler tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with no looper argument, so it posts to the thread that constructs the activity, the
     * main thread; lookup callbacks use it to open and close dialogs there.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is played
     * once and reset to -1 by playerConnection or refreshPlaylistAdapter, whichever first runs
     * with both list and service present.
     */
    private int autoPlayTrack = -1;

    /**
     * Binds AudioService: on connect it records the service, refreshes the controls, reconciles
     * the two playlists and runs any pending autoplay; on disconnect it only clears playerBound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service comes from the binder's reference holder and may be null, which is why
            // the following steps check audioService again.
            Audio377122.this.audioService = (AudioService) binder.serviceRef.get();
            Audio377122.this.playerBound = true;
            // Refreshing first lets the seek bar and title reflect whatever the service was
            // already doing before this screen attached.
            Audio377122.this.refreshPlaybackUi();
            if (Audio377122.this.audioService != null && Audio377122.this.isPlayingThisPlaylist()
                    && Audio377122.this.audioService.getState() == AudioService.State.Paused) {
                Audio377122.this.startBlinking();
            }

            // Playlist reconciliation: when the service holds a non-empty list equal to ours, the
            // activity adopts the service's instance so both share one current index and state;
            // when the service has no list or an empty one, it gets ours. A different non-empty
            // list in the service is left alone.
            if (Audio377122.this.playlist != null && Audio377122.this.audioService != null) {
                Playlist serviceList = Audio377122.this.audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (Audio377122.this.playlist.isSameAs(serviceList)) {
                        Audio377122.this.playlist = serviceList;
                        // startIndex 0 and setStartPlaying(false) hand over the list without
                        // asking the service to start playing it.
                        Audio377122.this.audioService.startIndex = 0;
                        Audio377122.this.audioService.setStartPlaying(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio377122.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    Audio377122.this.audioService.setPlaylist(Audio377122.this.playlist);
                    Audio377122.this.audioService.startIndex = 0;
                    Audio377122.this.audioService.setStartPlaying(false);
                }

                // A track index from the launching intent wins over the generic autoplay flag;
                // both are cleared after one use so a later rebind does not replay.
                if (Audio377122.this.autoPlayTrack >= 0) {
                    Audio377122.this.playTrack(Audio377122.this.autoPlayTrack);
                    Audio377122.this.autoPlayTrack = -1;
                    Audio377122.this.autoPlayPending = false;
                } else if (Audio377122.this.autoPlayPending) {
                    Audio377122.this.playTrack(0);
                    Audio377122.this.autoPlayPending = false;
                }
            }

            Audio377122.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService is not cleared here, so checks elsewhere see only playerBound turn
            // false.
            Audio377122.this.playerBound = false;
        }
    };

    /**
     * Binding sets audioCacheService for direct calls and selects the cache files on every
     * connect; a disconnect clears cacheBound and cacheServiceRef but leaves audioCacheService
     * set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio377122.this.audioCacheService = (AudioCacheService) binder.serviceRef.get();
            Audio377122.this.cacheBound = true;
            Audio377122.this.audioCacheService.switchFile("audio_cache.dat");
            Audio377122.this.audioCacheService.loadCacheFile("Audio377122_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio377122.this.cacheBound = false;
            Audio377122.this.cacheServiceRef = null;
        }
    };

    // Toggles the current time label on and off while playback is paused.
    private BlinkHandler blinkTimer = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            if (Audio377122.this.currentTimeView != null) {
                if (Audio377122.this.blinkVisible) {
                    Audio377122.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio377122.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio377122.this.blinkVisible = !Audio377122.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the service once per second: it copies the position to the seek bar and time label,
     * and reschedules itself only while isPlaying is true, so the chain ends by itself when
     * playback pauses or stops. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio377122.this.audioService != null) {
                if (Audio377122.this.seekBar != null) {
                    int position = Audio377122.this.audioService.getPosition();
                    if (position != -1) {
                        Audio377122.this.seekBar.setProgress(position);
                        Audio377122.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio377122.this.seekBar.setProgress(position);
                        Audio377122.this.setCurrentTime("0:00");
                    }

                    if (Audio377122.this.audioService.isPlaying()) {
                        Audio377122.this.seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line for an item: the title followed by any of album, artist and year in
     * parentheses, comma separated and in that order. For example title "Song", no album, artist
     * "Ann", year "1999" gives "Song (Ann, 1999)". An item without a title falls back to its URL
     * alone. The result is always formatted into the listening_to string, even when empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String npString = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                npString = title;
                // For a remote item the URL follows the title, separated by a single space when
                // the title is not empty.
                if (item.isRemote()) {
                    npString = title;
                    if (title.length() > 0) {
                        npString = title + " ";
                    }

                    npString = npString + item.url;
                }
            } else {
                String source = item.url;
                if (source != null && source.length() > 0) {
                    npString = item.url;
                }
            }
        }

        return this.getString(R.string.listening_to, npString);
    }

    /**
     * Sets a ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is granted.
     * requestCode is the menu group (1, 2 or 3) and trackIndex is the track position. Both stay in the
     * pending fields until the permission flow ends, and are then reset to -1.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        // The pending fields are set before any dialog or permission request because the answer
        // arrives later in a listener, onRequestPermissionsResult or onActivityResult, and those
        // read them back.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Any result other than PERMISSION_GRANTED means the permission is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the explanation dialog comes first and the
            // permission is requested only from its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any other button drops the pending request, just as cancelling
                            // the dialog does.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio377122.this.pendingRequestCode = -1;
                                Audio377122.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending request code doubles as the permission request code,
                                // so onRequestPermissionsResult can map 1, 2 or 3 straight back to
                                // a sound type.
                                ActivityCompat.requestPermissions(Audio377122.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio377122.this.pendingRequestCode);
                                return;
                            default:
                                Audio377122.this.pendingRequestCode = -1;
                                Audio377122.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio377122.this.pendingRequestCode = -1;
                        Audio377122.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // With no rationale needed the permission is requested at once;
            // onRequestPermissionsResult finishes the job and clears the pending fields.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Menu groups map to sound types: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to
        // TYPE_ALARM. These are the only values getSoundTypeLabel accepts.
        switch (requestCode) {
            case 1:
                this.setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // The permission was already granted and the sound request has run, so the pending state
        // is cleared here.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks Audio377122_PlaylistManager to load the saved playlist file, with maxAgeMillis as its
     * max-age extra. Callers pass 86400000 ms, one day, or 0 when a track info dialog is being
     * restored. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dev.app.sample.tunes.Audio377122.PlaylistManager.action.LOAD", null, this, Audio377122_PlaylistManager.class);
        intent.putExtra("com.dev.app.sample.tunes.PlaylistManager.extra.FILENAME", "Audio377122_playlist.json");
        intent.putExtra("com.dev.app.sample.tunes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Turns a lookup result into the track info fields. Real metadata adds the stream's song title
     * under the item title and a five-line status block of online state, listeners, peak, maximum
     * and bitrate; null or empty metadata leaves just the item title. Artist, album and year are
     * always reset to empty so onPrepareDialog hides those sections, and the description comes
     * from the item.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutCastInfo;
        // The comparison with TrackMetadata.empty() is by reference, so metadata equal to but not
        // the same object as that instance takes the full branch.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            // A non-empty song title from the stream is appended to the title after a blank line.
            if (metadata.getTitle().length() > 0) {
                this.trackInfoTitle = item.title + newLine + newLine + metadata.getTitle();
            } else {
                this.trackInfoTitle = item.title;
            }

            StringBuilder sb = new StringBuilder();
            // A non-zero status reads as online, zero as offline.
            sb.append(this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(newLine);
            sb.append(this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
            sb.append(newLine);
            sb.append(this.getString(R.string.metadata_peak_listeners, metadata.peakListeners));
            sb.append(newLine);
            sb.append(this.getString(R.string.metadata_max_listeners, metadata.maxListeners));
            sb.append(newLine);
            sb.append(this.getString(R.string.metadata_bitrate, metadata.bitrate));
            shoutCastInfo = sb.toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutCastInfo = "";
        }

        this.trackInfoShoutcast = shoutCastInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the task fields at once and posts the dialog work to uiHandler so it runs on the main
     * thread. The posted step closes progress dialog 3, fills the fields, resets the saved scroll
     * to the top and opens info dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.metadataTask = null;
        this.pendingInfoItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio377122.this.removeDialog(3);
                    Audio377122.this.fillTrackInfo(item, metadata);
                    Audio377122.this.trackInfoScrollY = 0;
                    Audio377122.this.showingTrackInfo = true;
                    Audio377122.this.showDialog(2);
                    Audio377122.this.isDifferentFromLastBad(item.url);
                }
            });
        }
    }

    /**
     * Repaints the shuffle button: SEQUENTIAL restores the shuffle icon in inactiveColor, SHUFFLE
     * keeps the current icon and uses activeColor.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton indicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both our list and the service's list, repaints the button,
     * persists the mode under PLAYLIST_MODE and toasts a non-empty message. Switching to SHUFFLE
     * reshuffles our list at once.
     */
    private void setPlaylistMode(Playlist.PlaylistMode newMode, String msgText) {
        if (this.playlist != null) {
            this.playlist.playlistMode = newMode;
            if (newMode == Playlist.PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.playlistMode = newMode;
            // The service's list is reshuffled only when it does not already have our list's
            // order, so a service list sharing our order is not shuffled a second time and stays
            // aligned with ours.
            if (newMode == Playlist.PlaylistMode.SHUFFLE && (this.playlist == null || !serviceList.hasSameOrder(this.playlist))) {
                serviceList.shuffle();
            }
        }

        this.updateShuffleIndicator(newMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right after.
                editor.commit();
            }
        }

        if (msgText != null && msgText.length() > 0) {
            this.showToast(msgText);
        }
    }

    /**
     * Repaints the repeat button: OFF uses the plain repeat icon in inactiveColor, ONE_TRACK the
     * repeat-one icon and ALL_TRACKS the plain icon, both ending in activeColor through the filter
     * set after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on our list, repaints the button, persists the name
     * under REPEAT_MODE for getRepeatMode and toasts a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msgText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msgText != null && msgText.length() > 0) {
            this.showToast(msgText);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers back presses and outside touches.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows the pause button only when playing and the service holds this activity's list;
     * otherwise the play button shows. The other one is View.GONE, so exactly one of the
     * two buttons takes up space.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing && this.isPlayingThisPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the path is non-empty and the file that
     * getItemPath maps it to exists on disk.
     */
    private boolean cachedFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Returns false for a null URL. Otherwise it returns true whenever the URL differs from
     * lastBadUrl, including when lastBadUrl is null.
     */
    private boolean isDifferentFromLastBad(String showingUrl) {
        return showingUrl != null && !showingUrl.equals(this.lastBadUrl);
    }

    /**
     * Used when the app may not change system settings: after confirmation it opens the system
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * the sound request from the pending fields. Declining or cancelling clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = itemId;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio377122.this.pendingRequestCode = -1;
                        Audio377122.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        Audio377122.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio377122.this.pendingRequestCode = -1;
                        Audio377122.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio377122.this.pendingRequestCode = -1;
                Audio377122.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands a freshly loaded or expanded playlist to the audio service, keeping its current track.
    private void syncAudioServicePlaylist(Playlist list) {
        // Nothing happens without a bound service or a list.
        if (this.audioService != null && list != null) {
            Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.sync();
                // When the service's list already matches ours, no index work is needed. Otherwise
                // a service list that is not the same playlist as the new one makes the method
                // return, leaving the service's list untouched.
                if (!serviceList.matches(this.playlist)) {
                    if (!serviceList.isSameAs(list)) {
                        return;
                    }
                    // The service list's current index is kept when it still points at the
                    // service's current item; otherwise the current item is searched in the new
                    // list, first as an item and then by URL, with -1 for not found. Example: the
                    // service index is -1 and the playing item sits at index 6 of the new list, so
                    // the search yields 6.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(serviceList.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = list.indexOf(currentItem);
                            if (index == -1) {
                                index = list.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied, so a track missing from the new list leaves
                    // the new list's own current index in place.
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                // The service's play state is copied onto the new list before the service receives
                // it.
                list.playerState = this.audioService.getState();
            }
            // Reached whenever the service is bound and the list is non-null, except for the early
            // return above.
            this.audioService.setPlaylist(list);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is created lazily and reused, and each call replaces its text and shows it again.
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * Colors the controls. A color of -1 means derive the accent from the toolbar theme's primary
     * color; if that theme attribute is missing, activeColor keeps its previous value.
     * inactiveColor is a tint of activeColor from the same theme, or equal to it without one.
     * Play, pause, previous, next and the text labels use activeColor; the shuffle and repeat
     * buttons start in inactiveColor until their indicators are updated.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimary(ThemeUtils.getTheme(this, theme));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }

        this.inactiveColor = this.activeColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.inactiveColor = ThemeUtils.getTint(ThemeUtils.getTheme(this, theme), this.activeColor);
        }

        ImageView playButton = (ImageView) this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        ImageView prevButton = (ImageView) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * Starts SetRingtoneService for one track after checks that each end in a toast on failure:
     * external storage must be mounted, a playlist and a valid track must exist, the track must
     * not be a live stream, and a ringtone needs a telephony device. The service gets the item,
     * the playlist folder and the RingtoneManager type.
     */
    private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dev.app.sample.player.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dev.app.sample.player.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.dev.app.sample.player.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the label up on first use; a missing view makes the call do nothing.
     */
    private void setTotalTime(String totalTimeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Marks the track as current in our list, then, if the adapter has that item and the service
     * exists, gives the service our list and sends its play action with the track index. Without a
     * service or an item only the current index changes.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem itemToPlay = adapter != null ? adapter.getItem(index) : null;
        if (itemToPlay != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setStartPlaying(false);
            Intent audioIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            audioIntent.putExtra("com.dev.app.sample.player.extra.TRACK_INDEX", index);
            this.startService(audioIntent);
            // Dropping the cached title view makes refreshPlaybackUi treat the title as unset and
            // take the new now-playing text.
            this.titleView = null;
            // If the service is not bound yet, binding it triggers playerConnection, which
            // refreshes the UI; otherwise the UI is refreshed now.
            if (!this.playerBound) {
                this.bindRequested = true;
                this.bindService(audioIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTime(String currentTimeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Builds "audio_event" from the lowercased type name.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the RingtoneManager types TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to their
     * labels. Any other value throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int soundType) {
        int labelResId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return this.getString(labelResId);
    }

    /**
     * statusText is set even when the view is missing, so onSaveInstanceState keeps the text and
     * refreshPlaybackUi can tell a real title from the no_track placeholder.
     */
    private void setTrackTitle(String titleText) {
        this.statusText = titleText;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(titleText);
        }
    }

    /**
     * Requests a rebuild of the playlist from the resource arrays. A fresh expander seeded with
     * the playlist key, AUTOMATIC expansion, the persisted modes and this class name goes into the
     * manager's static slot, the EXPAND intent names the four resource arrays and asks the manager
     * to save after expanding, and the refresh spinner starts. A PLAYLIST_EXPANDED or ERROR
     * broadcast ends the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dev.app.sample.tunes.Audio377122.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio377122_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio377122/playlist_844024_532887_377122";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.playlistMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.className = this.getClass().getName();
        Audio377122_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.dev.app.sample.tunes.PlaylistManager.extra.FILES_RES_ID", R.array.Audio377122_track_files);
        intent.putExtra("com.dev.app.sample.tunes.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio377122_track_titles);
        intent.putExtra("com.dev.app.sample.tunes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio377122_track_descriptions);
        intent.putExtra("com.dev.app.sample.tunes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio377122_track_types);
        intent.putExtra("com.dev.app.sample.tunes.PlaylistManager.extra.FILENAME", "Audio377122_playlist.json");
        intent.putExtra("com.dev.app.sample.tunes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshItem();
    }

    /**
     * Creates the adapter on first use, passing this activity as context and as both listeners, or
     * hands the current list to the existing adapter. It then restores the first visible row that
     * savePlaybackState stored under listIndex, and finally consumes any autoplay request.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio377122));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleListItem = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstVisibleListItem);
            }
        }

        // An autoplay request starts a track only if the service is stopped, or is paused
        // on a different list. Either way, the request is consumed once the playlist and the
        // service are both present.
        if (this.playlist != null && this.audioService != null) {
            boolean sameListAsService;
            if (this.autoPlayTrack >= 0) {
                sameListAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Example: autoPlayTrack 2 with the service paused on this same list does not
                // play, so the paused track is kept, but the request is still cleared.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameListAsService) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                sameListAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameListAsService) {
                    this.playTrack(0);
                }
            }

            this.autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; the activity-private file from
     * getPreferences holds the list scroll position and playback state instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.dev.app.sample.tunes.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, OFF by default. Enum.valueOf never returns null and throws on an unknown
     * name, so the fallbacks to the list, then the service, then OFF run only when getPrefs yields
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode outMode = null;
        if (prefs != null) {
            outMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (outMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            outMode = Playlist.RepeatMode.OFF;
        }

        return outMode;
    }

    /**
     * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.PlaylistMode outMode = null;
        if (prefs != null) {
            outMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        if (outMode == null) {
            if (this.playlist != null) {
                return this.playlist.playlistMode;
            }
            if (this.audioService != null) {
                return this.audioService.getPlaylistMode();
            }
            outMode = Playlist.PlaylistMode.SEQUENTIAL;
        }

        return outMode;
    }

    /**
     * Stores the first completely visible row, 0 when none is fully visible, plus the list's
     * player state and current index in the activity-private preferences; refreshPlaylistAdapter
     * reads listIndex back. onPause and the refresh menu item call it.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisibleListItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleListItem == -1) {
                firstVisibleListItem = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleListItem);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Compares lists only: it is true while the service holds a list isSameAs ours, whether that
     * list is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no write-settings gate, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only phone type PHONE_TYPE_NONE
     * reports a device without it.
     */
    private boolean hasTelephony() {
        // "phone" is the value of Context.TELEPHONY_SERVICE.
        TelephonyManager tm = (TelephonyManager) this.getSystemService("phone");
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps the refresh item for the refresh_progress layout; if the menu is not built yet the
     * request is remembered in refreshPending and replayed by onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.refreshPending = false;
        } else {
            this.refreshPending = true;
        }
    }

    /**
     * Puts the seek bar at 0 and the time label at 0:00.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Removes the spinner view so the item shows its icon again, and drops any remembered request.
     */
    private void hideRefreshItem() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }

        this.refreshPending = false;
    }

    /**
     * Rebuilds the playback controls from the service. If the service holds our list, the seek bar
     * is enabled, sized to the track duration and set to the current position with matching
     * labels, a seek listener is attached and the play or pause button follows isPlaying.
     * Otherwise each control goes to its idle state with the no_track title and the list is
     * redrawn. The seek bar is looked up afresh because onStop clears it.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service's now-playing text replaces the title only when none is shown yet or
                // it is the no_track placeholder, so text from NOW_PLAYING_TEXT_CHANGED broadcasts
                // is kept.
                if (this.titleView == null || this.statusText == null
                        || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int newPos = this.audioService.getPosition();
                String timeText;
                // -1 means the service reports no position; it shows as 0:00, as does an unknown
                // duration.
                if (newPos != -1) {
                    this.seekBar.setProgress(newPos);
                    timeText = TimeFormatter.format(newPos);
                } else {
                    this.seekBar.setProgress(0);
                    timeText = "0:00";
                }

                this.setCurrentTime(timeText);
                newPos = this.audioService.getDuration();
                this.setTotalTime(newPos != -1 ? TimeFormatter.format(newPos) : "0:00");
                // Starts the once-a-second progressUpdater chain only while playing.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act; a drag seeks the service only if it holds our list, but
                    // the time label follows the thumb either way.
                    if (fromUser && Audio377122.this.audioService != null) {
                        if (Audio377122.this.isPlayingThisPlaylist()) {
                            Audio377122.this.audioService.seekTo(progress);
                        }

                        Audio377122.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            return;
        }
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        this.updatePlayPauseButtons(false);
        this.setCurrentTime("0:00");
        this.setTotalTime("0:00");
        this.setTrackTitle(this.getString(R.string.no_track));
        this.stopBlinking();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Publishes our list through the manager's static slot, then sends SAVE with the playlist file
     * name; the result returns as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dev.app.sample.tunes.Audio377122.PlaylistManager.action.SAVE", null, this, Audio377122_PlaylistManager.class);
        intent.putExtra("com.dev.app.sample.tunes.PlaylistManager.extra.FILENAME", "Audio377122_playlist.json");
        Audio377122_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * The label is made visible after stopping so a blink does not leave it hidden; without a
     * cached label nothing happens.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Repaints both mode buttons from the persisted modes, which getShuffleMode and getRepeatMode
     * prefer over the list's fields.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio377122_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sharedAndromoHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            switch (view.getId()) {
                case R.id.play:
                    if (this.audioService != null) {
                        // Play first hands our list to the service, whatever list it held before.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startIndex = 0;
                        intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        // Plays our list's current index, or 0 when there is no list.
                        intent.putExtra("com.dev.app.sample.player.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.dev.app.sample.player.extra.PLAYER_TYPE", 0);
                        this.startService(intent);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (this.audioService != null) {
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (this.audioService != null) {
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (this.isPlayingThisPlaylist()) {
                        intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (this.isPlayingThisPlaylist()) {
                        intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (this.getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    switch (this.getRepeatMode()) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean refreshList = false;
                groups:
                switch (groupId) {
                    case 1:
                        if (this.ringtoneAllowed) {
                            // With write-settings access the storage permission step runs now;
                            // without it the system settings screen is requested first and
                            // onActivityResult continues from there.
                            if (this.canWriteSettings()) {
                                this.setSoundWithPermission(1, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationAllowed) {
                            if (this.canWriteSettings()) {
                                this.setSoundWithPermission(2, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmAllowed) {
                            if (this.canWriteSettings()) {
                                this.setSoundWithPermission(3, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareAllowed) {
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    String npString = this.buildNowPlayingText(selected);
                                    // The row's text is shared as plain text, with the app name
                                    // formatted into listening_to when the built text is empty.
                                    String shareText = npString.length() == 0
                                            ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultThemeId))
                                            : npString;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                this.startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            // Case 11 downloads the track and then plays it: a play intent for
                            // AudioService carrying the track index, playlist id, the manager's
                            // action prefix, the title and a pending intent that re-sends the
                            // playlist load is wrapped in a PendingIntent and given to the cache
                            // service. Two fresh RequestCodes values keep the two pending intents
                            // apart, since equal request codes with matching intents would reuse
                            // one PendingIntent.
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isCacheable() && !selected.source.isLiveStream()) {
                                        int nextCode = RequestCodes.next();
                                        Playlist playlist = this.playlist;
                                        String title = selected.title;
                                        Intent playIntent = new Intent("com.dev.app.sample.player.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.dev.app.sample.player.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.dev.app.sample.player.extra.PLAYER_TYPE", 0);
                                        if (playlist != null) {
                                            playIntent.putExtra("com.dev.app.sample.player.extra.PLAYLIST_ID", playlist.id);
                                        }
                                        playIntent.putExtra("com.dev.app.sample.player.extra.PLAYLIST_MANAGER_PREFIX", Audio377122_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.dev.app.sample.player.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio377122_PlaylistManager.createLoadIntent(this, "Audio377122_playlist.json");
                                        playIntent.putExtra("com.dev.app.sample.player.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, nextCode, playIntent, 0);
                                        if (autoplayIntent != null) {
                                            // A bound cache service is called directly; otherwise
                                            // a DOWNLOAD intent with the autoplay flag and pending
                                            // intent starts it. Both paths end at the analytics
                                            // calls and return true.
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.download(selected.url, false, true, autoplayIntent);
                                                break;
                                            }
                                            Intent audioIntent = new Intent("com.dev.app.sample.player.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            audioIntent.putExtra("com.dev.app.sample.player.extra.FROM_URI", selected.url);
                                            audioIntent.putExtra("com.dev.app.sample.player.extra.AUTOPLAY", true);
                                            audioIntent.putExtra("com.dev.app.sample.player.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            this.startService(audioIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            case 12:
                                // Case 12 downloads a cacheable, non-live track without autoplay,
                                // directly or through a DOWNLOAD intent.
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isCacheable() && !selected.source.isLiveStream()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.downloadFile(selected.url);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.dev.app.sample.player.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.dev.app.sample.player.extra.FROM_URI", selected.url);
                                        downloadIntent.putExtra("com.dev.app.sample.player.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            case 13:
                                // Case 13 cancels a download only through a bound cache service;
                                // without one the selection is still reported as handled.
                                if (this.playlist != null && this.audioCacheService != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        this.audioCacheService.cancelDownload(selected.url);
                                        return true;
                                    }
                                }
                                break groups;
                            case 14:
                            // Cases 14 and 15 play the row through playTrack.
                            case 15:
                                this.playTrack(itemId);
                                break;
                            case 16:
                                // Pause and stop apply only when the row is the current track of
                                // the list the service holds, so other rows report handled with no
                                // effect.
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setStartPlaying(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setStartPlaying(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 18:
                                // Case 18 restarts a track: the current track of the service's
                                // list is also seeked to 0, and the cached progress for the row's
                                // URL is reset whenever the cache service is bound. The list
                                // redraws only when something changed.
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.startIndex = 0;
                                        this.audioService.setStartPlaying(false);
                                        this.audioService.seekTo(0);
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setProgress(this.playlist.getUrl(itemId), 0);
                                        }
                                        refreshList = true;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setProgress(this.playlist.getUrl(itemId), 0);
                                        refreshList = true;
                                    }
                                    if (refreshList) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        if (this.audioCacheService != null) {
                                            // Case 19 deletes the cached file directly or by
                                            // sending a DELETE intent to AudioCacheService.
                                            this.audioCacheService.deleteCachedFile(selected.url);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.dev.app.sample.player.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.dev.app.sample.player.extra.FROM_URI", selected.url);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                }
            } else if (this.playlist != null) {
                // Group 6 records the row as pendingInfoItem and shows progress dialog 3;
                // onPrepareDialog then starts the lookup that fits the item's source.
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.source.isLiveStream();
                    this.pendingInfoItem = selected;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio377122_activity_title);
        ViewStub musicControls = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            musicControls.setInflatedId(View.NO_ID);
            // inflate returns the inflated view; a null result hides the stub.
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The theme id is resolved once and later passed to AppInfo.getAppName for share text.
        if (this.defaultThemeId == -1) {
            this.defaultThemeId = AppInfo.getDefaultTheme(this);
        }

        boolean waitForTrackInfo;
        if (savedInstanceState != null) {
            // waitForTrackInfo becomes true when the info dialog was open or a lookup was pending,
            // which makes the playlist load ask for a max age of 0 instead of a day.
            waitForTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = waitForTrackInfo;
            // The keys read here match those written in onSaveInstanceState.
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingInfoItem != null) {
                waitForTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once, before the service connects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            waitForTrackInfo = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the launch intent has no AutoPlayTrack extra.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // If the manager is idle, an expandable list is loaded from its saved file, while a plain
        // list is built from the resource arrays on the spot and shown without any broadcast. If
        // the manager is already loading or expanding, its broadcast delivers the list later.
        if (!Audio377122_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio377122_track_types, R.array.Audio377122_track_files);
            if (this.playlistExpandable) {
                this.refreshAvailable = true;
                // Example: a fresh start passes 86400000 ms, one day; a restore with the info
                // dialog open passes 0.
                this.loadPlaylist(!this.showingTrackInfo && !waitForTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio377122/playlist_844024_532887_377122";
                expander = expander.withResources(this, R.array.Audio377122_track_files, R.array.Audio377122_track_titles, R.array.Audio377122_track_descriptions, R.array.Audio377122_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.playlistMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.className = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation they already came
            // from the bundle.
            if (savedInstanceState == null) {
                this.refreshAvailable = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio377122_track_types, R.array.Audio377122_track_files);
            }

            // An expansion already in progress shows the spinner now, or once the menu exists.
            if (Audio377122_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }

        // With AudioManager.STREAM_MUSIC the volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // "window" is the value of Context.WINDOW_SERVICE; the rotation is recorded in
        // displayRotation.
        Display disp = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (disp != null) {
            this.displayRotation = disp.getRotation();
        }

        // -1 asks applyThemeColors to take the accent from the toolbar theme; onToolbarSwatchReady
        // repaints later with the swatch colors.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio377122.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio377122.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
                gettingTrackInfoDialog.setMessage(this.getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);
                gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running lookup and removes
                        // the dialog, so the next showDialog(3) builds a fresh one and starts a
                        // new lookup.
                        if (Audio377122.this.metadataTask != null) {
                            Audio377122.this.metadataTask.cancel(true);
                            Audio377122.this.metadataTask = null;
                            Audio377122.this.pendingInfoItem = null;
                            Audio377122.this.removeDialog(3);
                        }
                    }
                });
                return gettingTrackInfoDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // SHOW_AS_ACTION_ALWAYS keeps share in the action bar.
        if (this.shareInActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshAvailable) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                this.showRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String selectionLabel = "";
                // Example: now-playing text "Song" and a remote current item give the listening_to
                // text for "Song", a space, then the item URL.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        selectionLabel = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (selectionLabel.length() > 0) {
                            selectionLabel = selectionLabel + " ";
                        }

                        selectionLabel = selectionLabel + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    selectionLabel = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                String shareText = selectionLabel.length() == 0
                        ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultThemeId))
                        : selectionLabel;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            default:
                handled = false;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing is filled unless the dialog is meant to show and its view exists.
                if (!this.showingTrackInfo || this.trackInfoView == null) {
                    return;
                }

                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title falls back to the track_has_no_title string.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View labelView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView infoText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (infoText != null) {
                        infoText.setText(this.trackInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                labelView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                infoText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (infoText != null) {
                        infoText.setText(this.trackInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                labelView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                infoText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (infoText != null) {
                        infoText.setText(this.trackInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                labelView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                infoText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (infoText != null) {
                        infoText.setText(this.trackInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                labelView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                infoText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (infoText != null) {
                        infoText.setText(this.trackInfoDescription);
                        infoText.setVisibility(View.VISIBLE);
                        // Posting delays the scroll until after the new text is laid out; the
                        // offset is 0 for a fresh dialog and the saved one after recreation.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio377122.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Copied to a final local so the callbacks can use it and keep it even after
                // pendingInfoItem is cleared.
                final AudioItem infoItem = this.pendingInfoItem;
                if (infoItem != null) {
                    // Every lookup ends in the info dialog, with what it found or with empty metadata.
                    AudioInfoListener infoReceiver = new AudioInfoListener() {
                        @Override
                        public void onGotAudioInfo(AudioItem audioItem, TrackMetadata metadata) {
                            onFoundAudioInfo(audioItem, metadata);
                        }

                        @Override
                        public void onAudioInfoFailed(AudioItem audioItem, TrackMetadata metadata) {
                            // A live stream whose status could not be read is not queried again.
                            if (infoItem.source.isLiveStream()) {
                                Audio377122.this.lastBadUrl = infoItem.url;
                            }
                            onFoundAudioInfo(audioItem, metadata);
                        }

                        @Override
                        public void onFoundAudioInfo(AudioItem audioItem, TrackMetadata metadata) {
                            Audio377122.this.metadataTask = null;
                            Audio377122.this.pendingInfoItem = null;
                            Audio377122.this.showTrackInfo(infoItem, metadata);
                        }
                    };
                    // A live stream is queried through ArtworkTask only when its URL differs from
                    // lastBadUrl. Otherwise the info opens at once with empty metadata.
                    if (infoItem.source.isLiveStream()) {
                        if (this.isDifferentFromLastBad(infoItem.url)) {
                            this.pendingInfoItem = infoItem;
                            ArtworkTask artworkTask = new ArtworkTask(infoReceiver);
                            this.metadataTask = artworkTask;
                            artworkTask.execute(new String[]{infoItem.url});
                            return;
                        }
                        this.showTrackInfo(infoItem, TrackMetadata.empty());
                        return;
                    }
                    // Non-live items keep pendingInfoItem set, so a recreation during the lookup
                    // starts it again.
                    this.pendingInfoItem = infoItem;
                    // Asset items read tags from the packaged file, opened at the playlist folder
                    // joined with the file name. Example: folder "music" and URL "a.mp3" open
                    // "music/a.mp3"; a null or empty folder opens "a.mp3".
                    if (infoItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoReceiver);
                        this.metadataTask = assetTask;
                        try {
                            String filename = infoItem.url;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.pendingInfoItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio377122.this.showTrackInfo(infoItem, TrackMetadata.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Every other item is looked up remotely by its URL.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(infoReceiver);
                    this.metadataTask = remoteTask;
                    remoteTask.execute(new String[]{infoItem.url});
                    return;
                }
                // With no pending item there is nothing to wait for, so the progress dialog is
                // removed on a later pass of the main loop.
                if (this.uiHandler != null) {
                    this.uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio377122.this.removeDialog(3);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu submenu;
        if (submenuItem != null) {
            submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                int menuItemId;
                if (this.getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }

                MenuItem item = submenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                int menuItemId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = submenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio377122_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        outState.putBoolean("NeedRefreshAction", this.refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested prevents a second bind while the first connection is still pending.
        if (!this.playerBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.dev.app.sample.player.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dev.app.sample.player.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.sample.player.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.sample.player.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.sample.player.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.sample.player.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.sample.player.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.sample.player.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.sample.player.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.sample.tunes.Audio377122.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.sample.tunes.Audio377122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.sample.tunes.Audio377122.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.sample.tunes.Audio377122.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.sample.tunes.Audio377122.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio377122_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding on bindRequested as well covers a bind that has not connected yet; both flags
        // reset so the next onStart binds again.
        if (this.playerBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.playerBound = false;
            this.bindRequested = false;
        }

        // The pause blink stops; it starts again once the next onStart has bound the service.
        this.stopBlinking();

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Views are dropped so the setters look them up again after the next start.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.sample.player.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dev.app.sample.player.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's broadcasts: a loaded or expanded list replaces ours, a
     * NOT_LOADED result starts an expansion from resources, and an expansion error hides the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.sample.tunes.Audio377122.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameAsService is decided before our list is replaced, so it compares the
                // service's list with the old one; a service with no list counts as the same.
                boolean sameAsService = false;
                if (Audio377122.this.audioService != null) {
                    Playlist servicePlaylist = Audio377122.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(Audio377122.this.playlist)) {
                        sameAsService = true;
                    }
                }

                // The persisted modes are stamped onto the loaded list so a load keeps the user's
                // shuffle and repeat choices.
                Playlist.RepeatMode currentRepeatMode = Audio377122.this.getRepeatMode();
                Playlist.PlaylistMode currentShuffleMode = Audio377122.this.getShuffleMode();
                Playlist playlist = Audio377122_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Audio377122.this.playlist = playlist;
                    Audio377122.this.playlist.repeatMode = currentRepeatMode;
                    Audio377122.this.playlist.playlistMode = currentShuffleMode;
                    Audio377122.this.syncAudioServicePlaylist(Audio377122.this.playlist);
                    Audio377122.this.refreshPlaylistAdapter();
                    Audio377122.this.updateModeIndicators();
                    // A loaded list is saved back right away; the expanded branch skips this
                    // because expandPlaylist already asks the manager to save after expanding.
                    Audio377122.this.savePlaylist();
                    // The service gets our list here only if it had none or the same one, so a
                    // list from another screen is not replaced.
                    if (sameAsService) {
                        Audio377122.this.audioService.setPlaylist(Audio377122.this.playlist);
                        Audio377122.this.audioService.startIndex = 0;
                    }

                    // The controls are rebuilt, and the time label resumes blinking when the
                    // service is paused on this list.
                    Audio377122.this.refreshPlaybackUi();
                    if (Audio377122.this.audioService != null
                            && Audio377122.this.isPlayingThisPlaylist()
                            && Audio377122.this.audioService.getState() == AudioService.State.Paused) {
                        Audio377122.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.dev.app.sample.tunes.Audio377122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio377122.this.expandPlaylist();
                return;
            }
            // Same replacement as PLAYLIST_LOADED without saving or rebuilding the controls; the
            // spinner is hidden whether or not a list came back.
            if ("com.dev.app.sample.tunes.Audio377122.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameAsService = false;
                if (Audio377122.this.audioService != null) {
                    Playlist servicePlaylist = Audio377122.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(Audio377122.this.playlist)) {
                        sameAsService = true;
                    }
                }

                Playlist.RepeatMode currentRepeatMode = Audio377122.this.getRepeatMode();
                Playlist.PlaylistMode currentShuffleMode = Audio377122.this.getShuffleMode();
                Playlist playlist = Audio377122_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Audio377122.this.playlist = playlist;
                    Audio377122.this.playlist.repeatMode = currentRepeatMode;
                    Audio377122.this.playlist.playlistMode = currentShuffleMode;
                    Audio377122.this.syncAudioServicePlaylist(Audio377122.this.playlist);
                    Audio377122.this.refreshPlaylistAdapter();
                    Audio377122.this.updateModeIndicators();
                    if (sameAsService) {
                        Audio377122.this.audioService.setPlaylist(Audio377122.this.playlist);
                        Audio377122.this.audioService.startIndex = 0;
                    }
                }

                Audio377122.this.hideRefreshItem();
                return;
            }
            // Only ERROR is handled here; PLAYLIST_SAVED needs nothing. The status extra is parsed
            // with valueOf, which throws on an unknown name, and only ERROR_EXPANDING changes the
            // screen by stopping the spinner.
            if (!"com.dev.app.sample.tunes.Audio377122.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dev.app.sample.tunes.Audio377122.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.dev.app.sample.tunes.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio377122.this.hideRefreshItem();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls, but only while the service holds our
     * list; broadcasts about another list's playback are dropped at the start.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio377122.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dev.app.sample.player.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dev.app.sample.player.extra.STATE");
                intent.getIntExtra("com.dev.app.sample.player.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or unknown. Preparing shows the new
                // title and the pause button; Stopped resets progress, shows play and blanks any
                // title other than the no_track placeholder; Playing rebuilds the controls; Paused
                // shows play and starts the blinking label. The list is redrawn after each state
                // change.
                switch (AudioService.State.valueOf(stateName)) {
                    case Preparing:
                        if (Audio377122.this.audioService != null) {
                            Audio377122.this.setTrackTitle(Audio377122.this.audioService.getNowPlayingText());
                        }
                        Audio377122.this.updatePlayPauseButtons(true);
                        Audio377122.this.stopBlinking();
                        if (Audio377122.this.seekBar != null) {
                            Audio377122.this.seekBar.setProgress(0);
                        }
                        Audio377122.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio377122.this.resetProgress();
                        Audio377122.this.updatePlayPauseButtons(false);
                        Audio377122.this.stopBlinking();
                        if (Audio377122.this.statusText != null
                                && !Audio377122.this.statusText.equals(Audio377122.this.getString(R.string.no_track))) {
                            Audio377122.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio377122.this.refreshPlaybackUi();
                        Audio377122.this.updatePlayPauseButtons(true);
                        Audio377122.this.stopBlinking();
                        break;
                    case Paused:
                        Audio377122.this.updatePlayPauseButtons(false);
                        Audio377122.this.startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Audio377122.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates move the seek bar and label; 0 is used when the extra is missing.
            if ("com.dev.app.sample.player.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio377122.this.seekBar != null) {
                    int pos = intent.getIntExtra("com.dev.app.sample.player.extra.SEEK_POSITION", 0);
                    Audio377122.this.seekBar.setProgress(pos);
                    Audio377122.this.setCurrentTime(TimeFormatter.format(pos));
                }
                return;
            }
            // Missing or empty now-playing text shows the no_track placeholder; a non-empty text
            // arriving while the service is stopped and a real title is shown blanks the title
            // instead.
            if ("com.dev.app.sample.player.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msg = intent.getStringExtra("com.dev.app.sample.player.extra.NOW_PLAYING_TEXT");
                if (msg != null && msg.length() != 0) {
                    if (Audio377122.this.audioService != null
                            && Audio377122.this.audioService.getState() == AudioService.State.Stopped
                            && Audio377122.this.statusText != null
                            && !Audio377122.this.statusText.equals(Audio377122.this.getString(R.string.no_track))) {
                        msg = "";
                    }
                } else {
                    msg = Audio377122.this.getString(R.string.no_track);
                }

                Audio377122.this.setTrackTitle(msg);
                return;
            }
            // TRACK_CHANGED passes without action; only ERROR shows its message as the title.
            if (!"com.dev.app.sample.player.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dev.app.sample.player.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.dev.app.sample.player.extra.ERROR_MESSAGE");
                if (msg != null) {
                    Audio377122.this.setTrackTitle(msg);
                }
            }
        }
    }

    // Reconciles the audio cache entries with the playlist and the current playback state.
    final class CacheSyncTask extends AsyncTask {
        Audio377122 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = owner.playlist;
            boolean result = false;
            if (playlist != null && owner.audioCacheService != null) {
                // keepFiles says whether downloaded files stay on storage and queueFiles whether
                // queued items download automatically; both come from CachePolicy.
                boolean keepFiles = CachePolicy.keepOnStorage();
                boolean queueFiles = CachePolicy.autoDownload();
                if (owner.audioService != null) {
                    // When the service holds another list, curItem is AudioItem.empty() and the
                    // state step for the current track below is skipped because
                    // playingSamePlaylist is false.
                    boolean playingSamePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem curItem = playingSamePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // The loop checks isCancelled on each step, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.url;
                            boolean isCurrent = item.isSameAs(curItem);
                            if (owner.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(fromUri);
                                // Pin rules: a pinned entry loses its flag unless files are kept
                                // and its file exists; an unpinned DOWNLOADED entry is pinned when
                                // both hold and reset to NONE otherwise. Example: keepFiles false
                                // with a pinned entry unpins it; keepFiles true with a DOWNLOADED
                                // entry whose file exists pins it.
                                if (cacheItem.pinned) {
                                    if (!(keepFiles && owner.cachedFileExists(cacheItem.path))) {
                                        owner.audioCacheService.setItemFlag(fromUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepFiles && owner.cachedFileExists(cacheItem.path)) {
                                        owner.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        owner.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                // The state read here comes from the cacheItem fetched above.
                                // QUEUED entries start downloading when auto-download is on and
                                // the item is cacheable and not live; PLAYING or STREAMING entries
                                // that are not the current track are marked STOPPED.
                                CacheItem.CacheState curState = cacheItem.state;
                                if (queueFiles && curState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(item.url);
                                    }
                                } else if ((curState == CacheItem.CacheState.PLAYING || curState == CacheItem.CacheState.STREAMING)
                                        && (!playingSamePlaylist || !isCurrent)) {
                                    owner.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise.
                            if (playingSamePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setState(fromUri, newState);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pin rules run; no play state is touched.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.url;
                            if (owner.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.pinned) {
                                    if (keepFiles && owner.cachedFileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepFiles && owner.cachedFileExists(cacheItem.path)) {
                                        owner.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        owner.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            // The flag is boxed because the raw AsyncTask signature returns Object.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChanges = (Boolean) result;
            if (!this.isCancelled() && hasChanges && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
