/*
 * Shows one playlist as a list, drives playback through a bound AudioService, and offers per-track
 * actions: set as ringtone, notification or alarm sound, share, track info, and cache download,
 * delete and progress reset. onCreate either builds the playlist straight from the track resource
 * arrays or asks Audio377129_PlaylistManager to load or expand it. The results come back as local
 * broadcasts to PlaylistManagerReceiver, which swaps in the new list, lines it up with the
 * service's list and refreshes the RecyclerView. onStart binds the service and registers the
 * receivers, and onStop undoes both, so service broadcasts only update the UI between those two
 * calls. Shuffle and repeat modes are stored in shared preferences and pushed into both the
 * activity's playlist and the service's.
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
 * The activity is its own click listener for the transport and indicator buttons and its own row
 * and context-menu listener for PlaylistAdapter. Clicks therefore land in onClick, row taps in
 * onItemClick, and long-presses in onItemContextMenu.
 */
public class Audio377129 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextListener {
    /**
     * Holds the last text passed to setTrackTitle, even when the title view could not be found.
     * Several paths compare it with R.string.no_track to decide whether the title may be replaced
     * or blanked. It is saved across recreation under StatusText.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Stays -1 until onCreate asks AppInfo for the default theme. It is later passed to
     * AppInfo.getAppName to build the fallback share text.
     */
    int themeId = -1;

    private static boolean enabledFlag = true;

    /**
     * Shared by every instance; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private LocalBroadcastManager localBroadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's own playlist object, which may be a different object from the one the service
     * holds. isSameAs decides whether the two describe the same list, and most playback paths only
     * act on the service when they do.
     */
    private Playlist playlist;

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private AudioCacheApi cacheRefresher;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private CacheSyncTask loadTask;

    private View trackInfoView;
    /**
     * True while the track info dialog (id 2) is showing. It is saved in instance state, and
     * onCreate uses it to request a fresh playlist load with max age 0.
     */
    boolean showingTrackInfo;
    /**
     * These trackInfo fields are what onPrepareDialog shows in dialog 2. They are filled by
     * FileInfoCallbacks or showTrackInfo and saved in onSaveInstanceState, so a recreated dialog
     * keeps its content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info dialog 3 is being fetched. onPrepareDialog reads it to pick the info
     * task, and completion, error and cancel clear it. It is saved as a Parcelable so a recreated
     * activity can resume the request.
     */
    AudioItem pendingItem;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState captures it
     * while the dialog shows, and onPrepareDialog posts a scroll back to it.
     */
    int trackInfoScrollY;
    /**
     * The running metadata task, if any. The progress dialog's cancel listener and onDestroy
     * cancel it with interruption allowed.
     */
    InfoTask infoTask;
    /**
     * The stream URL that last produced a bad response; isNewUrl refuses it. It is volatile so
     * that a write from whichever thread runs the info callbacks is seen by the UI thread.
     */
    volatile String lastBadUrl;

    /**
     * The refresh menu item. It is null before the options menu is built or when needRefresh
     * removed it, and startRefreshAnimation then only records progressPending.
     */
    private MenuItem refreshItem;
    /**
     * True when the track resources must be expanded by the playlist manager. It decides whether
     * onCreate loads the saved copy, whether onStop saves it, and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is saved
     * across recreation.
     */
    private boolean needRefresh;
    /**
     * Set when the refresh animation is requested before the menu exists. onCreateOptionsMenu
     * starts the animation once refreshItem is found, and stopRefreshAnimation clears the flag.
     */
    private boolean progressPending;
    /**
     * When true, track 0 is played once both the playlist and the service are available; each
     * consumer resets it after one use.
     */
    private boolean resumeFromStart;
    private boolean configChanging;
    /**
     * The context menu group (1 ringtone, 2 notification, 3 alarm) and row waiting on a
     * permission; -1 means nothing is pending. They carry the request across the rationale dialog,
     * the write-settings screen and onRequestPermissionsResult.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. It is
     * played once by either onServiceConnected or updateRecyclerAdapter, whichever runs with both
     * playlist and service available, and then reset.
     */
    private int autoPlayTrack = -1;
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * serviceBound follows the ServiceConnection callbacks. bindingRequested marks a bindService
     * call already issued, so onStart and playTrack do not bind twice, and onStop unbinds even
     * when the connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    /**
     * Each of these flags gates one context menu entry and its handler in onContextItemSelected;
     * showShareAction decides whether the share item stays in the options menu.
     */
    private boolean cacheBound;
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;

    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The next visibility the blink runnable applies to the current-time label; each run flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the UI thread. The info callbacks
     * route all dialog and toast work through it.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * On connect it captures the service, refreshes the controls, and then reconciles the
     * activity's playlist with the service's before honouring any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // ServiceBinder exposes the service through its serviceRef field, whose get() yields
            // the AudioService instance.
            Audio377129.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio377129.this.serviceBound = true;
            Audio377129.this.refreshPlaybackUi();

            // A paused track of this playlist makes the time label blink, the same as the Paused
            // broadcast does.
            if (Audio377129.this.audioService != null && Audio377129.this.isPlayingCurrentPlaylist() && Audio377129.this.audioService.getState() == AudioService.State.Paused) {
                if (Audio377129.this.blinkHelper != null) {
                    Audio377129.this.blinkHelper.start();
                }
            }

            if (Audio377129.this.playlist != null && Audio377129.this.audioService != null) {
                Playlist servicePlaylist = Audio377129.this.audioService.getPlaylist();
                // If the service already holds a non-empty list that is the same playlist, the
                // activity adopts the service's object, so both share current index and state, and
                // the adapter shows it. A service list for another playlist is left untouched.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (Audio377129.this.playlist.isSameAs(servicePlaylist)) {
                        Audio377129.this.playlist = servicePlaylist;
                        // Resetting startIndex and turning off setStartPlaying accompanies every
                        // playlist handover in this activity, so the handover itself never starts
                        // playback.
                        Audio377129.this.audioService.startIndex = 0;
                        Audio377129.this.audioService.setStartPlaying(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio377129.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // If the service has no list or an empty one, it gets this activity's
                    // playlist, without starting playback.
                    Audio377129.this.audioService.setPlaylist(Audio377129.this.playlist);
                    Audio377129.this.audioService.startIndex = 0;
                    Audio377129.this.audioService.setStartPlaying(false);
                }
                // A track requested by the launching intent wins over resumeFromStart. Both are
                // cleared after one use, so a later reconnect does not play again.
                if (Audio377129.this.autoPlayTrack >= 0) {
                    Audio377129.this.playTrack(Audio377129.this.autoPlayTrack);
                    Audio377129.this.autoPlayTrack = -1;
                    Audio377129.this.resumeFromStart = false;
                } else {
                    if (Audio377129.this.resumeFromStart) {
                        Audio377129.this.playTrack(0);
                        Audio377129.this.resumeFromStart = false;
                    }

                }
            }
            // The indicators are drawn from the persisted modes, which may differ from what the
            // service's list carried.
            Audio377129.this.updateShuffleIndicator(Audio377129.this.getShuffleMode());
            Audio377129.this.updateRepeatIndicator(Audio377129.this.getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until the next
            // connect or onDestroy.
            Audio377129.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio377129.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio377129.this.cacheBound = true;
            Audio377129.this.cacheService.switchFile("audio_cache.dat");
            Audio377129.this.cacheService.loadCacheFile("Audio377129_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName name) {
            Audio377129.this.cacheBound = false;
            Audio377129.this.cacheRefresher = null;
        }
    };
    /**
     * Colors for the play controls (primary) and the shuffle and repeat indicators (secondary);
     * applyTheme replaces them. primaryColor keeps this initial value when applyTheme(-1) finds no
     * toolbar theme attribute.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Reads REPEAT_MODE from getPrefs, with OFF as the stored default. Enum.valueOf returns a
     * constant or throws IllegalArgumentException for an unknown stored name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        // mode is null here only when getPrefs gave null. In that case the order of fallback is
        // the activity's playlist, then the service, then OFF.
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the stored default. An
     * unknown stored name throws from valueOf, and the playlist and service fallbacks apply only
     * when getPrefs gave null.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.playlistMode;
            }
            if (audioService != null) {
                return audioService.getPlaylistMode();
            }
            mode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the list position and player state in the per-activity file from getPreferences,
     * which is separate from the shared file used for the modes. updateRecyclerAdapter scrolls
     * back to listIndex. Nothing is saved when the layout manager is missing.
     */
    private void savePlaylistState() {
        int row = 0;
        if (layoutManager != null) {
            row = layoutManager.findFirstCompletelyVisibleItemPosition();
            // For example, with rows 3 to 9 fully visible, listIndex becomes 3. When no row is
            // fully visible the manager returns -1, which is stored as 0.
            if (row == -1) {
                row = 0;
            }
            // commit writes synchronously, so the values are on disk before onPause returns.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", row);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns false when either side is missing. Most control paths use it to ignore the service
     * while it plays some other list.
     */
    private boolean isPlayingCurrentPlaylist() {
        if ((audioService != null) && (playlist != null)) {
            return playlist.isSameAs(audioService.getPlaylist());
        }
        return false;
    }

    /**
     * From API 23, writing system settings is a special permission checked with
     * Settings.System.canWrite. Below that level, true is returned without a check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Builds the share line for an item: the title, followed by "(artist, album, year)" listing
     * only the non-empty parts, then the URL for remote items. For example, title "Song", artist
     * "A", year "1999" and no album gives "Song (A, 1999)"; with only album "B" it gives "Song
     * (B)". Without a title the URL alone is used, and with neither the text is empty. The result
     * always goes through R.string.listening_to.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist;
            boolean hasAlbum;
            boolean hasYear;
            if ((artist != null) && (artist.length() > 0)) {
                hasArtist = true;
            } else {
                hasArtist = false;
            }
            if ((album != null) && (album.length() > 0)) {
                hasAlbum = true;
            } else {
                hasAlbum = false;
            }
            if ((year != null) && (year.length() > 0)) {
                hasYear = true;
            } else {
                hasYear = false;
            }
            // Parts are joined with ", " in the fixed order artist, album, year, and the
            // parentheses are added only when at least one part exists.
            if ((hasArtist) || (hasAlbum) || (hasYear)) {
                text = text + item.title + " (";
                if (hasArtist) {
                    text = text + artist;
                    if (hasAlbum) {
                        text = text + ", " + album;
                    }
                    if (hasYear) {
                        text = text + ", " + year;
                    }
                } else if (hasAlbum) {
                    text = text + album;
                    if (hasYear) {
                        text = text + ", " + year;
                    }
                } else {
                    if (hasYear) {
                        text = text + year;
                    }
                }
                text = text + ")";
            } else {
                text = text + item.title;
            }
            // A single space separates the URL from the description. For example, "Song (A)" for a
            // remote item becomes "Song (A) " followed by item.url.
            if (item.isRemote()) {
                if (text.length() > 0) {
                    text = text + " ";
                }
                text = text + item.url;
            }
        } else if ((item != null) &&
                (item.url != null) && (item.url.length() > 0)) {
            text = item.url;
        }
        return getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Treats a missing TelephonyManager as having a phone; only an explicit PHONE_TYPE_NONE gives
     * false. It is used to hide and to refuse the ringtone option on devices without telephony.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            return false;
        }
        return true;
    }

    /**
     * Makes sure WRITE_EXTERNAL_STORAGE is granted before a sound is set. The context menu group
     * (1, 2 or 3) doubles as the permission request code, so onRequestPermissionsResult knows
     * which sound to apply. When the permission is already held, setAsType runs directly, with
     * group 3 mapped to sound type 4.
     */
    private void setAsWithPermission(final int pType, final int position)
    {
        // Save the params
        pendingType = pType;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // We do not have the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                // Explain the need for the permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which)
                            {
                                // Cancel, or any button other than OK, drops the pending request;
                                // only OK goes on to ask the system.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType is the request code, matching the cases 1 to
                                        // 3 in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio377129.this,
                                                new String[]
                                                        { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                                pendingType);
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(@SuppressWarnings("unused")
                                                       DialogInterface dialog)
                            {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        }
                );
            } else
            {
                // No need to show rationale, so just request the permission
                ActivityCompat.requestPermissions(this,
                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                        pType);
            }
        }
        else
        {
            // Permission already granted
            switch (pType)
            {
                case 1:
                    setAsType(position, 1);
                    break;

                case 2:
                    setAsType(position, 2);
                    break;

                // Group 3 becomes sound type 4, the code that setAsType and getSoundTypeName use
                // for the alarm sound.
                case 3:
                    setAsType(position, 4);
                    break;
            }
            // Cleared here only for the direct path; the asynchronous paths clear these fields in
            // the dialog listeners or in onRequestPermissionsResult.
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved Audio377129_playlist.json, passing
     * maxAgeMillis as the MAX_AGE_MILLISECS extra. onCreate passes 0 or 86400000, and onRestart
     * passes 86400000. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.dev.app.sample.player.Audio377129.PlaylistManager.action.LOAD",
                null, this, Audio377129_PlaylistManager.class);
        intent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.FILENAME",
                "Audio377129_playlist.json");
        intent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Returns false for null and for the URL remembered by onBadResponse. A stream that answered
     * badly is therefore not queried again; showTrackInfo gets empty metadata instead.
     */
    private boolean isNewUrl(String url) {
        return (url != null) && (!url.equals(lastBadUrl));
    }

    /**
     * Stores the group and row, then, on OK, opens the system write-settings screen for this
     * package with request code 50. onActivityResult re-checks canWriteSettings and continues with
     * setAsWithPermission, which still has to check storage permission.
     */
    private void showWriteSettingsPrompt(final int pType, final int position) {
        // Save the params so we can use them later
        pendingType = pType;
        pendingPosition = position;
        // Ask the user to allow modifying system settings
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                              int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system screen where the user can allow this app
                                // to modify system settings
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The "package:" URI points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(@SuppressWarnings("unused") DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    /**
     * Reuses a single Toast, so quick messages replace each other instead of queueing. Null or
     * empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A pColor of -1 means the primary color is taken from the toolbar theme attribute; any other
     * value is used as given. secondaryColor starts equal to primary and becomes the theme's tint
     * of it whenever the attribute exists. Primary colors the play, pause, previous and next icons
     * and the title and time texts; secondary colors the shuffle and repeat indicators.
     */
    private void applyTheme(int pColor) {
        // Apply the colors to the different UI elements
        if (pColor == -1)
        {
            // getAttrResourceId gives 0 when the attribute is not set, and then primaryColor keeps
            // its earlier value.
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                toolbarTheme = ThemeUtils.getTheme(this, toolbarTheme);
                primaryColor = ThemeUtils.getPrimary(toolbarTheme);
            }
        }
        else
            primaryColor = pColor;
        // The secondary color is derived from the final primary color, so a caller-supplied pColor
        // also changes the indicator tint.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            toolbarTheme = ThemeUtils.getTheme(this, toolbarTheme);
            secondaryColor = ThemeUtils.getTint(toolbarTheme, primaryColor);
        }
        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null)
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null)
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView label = (TextView)findViewById(R.id.track_title);
        if (label != null)
            label.setTextColor(primaryColor);

        label = (TextView)findViewById(R.id.time_current);
        if (label != null)
            label.setTextColor(primaryColor);

        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null)
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView)findViewById(R.id.next);
        if (icon != null)
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // Apply secondary color for the shuffle and repeat indicators
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null)
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        label = (TextView)findViewById(R.id.time_total);
        if (label != null)
            label.setTextColor(primaryColor);
    }

    /**
     * Sets the item at position as the sound of type soundType (1 ringtone, 2 notification, 4
     * alarm) through SetRingtoneService. Each failed precondition shows its own toast instead.
     */
    private void setAsType(int position, int soundType)
    {
        // Check that external storage is mounted
        String storageState = Environment.getExternalStorageState();
        // Environment reports "mounted" when external storage is readable and writable. Any other
        // state shows a toast naming the sound type, and nothing is set.
        if ("mounted".equals(storageState))
        {
            if (playlist == null)
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem item;
            if (playlist.isValidIndex(position))
                item = playlist.getItem(position);
            else
                item = null;
            if (item != null) {
                // Live streams have no file to copy, so they are refused with a toast naming the
                // sound type.
                if (!item.source.isLiveStream()) {
                    // Only sound type 1, the ringtone, needs a phone; notification and alarm
                    // sounds are allowed on any device.
                    if ((hasPhone()) || (soundType != 1)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service receives the item, the playlist's folder and the type. Its
                        // outcome is broadcast as RINGTONE_SET or ERROR, which SetRingtoneReceiver
                        // listens for.
                        intent.putExtra("com.dev.app.sample.player.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dev.app.sample.player.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dev.app.sample.player.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached; onStop does not clear this cache, unlike the title
     * view and the seek bar.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = ((TextView) findViewById(R.id.time_total));
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Marks position as current in the activity's playlist, hands the playlist to the service and
     * sends the service's play action with TRACK_INDEX. The adapter lookup only confirms that the
     * row exists; a null item or a missing service stops here after the index change.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // This dereferences recyclerView, so the method expects onCreate to have found the list
        // view.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setStartPlaying(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dev.app.sample.player.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView makes refreshPlaybackUi replace the title with the service's
            // now-playing text, because it rewrites the title whenever titleView is null.
            titleView = null;
            // When the service is not bound yet, the play intent is also used to bind. The UI
            // refresh then happens in onServiceConnected instead of here.
            if (!serviceBound) {
                bindingRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName()
    {
        String name = "Audio";
        name = name.toLowerCase();
        return name + "_event";
    }

    /**
     * Codes 1, 2 and 4 map to the ringtone, notification and alarm labels. Any other code,
     * including the menu group 3, throws IllegalArgumentException, so callers must pass
     * setAsType's codes.
     */
    private String getSoundTypeName(int soundType) {
        int nameResId;
        switch (soundType)
        {
            case 1:
                nameResId = R.string.ringtone;
                break;

            case 2:
                nameResId = R.string.notification_sound;
                break;

            case 4:
                nameResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameResId);

    }

    /**
     * The label is forced visible because the blink may have stopped in its invisible phase.
     * Nothing happens until currentTimeView has been looked up by setCurrentTime.
     */
    private void stopBlink() {
        if ((blinkHelper != null) && (currentTimeView != null)) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is visible when both buttons exist: pause when playing is true
     * and the service plays this playlist, play otherwise. For example, playing true for some
     * other playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause;
        int visibility;
        if ((playing) && (isPlayingCurrentPlaylist()))
            showPause = true;
        else
            showPause = false;

        if (playButton == null)
            playButton = ((ImageButton)findViewById(R.id.play));
        if (playButton != null)
        {
            visibility = View.GONE;
            if (showPause)
                playButton.setVisibility(visibility);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = ((ImageButton)findViewById(R.id.pause));
        if (pauseButton != null)
        {
            visibility = View.GONE;
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(visibility);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so later comparisons still see the
     * intended title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the track resource arrays. A PlaylistExpander carrying this
     * activity's key, saved modes and class name is handed over through the manager's static
     * setPlaylist before the intent is sent. The intent names the resource arrays and the JSON
     * file, and SAVE_AFTER_EXPANDING asks for the result to be saved. The refresh animation runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dev.app.sample.player.Audio377129.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio377129_PlaylistManager.class);
        // The key and className are the same values onCreate uses for a fixed list, so both build
        // paths describe the same playlist identity.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio377129/playlist_844024_532887_377129";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The static hand-off is overwritten by savePlaylist too, so whichever call came last is
        // what the manager sees.
        Audio377129_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio377129_track_files);
        intent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio377129_track_titles);
        intent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio377129_track_descriptions);
        intent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio377129_track_types);
        intent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.FILENAME",
                "Audio377129_playlist.json");

        intent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the playlist. It then
     * scrolls to the saved row and, once the service is known, honours autoPlayTrack or
     * resumeFromStart. Playback starts only when the service is stopped, or paused on another
     * list, so a track already playing or paused in this list is not restarted.
     */
    private void updateRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }
        SharedPreferences prefs;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio377129));
        } else {

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex comes from savePlaylistState, with 0 on first use. For example, a saved 12
        // scrolls the list so row 12 shows.
        prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Example: the service is paused on this same list and autoPlayTrack is 2. Nothing plays,
        // and autoPlayTrack still resets to -1.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!sameList))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With neither request pending, the method returns early and the service is left
                // alone.
                if (!resumeFromStart) {
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!sameList))) {
                    playTrack(0);
                }
            }
            resumeFromStart = false;
        }
    }

    /**
     * Replaces the refresh item's view with the progress layout. Before the menu exists, it only
     * records progressPending, so onCreateOptionsMenu can start the animation later.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            pending = false;
        }
        else
            pending = true;

        progressPending = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    /**
     * Brings the seek bar, times, title and play or pause buttons in line with the service. The
     * seek bar is looked up again on every call. If the service is missing or plays another list,
     * everything resets to 0:00 and no_track, the blink stops and the rows redraw.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if ((audioService != null) && (isPlayingCurrentPlaylist())) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is only replaced when the view was dropped (by playTrack or onStop) or
                // still shows nothing or no_track, so an error message set by a broadcast survives
                // a refresh.
                if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                String curTime = "0:00";
                int position = audioService.getPosition();
                // A position of -1 means the service has none; it is shown as 0 progress and 0:00.
                // The seek bar's range is the service's duration, so position and max use the same
                // units.
                if (position != -1) {
                    seekBar.setProgress(position);
                    curTime = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                } setCurrentTime(curTime);
                String totTime = "0:00";
                int duration = audioService.getDuration();
                if (duration != -1)
                    totTime = TimeFormatter.format(duration);

                setTotalTime(totTime);
                // Starts the once-a-second poll; progressUpdater posts itself again while the
                // service keeps playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is replaced on each refresh. Only drags by the user seek, and only
            // while the service plays this list; the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public final void onProgressChanged(@SuppressWarnings("unused") SeekBar bar, int pProgress, boolean pFromUser) {
                    if (pFromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(pProgress);
                        }
                        String time = TimeFormatter.format(pProgress);
                        setCurrentTime(time);
                    }
                }

                public final void onStartTrackingTouch(@SuppressWarnings("unused") SeekBar bar) {
                }

                public final void onStopTrackingTouch(@SuppressWarnings("unused") SeekBar bar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // The disabled path also redraws the rows, so any row state tied to playback is
            // cleared.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Hands the current playlist to the manager through its static setPlaylist, then asks it to
     * write Audio377129_playlist.json. Completion arrives as PLAYLIST_SAVED and failures as an
     * ERROR_SAVING status.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dev.app.sample.player.Audio377129.PlaylistManager.action.SAVE",
                null, this, Audio377129_PlaylistManager.class);
        intent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.FILENAME",
                "Audio377129_playlist.json");
        Audio377129_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Lines up a freshly received playlist with the service's list. When the service's list does
     * not match the activity's playlist but is the same list as pPlaylist, the track the service
     * is on gets selected in pPlaylist. A service list for another playlist makes the method
     * return with nothing changed. Otherwise pPlaylist takes the service's player state and
     * becomes the service's list.
     */
    private void syncServicePlaylist(Playlist pPlaylist)
    {
        if ((audioService != null) && (pPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.sync();
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(pPlaylist))
                        return;
                    // Keep the track the service is playing selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if its item is the one the service
                    // is playing. Otherwise the item is searched in pPlaylist, first as an item,
                    // then by URL. Example: index 4 holds another track, and the current item's
                    // URL is at 7 in pPlaylist, so 7 is selected. If nothing is found, -1 stays,
                    // and isValidIndex rejects it.
                    if ((index == -1) || (!AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = pPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = pPlaylist.indexOf(currentItem.url);
                        }
                        else
                            index = -1;
                    }
                    if (pPlaylist.isValidIndex(index))
                        pPlaylist.setCurrentIndex(index);
                }
                // Copying the state keeps the activity's playing, paused or stopped view
                // consistent with the service after a reload.
                pPlaylist.playerState = audioService.getState();
            }
            // Reached both when the service had no list and when the lists matched; startIndex
            // 0 means the next start begins at the track's start.
            audioService.setPlaylist(pPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
        }

        @Override
        public void onReceive(final Context pContext, final Intent pIntent)
        {
            final String action = pIntent.getAction();
            if (!"com.dev.app.sample.player.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.dev.app.sample.player.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(final Context pContext, final Intent pIntent)
        {
        }
    }

    /**
     * Copies service broadcasts into the controls. It is registered in onStart and removed in
     * onStop, so it only runs while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context pContext, final Intent pIntent)
        {
            final String action = pIntent.getAction();
            // Only react to the service while it plays this playlist
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.dev.app.sample.player.broadcast.STATE_CHANGED".equals(action))
            {
                final String state = pIntent.getStringExtra("com.dev.app.sample.player.extra.STATE");
                pIntent.getIntExtra("com.dev.app.sample.player.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for a name that AudioService.State does not define.
                switch (AudioService.State.valueOf(state))
                {
                    // Preparing already shows the pause button and resets progress and time before
                    // audio actually starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // A stopped track blanks the title, but a title already showing no_track is
                    // kept.
                    case Stopped:
                        // Reset the progress
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                        break;

                    // The refresh runs first so that the seek bar's max, the times and the poll
                    // are set up before the buttons are switched.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // A paused track makes the current-time label blink until a later state change
                    // or onStop stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null)
                            blinkHelper.start();
                        break;

                    default:
                        break;
                }
                // The rows redraw after every state change, so each row's drawn state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.dev.app.sample.player.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = pIntent.getIntExtra("com.dev.app.sample.player.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.dev.app.sample.player.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = pIntent.getStringExtra("com.dev.app.sample.player.extra.NOW_PLAYING_TEXT");
                if ((text != null) && (text.length() != 0))
                {
                    // While the service is stopped, incoming text blanks the title unless it
                    // already shows no_track. Empty or missing text becomes no_track.
                    if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped)
                            && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        text = "";
                }
                else
                    text = getString(R.string.no_track);
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED needs no work here; only ERROR puts its message, if any, into the
            // title.
            if ((!"com.dev.app.sample.player.broadcast.TRACK_CHANGED".equals(action))
                    && ("com.dev.app.sample.player.broadcast.ERROR".equals(action)))
            {
                final String message = pIntent.getStringExtra("com.dev.app.sample.player.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded list replaces the activity's
     * playlist, picks up the saved modes, is synced with the service and redrawn. A list that was
     * not loaded triggers expansion from resources. Expansion errors stop the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive(final Context pContext, final Intent pIntent)
        {
            final String action = pIntent.getAction();
            if ("com.dev.app.sample.player.Audio377129.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the old playlist before the field is replaced. It is true when
                // the service exists and has no list, or a list that is the same as the old one.
                // Example: the service is playing some other list, so this is false and the
                // service keeps its list.
                boolean needUpdateService = !((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && (!audioService.getPlaylist().isSameAs(playlist))));
                // The saved modes override whatever the loaded file carried.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio377129_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateRecyclerAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved back through the manager, while an expanded list is
                    // not, because SAVE_AFTER_EXPANDING already asked the manager to save it.
                    savePlaylist();
                    // startIndex is reset together with the handover, as elsewhere in this
                    // activity.
                    if (needUpdateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.State.Paused) && (blinkHelper != null))
                        blinkHelper.start();
                }
            }
            else if ("com.dev.app.sample.player.Audio377129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved copy exists, or it was not accepted, so the list is rebuilt from the
                // resource arrays.
                expandPlaylist();

            }
            else if ("com.dev.app.sample.player.Audio377129.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean needUpdateService = !((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && (!audioService.getPlaylist().isSameAs(playlist))));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio377129_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateRecyclerAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needUpdateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops even when the manager had no playlist to give.
                stopRefreshAnimation();
            }
            else if ("com.dev.app.sample.player.Audio377129.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            { }
            else if ("com.dev.app.sample.player.Audio377129.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Get the actual status
                final String status = pIntent.getStringExtra("com.dev.app.sample.player.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    final PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps)
                    {
                        // Save and load errors change nothing here; only ERROR_EXPANDING stops the
                        // refresh animation. A STATUS name that PlaylistStatus does not define
                        // makes valueOf throw.
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }   // end switch
                } // end if status was not null
            } // end if this was an error
        }
    }

    /**
     * Polls the service once a second while it plays. Each run posts itself again on the seek bar
     * only if the service is still playing, so the poll ends with the first run after a pause or
     * stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    // Position and label move together. For example, a position of 65 seconds in
                    // the service's units shows as TimeFormatter's form of that value.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Call again
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Applies a shuffle mode to both the activity's list and the service's, redraws the indicator,
     * stores PLAYLIST_MODE and optionally shows a toast. Callers from the options menu pass null
     * text, so no toast appears.
     */
    private void setPlaylistMode(Playlist.PlaylistMode pMode, String pText)
    {
        // Set up the playlist
        if (playlist != null)
        {
            playlist.playlistMode = pMode;
            // Switching to SHUFFLE reshuffles the activity's list, while switching to SEQUENTIAL
            // only changes the mode field.
            if (pMode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }
        if (audioService != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                servicePlaylist.playlistMode = pMode;
                // The service's list is shuffled only when there is no activity list, or
                // hasSameOrder reports a different order from it, so a list already shuffled
                // above is not shuffled twice.
                if ((pMode == Playlist.PlaylistMode.SHUFFLE) && ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist))))
                    servicePlaylist.shuffle();
            }
        }
        // Set the playlist mode button
        updateShuffleIndicator(pMode);
        // Stored in the shared file, so getShuffleMode, and therefore the toggle button and the
        // options submenu, reflect the change at once.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", pMode.name());
                editor.commit();
            }
        }
        if ((pText != null) && (pText.length() > 0))
        {
            // Toast message
            showToast(pText);
        }
    }
    
    /**
     * The modes live in this named file. The list position and player state go to the per-activity
     * file from getPreferences instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.dev.app.sample.player.AudioActivity",
                Context.MODE_PRIVATE);
    }
    /**
     * Each run of this runnable flips the current-time label between visible and invisible;
     * stopBlink forces it visible again.
     */
    private BlinkHandler blinkHelper = new BlinkHandler(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });    
    /**
     * Created by the first showToast call and reused afterwards.
     */
    private Toast toast = null;
    /**
     * SHUFFLE only tints the current icon with the primary color. SEQUENTIAL and any other value
     * reset the shuffle drawable and tint it with the secondary color.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode pMode)
    {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            switch (pMode)
            {
                // The color depends on primaryColor and secondaryColor as set by applyTheme, so an
                // indicator drawn before applyTheme uses the initial colors.
                case SHUFFLE:
                {
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SEQUENTIAL:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                default:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
            }
        }
    }
    
    /**
     * ONE_TRACK uses the repeat-one icon. ALL_TRACKS and OFF share the repeat icon and are told
     * apart only by tint: primary when on, secondary when off.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode pMode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (pMode)
            {
                case ONE_TRACK:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                // The last setColorFilter call decides the tint, so ALL_TRACKS ends with
                // primaryColor in SRC_IN mode.
                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                case OFF:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                default:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
            }
        }
    }
    
    /**
     * Unlike shuffle, the service is told through setRepeatMode rather than by editing its list.
     * The activity's list, the indicator and the stored REPEAT_MODE follow, and a toast appears
     * only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode pMode, String pText)
    {
        // Set up the playlist
        if (audioService != null)
            audioService.setRepeatMode(pMode);
        if (playlist != null)
            playlist.repeatMode = pMode;
        // Set the repeat mode button
        updateRepeatIndicator(pMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", pMode.name());
                editor.commit();
            }
        }

        if ((pText != null) && (pText.length() > 0))
        {
            // Toast message
            showToast(pText);
        }
    }
    
    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument. Back
     * or a tap outside the dialog goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // The builder calls are chained; each setter returns the builder.
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Negative positions, such as a row no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu group encodes the action and the item id carries the row: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. onContextItemSelected switches on the group and reads the
     * row back from the item id.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && (playlist.isValidIndex(position)))
        {
            AudioItem item = playlist.getItem(position);
            int titleResId;
            if (item != null)
            {
                String itemTitle = item.title;
                menu.setHeaderTitle(itemTitle);
                titleResId = R.string.audio_context_menu_track_info;
                // The info entry is added only for a real item; a missing item gets a generic
                // header and no info entry.
                menu.add(6, position, 0, titleResId);
            }
            else
            {
                titleResId = R.string.audio_context_menu_title;
                menu.setHeaderTitle(titleResId);
            }
            // The ringtone entry also needs a phone, matching setAsType's refusal on devices
            // without telephony.
            if ((allowRingtone) && (hasPhone()))
            {
                titleResId = R.string.audio_context_menu_ringtone;
                menu.add(1, position, 0, titleResId);
            }
            if (allowNotificationSound)
            {
                titleResId = R.string.audio_context_menu_notification_sound;
                menu.add(2, position, 0, titleResId);
            }
            if (allowAlarmSound)
            {
                titleResId = R.string.audio_context_menu_alarm_sound;
                menu.add(3, position, 0, titleResId);
            }
            if (allowShare)
            {
                titleResId = R.string.audio_context_menu_share;
                menu.add(4, position, 0, titleResId);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the transport and indicator buttons by view id. Without a bound service, play, pause
     * and stop do nothing.
     */
    @Override
    public void onClick(final View v)
    {
        if (v == null)
            return;

        final int id = v.getId();
        // Check if play button was clicked
        if (id == R.id.play)
        {
            final Intent serviceIntent;

            // The service gets this activity's list and starts at its current index, or 0 without
            // a playlist, with PLAYER_TYPE 0.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Example: the playlist's current index is 3, so TRACK_INDEX 3 is sent.
                int index = 0;
                if (playlist != null)
                    index = playlist.getCurrentIndex();
                serviceIntent.putExtra("com.dev.app.sample.player.extra.TRACK_INDEX", index);
                serviceIntent.putExtra("com.dev.app.sample.player.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }
        // Check if pause button was clicked
        if (id == R.id.pause)
        {
            final Intent serviceIntent;
            if (audioService != null)
            {
                serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            return;
        }
        // Check if stop button was clicked
        if (id == R.id.stop)
        {
            final Intent serviceIntent;
            
            if (audioService != null)
            {
                serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            return;
        }
        // Check if previous button was clicked
        if (id == R.id.prev)
        {
            final Intent serviceIntent;

            // When the service plays this list, the service moves. Otherwise only the selection in
            // the activity's list moves and the rows redraw, without starting playback.
            if (isPlayingCurrentPlaylist())
            {
                serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
        // Check if next button was clicked
        if (id == R.id.next)
        {
            final Intent serviceIntent;

            // Next mirrors previous, using advance with the MANUAL reason on the activity's own
            // list.
            if (isPlayingCurrentPlaylist())
            {
                serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
        // Check if shuffle button was clicked
        if (id == R.id.indicator_shuffle)
        {
            // The toggle reads the stored mode, not the playlist field, so it stays correct before
            // the playlist exists.
            if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            return;
        }
        // Check if repeat button was clicked
        if (id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the playlist and the
     * player. It reads everything through its activity field. For each item it demotes flagged
     * records whose files are gone, flags downloaded records whose file exists, starts queued
     * downloads when auto download is on, stops stale playing states, and marks the current item
     * as playing, streaming or paused. The result says whether anything changed, so onPostExecute
     * redraws rows only then. Cancelling stops the loop between items.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio377129 activity;
        
        @Override
        protected final void onCancelled()
        {
        }
        
        @Override
        protected final Object doInBackground(Object[] params)
        {
            int index;
            boolean isCurrent;
            boolean keepOnStorage;
            boolean autoDownload;
            boolean dirty = false;
            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                // Both policies are read once per pass, so a change during the pass takes effect
                // on the next one.
                keepOnStorage = CachePolicy.keepOnStorage();
                autoDownload = CachePolicy.autoDownload();
                if (activity.audioService != null)
                {
                    // When the service holds a different playlist, AudioItem.empty() becomes the
                    // comparison item, so isCurrent stays false for every entry.
                    boolean inPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = inPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    index = 0;
                    while ((index < count) && (! isCancelled()))
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) 
                        {
                            String url = item.url;
                            isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A record flagged as downloaded whose file can't be found is
                                // demoted. When external storage is unavailable (keepOnStorage
                                // false), the file counts as missing too.
                                if (cacheItem.pinned)
                                {
                                    // Downloaded item, make sure the file still exists
                                    boolean exists = false;
                                    if ((keepOnStorage) && (activity.cacheService != null) && 
                                            (cacheItem.path != null) && (cacheItem.path.length() > 0))
                                    {
                                        String filename = activity.cacheService.getItemPath(cacheItem.path);
                                        File file = new File(filename);
                                        if (file.exists())
                                            exists = true;
                                    }
                                    if (! exists)
                                    {
                                        dirty = true;
                                        activity.cacheService.setItemFlag(url, false);
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A record that is DOWNLOADED but not flagged is flagged when
                                    // its file exists and reset to NONE when it does not; either
                                    // way the pass counts as changed.
                                    boolean fileExists = false;
                                    if ((keepOnStorage) && (activity.cacheService != null))
                                    {
                                        if ((cacheItem.path != null) && (cacheItem.path.length() > 0))
                                        {
                                            String filename = activity.cacheService.getItemPath(cacheItem.path);
                                            File file = new File(filename);
                                            if (file.exists())
                                                fileExists = true;
                                        }
                                    }
                                    if (fileExists)
                                    {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                // state is read from the record fetched before the updates above,
                                // so it is the state the item had at the start of this step.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only with auto download on, and
                                // only when the item is cacheable and not a live stream.
                                if ((autoDownload) && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if ((item.isCacheable()) && (!item.source.isLiveStream()))
                                        activity.cacheService.downloadFile(item.url);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current item of this list becomes STOPPED. For example, with
                                    // the service on track 2, a leftover PLAYING on track 5 is
                                    // stopped.
                                    if ((!inPlaylist) || (!isCurrent))
                                    {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                            // The current item is marked STREAMING or PLAYING while the service
                            // plays and PAUSED while it is paused; a stopped service marks
                            // nothing.
                            if (inPlaylist)
                            {
                                if (isCurrent)
                                    if (activity.audioService.isPlaying())
                                    {
                                        if (activity.audioService.isStreaming())
                                            activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        else
                                            activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        dirty = true;
                                    }
                                    else if (activity.audioService.isPaused())
                                    {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                        dirty = true;
                                    }
                            }
                        }   // end if item was acquired
                        index++;
                    }   // end loop through all audio items in playlist
                }   // end if the audio service was available
                else
                {
                    // Without a service, only the file checks run; playing states are left as they
                    // are.
                    int count = activity.playlist.size();
                    index = 0;
                    while ((index < count) && (! isCancelled()))
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String url = item.url;
                            if (activity.cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.pinned)
                                {
                                    boolean exists = false;
                                    if ((keepOnStorage) && (activity.cacheService != null) && 
                                            (cacheItem.path != null) && (cacheItem.path.length() > 0))
                                    {
                                        String filename = activity.cacheService.getItemPath(cacheItem.path);
                                        File file = new File(filename);
                                        if (file.exists())
                                            exists = true;
                                    }
                                    if (! exists)
                                    {
                                        dirty = true;
                                        activity.cacheService.setItemFlag(url, false);
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = false;
                                    if ((keepOnStorage) && (activity.cacheService != null))
                                    {
                                        if ((cacheItem.path != null) && (cacheItem.path.length() > 0))
                                        {
                                            String filename = activity.cacheService.getItemPath(cacheItem.path);
                                            File file = new File(filename);
                                            if (file.exists())
                                                fileExists = true;
                                        }
                                    }
                                    if (fileExists)
                                    {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                        index++;
                    }   // end loop through all audio items in playlist
                }   // end if just cache was available
            }   // end if both playlist and cache service were available
            // The Boolean crosses to onPostExecute as the task's Object result.
            return new Boolean(dirty);
        }
        
        /**
         * Runs on the UI thread. A cancelled task or an unchanged pass skips the redraw.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean)result;
            if (! isCancelled())
            {
                if ((updated) && (activity.recyclerView != null))
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }   // end CacheSyncTask inner class
    
    /**
     * The item id carries the row and the group carries the action; a row of -1 and unknown groups
     * go to the superclass. Groups 1 to 3 need write-settings access first and storage permission
     * after that. 4 shares, 6 opens the info dialog, and 11 to 19 are cache and playback actions.
     * Every handled group returns true, even when it ends up doing nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean progressReset = false;
        int position = menuItem.getItemId();
        if (position != -1) {
            Intent sendIntent;
            Intent shareIntent;
            switch (menuItem.getGroupId()) {
                default:
                    return super.onContextItemSelected(menuItem);

                // With write-settings access the storage step follows at once. Otherwise the
                // system settings screen is opened and onActivityResult resumes.
                case 1:
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            setAsWithPermission(1, position);
                            return true;
                        }
                        showWriteSettingsPrompt(1, position);
                    }
                    return true;

                case 3:
                    if (allowAlarmSound) {
                        if (canWriteSettings()) {
                            setAsWithPermission(3, position);
                            return true;
                        }
                        showWriteSettingsPrompt(3, position);
                    }
                    return true;

                case 2:
                    if (allowNotificationSound) {
                        if (canWriteSettings()) {
                            setAsWithPermission(2, position);
                            return true;
                        }
                        showWriteSettingsPrompt(2, position);
                        return true;
                    }
                    return true;

                case 4:
                    if (allowShare) {
                        shareIntent = null;
                        AudioItem item = null;
                        if (playlist != null)
                        {
                            item = playlist.getItem(position);
                            if (item != null)
                            {
                                // The share text comes from describeItem, with the app name as the
                                // fallback when it is empty.
                                String text = describeItem(item);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, themeId)});
                                sendIntent = new Intent("android.intent.action.SEND");
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra("android.intent.extra.TEXT", text);
                                shareIntent = sendIntent;
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    return true;

                // pendingItem is set before showDialog(3) because onPrepareDialog reads it to
                // choose which info task to start.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                        {
                            item.source.isLiveStream();

                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    return true;

                case 11:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if ((item != null) && (item.isCacheable()) && (!item.source.isLiveStream()))
                        {
                            // Download then play: a PendingIntent for the service's PLAY action is
                            // handed to the cache service with the download request, either
                            // directly or as AUTOPLAY_INTENT. The intent carries the track index,
                            // playlist id, manager prefix, title and a load intent for the saved
                            // playlist.
                            int playRequestCode = RequestCodes.next();

                            Playlist currentPlaylist = playlist;

                            String title = item.title;

                            Intent playIntent = new Intent("com.dev.app.sample.player.audio.action.PLAY", null, this, AudioService.class);

                            playIntent.putExtra("com.dev.app.sample.player.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.dev.app.sample.player.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null)
                                playIntent.putExtra("com.dev.app.sample.player.extra.PLAYLIST_ID", currentPlaylist.id);
                            playIntent.putExtra("com.dev.app.sample.player.extra.PLAYLIST_MANAGER_PREFIX", Audio377129_PlaylistManager.getPrefix());

                            if ((title != null) && (!title.isEmpty()))
                                playIntent.putExtra("com.dev.app.sample.player.extra.TITLE", title);
                            Intent loadIntent = Audio377129_PlaylistManager.createLoadIntent(this, "Audio377129_playlist.json");

                            // Each PendingIntent gets a fresh RequestCodes.next() code.
                            // PendingIntents with the same code and equal intents would otherwise
                            // be treated as one, and the second would reuse the first's extras.
                            playIntent.putExtra("com.dev.app.sample.player.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            // A null PendingIntent shows an error toast, and no download is
                            // requested.
                            PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                            if (playPendingIntent != null)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(item.url, false, true, playPendingIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.dev.app.sample.player.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("com.dev.app.sample.player.extra.FROM_URI", item.url);

                                    downloadIntent.putExtra("com.dev.app.sample.player.extra.AUTOPLAY", true);

                                    downloadIntent.putExtra("com.dev.app.sample.player.extra.AUTOPLAY_INTENT", playPendingIntent);

                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                                return true;
                            }
                        }
                    }
                    return true;

                // Download only, with AUTOPLAY false, and only for cacheable items that are not
                // live streams.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if ((item != null) && (item.isCacheable()) && (!item.source.isLiveStream())) // check if it really is a stream
                        {
                            if (cacheService != null)
                                cacheService.downloadFile(item.url);
                            else
                            {
                                Intent downloadIntent = new Intent("com.dev.app.sample.player.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.dev.app.sample.player.extra.FROM_URI", item.url);

                                downloadIntent.putExtra("com.dev.app.sample.player.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                        }
                    }
                    return true;

                // Cancelling a download needs the cache service; without it nothing happens.
                case 13:
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                            cacheService.cancelDownload(item.url);
                    }
                    return true;

                // Both groups simply play the row, like a tap on it.
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();

                    return true;

                // Pause, and the stop in 17, act only when the row is the current item of the list
                // the service is playing; other rows are ignored.
                case 16:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean isCurrent;
                        if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
                        {
                            isCurrent = true;
                        }
                        else
                        {
                            isCurrent = false;
                        }
                        if (isCurrent)
                        {
                            audioService.startIndex = 0;
                            audioService.setStartPlaying(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    return true;

                case 17:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean isCurrent;
                        if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
                        {
                            isCurrent = true;
                        }
                        else
                        {
                            isCurrent = false;
                        }
                        if (isCurrent)
                        {
                            audioService.startIndex = 0;
                            audioService.setStartPlaying(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    return true;

                // For the service's current track, the service also seeks to 0. Other rows only
                // have their stored cache progress cleared. The rows redraw only when something
                // was reset.
                case 18:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean isCurrent;
                        if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
                        {
                            isCurrent = true;
                        }
                        else
                        {
                            isCurrent = false;
                        }
                        if (isCurrent)
                        {
                            audioService.startIndex = 0;
                            audioService.setStartPlaying(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUrl(position), 0);
                            progressReset = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUrl(position), 0);
                            progressReset = true;
                        }
                        if (progressReset)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return true;

                // Deletes through the bound cache service when available, otherwise through a
                // DELETE intent to AudioCacheService.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(item.url);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.dev.app.sample.player.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                deleteIntent.putExtra("com.dev.app.sample.player.extra.FROM_URI", item.url);

                                startService(deleteIntent);
                            }
                    }
                    return true;
            }
        }
        else
            return super.onContextItemSelected(menuItem);
    }

    /**
     * Inflates the controls stub, wires the click listeners, sets up the list, restores saved
     * fields and then obtains the playlist. When the manager is idle, an expandable list is loaded
     * from its saved copy and a fixed list is built from resources right away. When the manager is
     * busy, its broadcasts deliver the list later. The theme is applied last, once all views
     * exist.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title
        setToolbarTitle(R.string.Audio377129_activity_title);
        Intent intent;
        // The stub is inflated before the button lookups below, because those views live in the
        // inflated layout.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated layout keep its own id.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }
        // Set the play/pause buttons' listeners
        if (playButton == null)
            playButton = ((ImageButton)findViewById(R.id.play));
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = ((ImageButton)findViewById(R.id.pause));
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Set the previous button on click listener
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        // Set the next button on click listener
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Create the recycler adapter
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not resize the list view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        int maxAge;
        boolean stopped = false;

        // Keeps a themeId that is already set.
        if (themeId == -1)
            themeId = AppInfo.getDefaultTheme(this);
        // Check if we saved anything in instance state
        if (savedInstanceState != null)
        {
            // Restoring the info dialog or a pending info request sets stopped, which forces max
            // age 0 for the playlist load below.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            stopped = showingTrackInfo;
            // The keys are the ones onSaveInstanceState writes.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
            if (pendingItem != null)
                stopped = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            stopped = false;
        // Check if we received a message about which track to play
        intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent; a value of 0 or more is played once the service and the
            // playlist are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        resumeFromStart = false;
        // ---- Get the playlist
        if (! Audio377129_PlaylistManager.isLoading(this))
        {
            // First we need to find out if the list is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio377129_track_types,
                    R.array.Audio377129_track_files);
            // If so, load the saved copy of the playlist
            if (playlistExpandable)
            {
                // An expandable list offers the refresh menu item.
                needRefresh = true;
                // Example: on a fresh start the saved copy may be up to 86400000 ms (24 hours)
                // old; when restoring a pending info request, 0 is passed.
                maxAge = 0;
                if ((showingTrackInfo) || (stopped))
                    maxAge = 0;
                else
                    maxAge = 86400000;
                startPlaylistLoad(maxAge);
            }   // end if playlist is expandable
            else
            {
                // This is not an expandable list
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio377129/playlist_844024_532887_377129";
                expander = expander.withResources(this, R.array.Audio377129_track_files, R.array.Audio377129_track_titles, R.array.Audio377129_track_descriptions, R.array.Audio377129_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;

                expander.playlistMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // Add an ID showing which class this playlist is used to represent
                expander.className = getClass().getName();
                
                // A fixed list is ready at once, so the adapter is filled here without waiting for
                // any broadcast.
                playlist = expander.build();
                updateRecyclerAdapter();
            }
        } 
        else 
        {
            // The Playlist Manager already worked on this list
            if (savedInstanceState == null)
            {
                // A recreated activity keeps its saved flags; only a fresh one recomputes them.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio377129_track_types,
                        R.array.Audio377129_track_files);
                needRefresh = playlistExpandable;
            }

            // Show the progress if the Playlist Manager is still expanding it
            if (Audio377129_PlaylistManager.isExpanding(this) == true)
            {
                startRefreshAnimation();
            }
        }

        // The volume keys control media volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Remember the display rotation
        WindowManager manager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // ---- Apply theme
        applyTheme(-1);
    }

    /**
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the info task. Dialog 2 is
     * the track info dialog, with its own inflated view kept in trackInfoView for onPrepareDialog
     * to fill.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default:
                return super.onCreateDialog(id);

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // The cancel clears state and removes the dialog only while a task runs.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(@SuppressWarnings("unused") DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            // Case 2 falls out of the switch into the code below, which builds the track info
            // dialog.
            case 2:
        }
        // A fresh view is inflated for each created dialog, and trackInfoView always points at the
        // latest one.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public final void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which) {
                showingTrackInfo = false;
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public final void onCancel(@SuppressWarnings("unused") DialogInterface dialog) {
                showingTrackInfo = false;
            }
        }).create();

    }

    /**
     * The share item is pinned as an action when allowed, and refresh is kept only when
     * needRefresh. A refresh animation requested earlier starts now, because refreshItem exists at
     * this point.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null)
            {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null)
                {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Removing the item also nulls refreshItem, so later startRefreshAnimation calls only set
        // progressPending.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshAnimation();
        }
        else
        {
            // We need to remove this option
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info task and drops the service reference; unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The shuffle items leave handled false, so the superclass also sees them after the mode
     * changes. The repeat items act only when a playlist exists. Anything left unhandled goes to
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            default:
                handled = false;
                break;

            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;

            case R.id.refresh:
                handled = true;
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Shuffle changes from the menu pass no text, so no toast appears.
            case R.id.shuffle_mode_off:
                handled = false;
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                handled = false;
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            // Without a playlist the repeat item falls through to the superclass and the mode is
            // not stored.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;

            // The share text prefers the service's now-playing text plus the URL of a remote
            // current item. Otherwise it describes the playlist's current item, and with nothing
            // to say it uses the app name.
            case R.id.share:
                String text = "";
                String nowPlaying;
                text = "";
                // Example: now playing "Song" from a remote URL gives the listening_to text, a
                // space, then the URL.
                if ((audioService != null) && (audioService.hasTrack()))
                {
                    nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
                    {
                        text = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote()))
                    {
                        String prefix = text;
                        if (text.length() > 0)
                        {
                            prefix = text + " ";
                        }
                        text = prefix + currentItem.url;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, themeId)});
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    /**
     * Dialog 2 fills each section from the trackInfo fields, hiding heading, divider and text
     * together when a value is empty. Dialog 3 starts the info fetch for pendingItem: stream info
     * for live streams not marked bad, asset info for packaged files, and remote file info
     * otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // After recreation the view may be fresh, so the content is rebuilt from the saved
            // fields on every prepare.
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = trackInfoTitle;
                    if ((title != null) && (title.length() > 0)) {
                        titleText.setText(title);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                View artistView = trackInfoView.findViewById(R.id.artist_text);

                TextView artistText = (TextView) artistView;
                String artist = trackInfoArtist;
                if ((artist != null) && (artist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                View albumView = trackInfoView.findViewById(R.id.album_text);

                TextView albumText = (TextView) albumView;
                String album = trackInfoAlbum;
                if ((album != null) && (album.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(album);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                View yearView = trackInfoView.findViewById(R.id.year_text);

                TextView yearText = (TextView) yearView;
                String year = trackInfoYear;
                if ((year != null) && (year.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(year);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);

                TextView shoutcastText = (TextView) shoutcastView;
                String shoutcast = trackInfoShoutcast;
                if ((shoutcast != null) && (shoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(shoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                View descriptionView = trackInfoView.findViewById(R.id.description_text);

                TextView descriptionText = (TextView) descriptionView;
                String description = trackInfoDescription;
                if ((description != null) && (description.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(description);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the description has been laid
                        // out, when the offset can be reached.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, Audio377129.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // Only dialogs 2 and 3 need preparing.
            if (id != 3) {
                return;
            }
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream whose URL last failed shows the item's own info with empty
                // metadata instead of querying the stream again.
                if (item.source.isLiveStream()) {
                    if (isNewUrl(item.url)) {
                        pendingItem = item;

                        StreamInfoCallbacks streamCallbacks = new StreamInfoCallbacks(item);
                        ArtworkTask artworkTask = new ArtworkTask(streamCallbacks);
                        infoTask = artworkTask;
                        artworkTask.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item;

                    FileInfoCallbacks fileCallbacks = new FileInfoCallbacks(item);
                    String folder;
                    String path;
                    // Packaged assets are opened through the AssetManager, because they have no
                    // plain file path.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(fileCallbacks);
                        infoTask = assetInfoTask;
                        try {
                            String url = item.url;
                            folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and URL "a.mp3" give "music/a.mp3". A null
                            // or empty folder uses the URL alone.
                            if ((folder != null) && (!"".equals(folder))) {
                                path = folder + "/" + url;
                            } else {
                                path = url;
                            }
                            AssetFileDescriptor descriptor
                                    = getAssets().openFd(path);
                            assetInfoTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                Runnable errorRunnable = new Runnable() {
                                    public final void run() {
                                        removeDialog(3);
                                        showToast(getString(R.string.remote_metadata_error));
                                    }
                                };
                                handler.post(errorRunnable);
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(fileCallbacks);
                        infoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.url});
                    }
                }
            } else if (handler != null) {
                Runnable noItemRunnable = new Runnable() {
                    public final void run() {
                        removeDialog(3);
                        showToast(getString(R.string.metadata_could_not_get_metadata));
                    }
                };
                handler.post(noItemRunnable);
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem;
        MenuItem shuffleChoice;
        int repeatItemId;

        shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                int itemId = shuffleMode == Playlist.PlaylistMode.SEQUENTIAL ?
                            R.id.shuffle_mode_off :
                            R.id.shuffle_mode_on;
                shuffleChoice = shuffleMenu.findItem(itemId);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // An unexpected mode falls to the off item, the same as OFF.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                }
                MenuItem repeatChoice = repeatMenu.findItem(repeatItemId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the context groups from setAsWithPermission, with group 3 mapped to
     * alarm type 4. An empty result array, as when the request is interrupted, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // Check to see if the permission was granted by the user
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsType(pendingPosition, 1);
                }
                break;

            case 2:
                // Check to see if the permission was granted by the user
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsType(pendingPosition, 2);
                }
                break;

            case 3:
                // Check to see if the permission was granted by the user
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsType(pendingPosition, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }   // end switch on the code
        // The pending fields are cleared for every request code, including codes handled by the
        // superclass.
        pendingType = -1;
        pendingPosition = -1;
    }   // end onRequestPermissionsResult method

    /**
     * For an expandable list, the EXPANDED status triggers a new expansion and SAVED reloads the
     * saved copy with a 24-hour max age; any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.refresh();
            // The status is read from the manager for this activity, so it reflects whatever the
            // manager last finished.
            final PlaylistStatus status = Audio377129_PlaylistManager.getStatus(Audio377129.this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Go ahead and start loading
                final int timeout = 60 * 60 * 1000 * 24;
                startPlaylistLoad(timeout);
            }
        }   // end if the playlist is expandable
    }   // end onRestart() method

    @Override
    protected void onRestoreInstanceState(@SuppressWarnings("unused") Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    /**
     * Flagged here, before recreation; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the info dialog state, the bad URL and the menu flags so onCreate can restore them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // last stored value is saved.
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the service with the START action when neither bound nor already binding. It then
     * registers the three receivers with LocalBroadcastManager, so only in-app broadcasts arrive,
     * and finally refreshes the controls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // Set the default player
        playerMode = PodcastPreferences.getPlayerType(this);
        // Now start and bind to the Audio Service
        if ((serviceBound == false) && (bindingRequested == false))
        {
            // We need to bind to the service
            bindingRequested = true;
            // PLAYER_TYPE 0 is the same player type the play button and the download-then-play
            // path send.
            final Intent intent = new Intent(
                    "com.dev.app.sample.player.audio.action.START", null, this,
                    AudioService.class);

            intent.putExtra("com.dev.app.sample.player.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if the previous onStop cleared it, which avoids double
        // registration.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dev.app.sample.player.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.sample.player.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.sample.player.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.sample.player.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.sample.player.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        // hook up the receiver for the set ringtone service
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.sample.player.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dev.app.sample.player.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        // hook up the receiver for the Playlist Manager service
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.sample.player.Audio377129.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dev.app.sample.player.Audio377129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dev.app.sample.player.Audio377129.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dev.app.sample.player.Audio377129.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dev.app.sample.player.Audio377129.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Refresh the playback UI
        refreshPlaybackUi();
    }
    
    /**
     * Saves an expandable list unless the manager is busy. It then cancels the cache task,
     * unbinds, stops the blink, unregisters the receivers and drops the cached title and seek bar
     * views, so the next refresh looks them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // Skipping the save while the manager is busy avoids a save request competing with a load
        // or expansion still in progress.
        if ((playlistExpandable) && (Audio377129_PlaylistManager.isBusy(this) == false))
            savePlaylist();
        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }
        // The service is unbound even when only a bind was requested, because bindService
        // registers the connection before it connects.
        if (serviceBound || bindingRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        // The blink stops; a paused track blinks again once the next onStart has bound the service.
        stopBlink();
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing titleView makes the next refreshPlaybackUi rewrite the title from the service.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A pColor of -1 means no swatch color, and the controls keep their background. The text color
     * always reaches applyTheme, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int pColor, int pTextColor)
    {
        if (pColor != -1)
        {
            toolbarColor = pColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }
        applyTheme(pTextColor);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio377129_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Asks the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 comes from showWriteSettingsPrompt. With access granted and a request
     * pending, setAsWithPermission continues, which may still ask for storage permission.
     * Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int result, Intent data)
    {
        switch (requestCode)
        {
            case 50: // we just returned from the get WRITE_SETTINGS permission screen request
                if (canWriteSettings())
                { // permission granted, continue setting up the ringtone, etc
                    // Both fields must be set; a settings result with nothing pending does
                    // nothing.
                    if ((pendingType != -1) && (pendingPosition != -1))
                       setAsWithPermission(pendingType, pendingPosition);
                }
                else
                {
                    // The user didn't grant permission, so clear the stored type and position
                    pendingType = -1;
                    pendingPosition = -1;
                }

        }
        super.onActivityResult(requestCode, result, data);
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
     * Receives the outcome of the stream ArtworkTask for one item. Every UI effect is posted to
     * the handler, and a found result goes through showTrackInfo with the stream metadata.
     */
    private final class StreamInfoCallbacks implements AudioInfoListener
    {
        private final AudioItem item;

        public StreamInfoCallbacks(AudioItem _item)
        {
            this.item = _item;
        }

        /**
         * Failure clears the request and removes the progress dialog before the toast.
         */
        public final void onAudioInfoFailed(AudioItem audioItem, TrackMetadata metadata)
        {
            Runnable runnable = new Runnable()
            {
                public final void run()
                {
                    removeDialog(3);
                    infoTask = null;
                    pendingItem = null;
                    showToast(getString(R.string.metadata_error));
                }
            };
            handler.post(runnable);
        }

        public final void onBadResponse(String url)
        {
            // Remembering the url makes isNewUrl refuse the same stream next time;
            // onFoundAudioInfo clears it.
            lastBadUrl = url;
            Runnable runnable = new Runnable()
            {
                public final void run()
                {
                    removeDialog(3);
                    showToast(getString(R.string.metadata_error));
                }
            };
            handler.post(runnable);
        }

        /**
         * A successful answer clears the remembered bad URL, so this stream can be queried again
         * later.
         */
        public final void onFoundAudioInfo(AudioItem audioItem, TrackMetadata metadata)
        {
            lastBadUrl = null;
            showTrackInfo(item, metadata);
        }

        public final void onGotAudioInfo(AudioItem audioItem, TrackMetadata metadata)
        {
        }

        public final void onError(final String error)
        {
            Runnable runnable = new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    String errorMessage = getString(R.string.metadata_error_with_return, new Object[]{error});
                    showToast(errorMessage);
                }
            };
            handler.post(runnable);
        }
    }

    /**
     * Receives the outcome of the asset and remote file info tasks. A result fills the dialog
     * fields from the returned item and opens dialog 2; failures remove the progress dialog and
     * show a toast.
     */
    private final class FileInfoCallbacks implements AudioInfoListener
    {
        private final AudioItem item;

        public FileInfoCallbacks(AudioItem _item)
        {
            this.item = _item;
        }

        public final void onAudioInfoFailed(AudioItem audioItem, TrackMetadata metadata)
        {
            Runnable runnable = new Runnable()
            {
                public final void run()
                {
                    removeDialog(3);
                    infoTask = null;
                    pendingItem = null;
                    showToast(getString(R.string.metadata_error));
                }
            };
            handler.post(runnable);
        }

        public final void onBadResponse(String url)
        {
            Runnable runnable = new Runnable()
            {
                public final void run()
                {
                    removeDialog(3);
                    infoTask = null;
                    pendingItem = null;
                    showToast(getString(R.string.metadata_item_has_no_information));
                }
            };
            handler.post(runnable);
        }

        public final void onFoundAudioInfo(AudioItem audioItem, TrackMetadata metadata)
        {
        }

        /**
         * The tags come from the returned item, but the description comes from the playlist item,
         * because the file info does not supply it.
         */
        public final void onGotAudioInfo(final AudioItem result, TrackMetadata metadata)
        {
            if (handler != null)
            {
                Runnable runnable = new Runnable()
                {
                    public final void run()
                    {
                        removeDialog(3);
                        infoTask = null;
                        pendingItem = null;
                        // Fill in the track info read from the file
                        trackInfoTitle = result.title;
                        trackInfoArtist = result.artist;
                        trackInfoAlbum = result.album;
                        trackInfoYear = result.year;
                        trackInfoShoutcast = "";
                        // The stream section is set to empty, so onPrepareDialog hides it for
                        // files.
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }   // end run() method
                };
                handler.post(runnable);
            }   // end if the handler is not null
        }

        public final void onError(final String error)
        {
            Runnable runnable = new Runnable()
            {
                public final void run()
                {
                    removeDialog(3);
                    infoTask = null;
                    pendingItem = null;
                    String errorMessage = getString(R.string.metadata_error_with_return, new Object[]{error});
                    showToast(errorMessage);
                }
            };
            handler.post(runnable);
        }
    }


    /**
     * Clears the request at once, then posts the work that fills the dialog fields and shows
     * dialog 2. A real stream result adds its title and a status, listeners, peak, max and bitrate
     * block to the stream section. Empty metadata leaves only the item's title and description.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata mediaSource)
    {
        infoTask = null;
        pendingItem = null;
        if (handler == null)
            return;

        final Runnable runnable = new Runnable()
        {
            @Override
            public final void run()
            {
                removeDialog(3);
                // Check if we have a media source
                final String sourceInfo;
                // TrackMetadata.empty() is compared by reference, so only that exact object counts
                // as no source.
                if ((mediaSource != null) && (mediaSource != TrackMetadata.empty()))
                {
                    // We have a media source. Build its source info
                    final String nl = System.getProperty("line.separator");
                    final StringBuilder sb = new StringBuilder();
                    // Get the title
                    String title = mediaSource.getTitle();
                    // Example: item title "Radio" and stream title "Song" give "Radio", two line
                    // separators, then "Song". An empty stream title keeps "Radio".
                    if (title.length() > 0)
                    {
                        sb.append(item.title).append(nl).append(nl).append(mediaSource.getTitle());
                        trackInfoTitle = sb.toString();
                        sb.setLength(0);
                    }
                    else
                        trackInfoTitle = item.title;

                    // Build a string based on the media source
                    sb.append(getString(mediaSource.status == 0 ?
                        R.string.metadata_status_offline : R.string.metadata_status_online));
                    sb.append(nl).append(getString(R.string.metadata_current_listeners,
                            new Object[]{mediaSource.currentListeners, mediaSource.uniqueListeners}))
                            .append(nl).append(getString(R.string.metadata_peak_listeners,
                            new Object[]{mediaSource.peakListeners}))
                            .append(nl).append(getString(R.string.metadata_max_listeners,
                            new Object[]{mediaSource.maxListeners}))
                            .append(nl).append(getString(R.string.metadata_bitrate,
                            new Object[]{mediaSource.bitrate}));
                    sourceInfo = sb.toString();
                }
                else
                {
                    // Empty source info
                    trackInfoTitle = item.title;
                    sourceInfo = "";
                }
                // Set the other values to empty strings
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoShoutcast = sourceInfo;
                trackInfoDescription = item.description;
                
                // Set the scroll offset
                trackInfoScrollY = 0;
                // Display the dialog
                showingTrackInfo = true;
                showDialog(2);

                isNewUrl(item.url);
            }
        };

        handler.post(runnable);
    }

}
