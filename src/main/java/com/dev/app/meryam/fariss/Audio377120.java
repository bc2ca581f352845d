/*
 * Drives a playlist screen for audio tracks. It builds or loads a Playlist, shows it in a
 * RecyclerView through PlaylistAdapter, and controls playback by binding to AudioService and
 * starting it with action intents. Results flow back as local broadcasts from the playback service
 * and the playlist manager, and inner receivers turn them into seek bar, title and play/pause
 * updates. Shuffle and repeat modes are kept in shared preferences and copied into both this
 * screen's list and the service's list. Context menu actions set a track as a ringtone,
 * notification or alarm after a two-step permission flow, share it, show its metadata in a dialog,
 * or drive the cache service. onStart binds the service and registers the receivers, and onStop
 * undoes both, so service and broadcast handling work only while the screen is started.
 */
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

public class Audio377120 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener, View.OnClickListener {
    private static boolean defaultEnabled = true;
    
    /**
     * One checker shared by every instance of this screen; isParentReachable asks it whether the
     * parent screen can be reached for the material theme name.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    // Default theme color
    int themeColor = -1;

    // Toolbar swatch color
    private int toolbarColor;

    // Status text (first line below track name)
    private String statusText;

    // Store these request because we can't test for permission synchronously
    private int pendingRequestCode = -1;
    /**
     * pendingRequestCode holds the sound type being requested (1 ringtone, 2 notification, 3
     * alarm) and pendingTrackIndex the track it applies to. Both are -1 when nothing is pending,
     * and every grant, denial or cancel path resets them to -1.
     */
    private int pendingTrackIndex = -1;

    // Handler for posting dialog updates
    private final Handler handler = new Handler();

    // Request code for the write settings screen
    private final int PERMISSION_WRITE_SETTINGS = 50;

    // Dialog ids
	static final int GETTING_INFO_DIALOG = 3;
	/**
	 * Ids for the managed showDialog / onCreateDialog / onPrepareDialog flow. GETTING_INFO_DIALOG
	 * is the spinner shown while metadata is fetched, and TRACK_INFO_DIALOG is the dialog that
	 * shows the result.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Inflated in onCreateDialog and filled in onPrepareDialog. onSaveInstanceState also reads its
	 * scroll view so the description scroll offset survives recreation.
	 */
	private View trackInfoView;

    // Track info dialog
	boolean showingTrackInfo;

	/**
	 * Text for the track info dialog. showTrackInfo sets it, and it is saved to and restored from
	 * the instance bundle so the dialog can be rebuilt after rotation. showTrackInfo sets artist,
	 * album and year to empty strings, and onPrepareDialog hides empty sections.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
	String trackInfoShoutcast, trackInfoDescription;
	/**
	 * Vertical scroll offset of the info dialog; showTrackInfo resets it to 0 for each new dialog,
	 * and onPrepareDialog reapplies it through a posted scroll.
	 */
	int trackInfoScrollY;
	/**
	 * Last live-stream URL whose metadata probe failed; isNewUrl compares against it so the same
	 * stream is not probed again. Declared volatile, so a write made from a task callback is
	 * visible to the UI thread.
	 */
	volatile String lastFailedUrl;
	/**
	 * Track whose info was requested. It is set before showDialog(GETTING_INFO_DIALOG) and read in
	 * onPrepareDialog to start the fetch. It is saved as a parcelable so the fetch restarts after
	 * recreation, and it is cleared when info arrives, the fetch fails or the spinner is
	 * cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Fetch running for pendingItem; cancelling the spinner dialog or destroying the activity
	 * cancels it with interruption allowed.
	 */
	InfoTask pendingInfoTask;

    // Saved state
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the playlist and the service are ready (see
     * refreshAdapter and the playback connection). onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set while a configuration change retains state and cleared again in onPause.
     */
    private boolean configChanging;

    // Menu items (that may not be always visible)
    private MenuItem refreshMenuItem;

    // Menu options
    private boolean progressWhenReady;
    /**
     * progressWhenReady records that the refresh spinner should appear once the refresh menu item
     * exists. needRefresh keeps the refresh item in the options menu and is set when the playlist
     * can be expanded. Both are carried through the instance bundle.
     */
    private boolean needRefresh;

    // Playlist containing streaming URLs
    private Playlist playlist;

    // Listener for cache changes
    private CacheListener cacheListener;

    // RecyclerView container for the list
    protected RecyclerView recyclerView;

    // Layout manager for the recycler view
    protected LinearLayoutManager layoutManager;

    // Live content panel views
    private ImageButton playButton;
    /**
     * Control views are looked up lazily by id and cached. onStop and playTrack null some of them
     * so the next use looks them up again in the current layout.
     */
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Sound menu items
    private boolean ringtoneEnabled = true;
    /**
     * The three sound flags gate both the context menu entries and their handlers in
     * onContextItemSelected; the ringtone entry also requires a telephony device.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    // Share menu and menu item
    private boolean shareEnabled = true;
    /**
     * shareEnabled gates the per-track share entry in the context menu; shareMenuVisible keeps the
     * share action in the options menu, which is removed otherwise.
     */
    private boolean shareMenuVisible = true;

    // Service references
    private AudioService audioService;
    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind that was requested but has not connected yet. Together with serviceBound it
     * keeps onStart from binding twice, and onStop unbinds if either flag is set.
     */
    private boolean serviceStarting = false;

    // Cache service reference
    private AudioCacheService audioCacheService;
    /**
     * Tracks the cache connection; only onServiceConnected and onServiceDisconnected change it.
     */
    private boolean cacheServiceBound;

    // Action bar icons colors
    private int activeTint = 0xdfffffff;
    /**
     * Tint for icons of modes that are on (activeTint) and off (inactiveTint). applyThemeColors
     * recomputes both, deriving the inactive tint from the active one when a toolbar theme exists.
     */
    private int inactiveTint = 0xdfffffff;

    // Currently selected player type
    private PlayerType playerType = PlayerType.STREAM;

    // Receivers for Audio Service broadcasts
    private AudioServiceReceiver audioServiceReceiver;

    // Receiver for SetRingtoneService broadcasts
    private SetRingtoneReceiver ringtoneReceiver;

    // Receiver for PlaylistManager broadcasts
    private PlaylistManagerReceiver playlistReceiver;

    // Local broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    // Cache synchronization task
    private CacheSyncTask cacheTask;

    // Index of track to play on start
    private int autoPlayTrack = -1;

    // Toast and resources
    private Toast toast = null;

    // Blink state of the current time view
    private boolean blinkVisible = false;

	// Last display rotation
	private int displayRotation = -1;

	// Reference for playback service control
    private ServiceConnection playbackConnection = new ServiceConnection() {

    	@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
    		// The binder exposes the service through serviceRef. Each later use of audioService in
    		// this callback checks it for null first.
    		ServiceBinder binder = (ServiceBinder)service;
    		audioService = (AudioService)binder.serviceRef.get(); 
            serviceBound = true;
            
			// Refresh the controls now that the service is known; before the bind, updateSeekBar
			// can only show the idle, disabled state.
			updateSeekBar();

            // Update blink visibility
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.State.Paused) {
				// Blink the position
				if (progressBlinker != null) {
					progressBlinker.start();
				}
            }

    		// Update playlist and resume controls
    		if (playlist != null && audioService != null) {
    			// Reconcile the lists. If the service already holds a list equivalent to ours,
    			// this screen adopts the service's instance so both share the current index and
    			// player state. If the service holds no list or an empty one, it receives ours. A
    			// non-empty list that differs is left alone.
    			Playlist serviceList = audioService.getPlaylist();
    			if (serviceList != null && serviceList.size() != 0) {
    				if (playlist.isSameAs(serviceList)) {
	    				// Already selected
	    				playlist = serviceList;
	    	    		// The startIndex 0 / setStartPlaying(false) pair follows every hand-over
	    	    		// of a list between this screen and the service.
	    	    		audioService.startIndex = 0;
	    	    		audioService.setStartPlaying(false);

	    	            // The adapter must show the adopted instance, or its current-track
	    	            // highlight would follow the old object.
	    	            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			            if (adapter != null) {
		    	            adapter.setPlaylist(serviceList);
			            }
    				}
		        }
    			else {
    				audioService.setPlaylist(playlist);
		    		audioService.startIndex = 0;
		    		audioService.setStartPlaying(false);
    			}
    			
        		// A track index from the launch intent takes priority over autoPlayPending. Both
        		// are consumed here so a later reconnect does not replay. playTrack resolves the
        		// track through the adapter, so if refreshAdapter has not run yet nothing plays,
        		// yet the request is still cleared.
        		if (autoPlayTrack >= 0) {
					// Start playing the selected track
                	playTrack(autoPlayTrack);
            		autoPlayTrack = -1;
            		autoPlayPending = false;
        		}
        		else if (autoPlayPending) {
            		playTrack(0);
            		autoPlayPending = false;
        		}
    		}

			// Synchronize modes with indicators
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

    	@Override
		public void onServiceDisconnected(ComponentName name) {
    		// Only the bound flag changes here; audioService itself is cleared in onDestroy.
    		serviceBound = false;
        }
    };

	// Service connection for cache service binding
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Same binder pattern as the playback connection: the service instance comes from
			// serviceRef.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;

			// The cache service first switches to the shared cache data file and then loads this
			// screen's own cache file, in that order.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadCacheFile("Audio377120_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	// The cache listener is dropped along with the binding.
        	cacheServiceBound = false;
    		cacheListener = null;
        }
    };

    // Blink handler to give a blink effect to the current time while paused
    private BlinkHandler progressBlinker = new BlinkHandler(new Runnable() {
		@Override
		public void run() {
            // Each call flips the current-time view between visible and invisible. Because the
            // last flip may leave it hidden, stopBlink forces it visible after stopping the
            // blinker.
            if (currentTimeView != null) {
            	// Toggle visibility
            	currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            	blinkVisible = !blinkVisible;
            }
		}
	});

	// Runnable for updating the progress bar while playing
    private Runnable progressUpdater = new Runnable() {

      // Polls the service about once a second while it plays. A position of -1 resets the time
      // text to 0:00. The runnable re-posts itself on the seek bar only while isPlaying() holds,
      // so it stops by itself on pause or stop until updateSeekBar posts it again.
      @Override
      public void run() {
          if (audioService != null) {

          		if (seekBar != null) {
	              // Nothing runs when seekBar is null, which is the case after onStop releases it.
	              int position = audioService.getPosition();
	              if (position != -1) {
	                seekBar.setProgress(position);
	                setCurrentTime(TimeFormatter.format(position));
	              }
	              else {
	                seekBar.setProgress(position);
	                setCurrentTime("0:00");
	              }

	              // Re-posting stops as soon as the service reports it is not playing.
	              if (audioService.isPlaying()) {
	                seekBar.postDelayed(this, 1000);
	              }
	          }
          }
      }
    };

	// Build a "Now Playing" string from an audio item
	private String buildNowPlayingText(AudioItem item) {
		// Starts empty; a null item, or one with neither title nor URL, passes an empty string to
		// the listening_to wrapper at the end.
		String nowPlaying = "";

		if (item != null) {
			String title = item.title;

			// A title is required before any metadata is used; without one only the URL is shown.
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				// Builds "title (artist, album, year)" with missing parts dropped and the commas
				// placed only between the parts present. Example: title "Song", artist "A", no
				// album, year "1999" gives "Song (A, 1999)"; with album only it gives "Song
				// (Album)". With no metadata at all the result is just "Song".
				if (haveArtist || haveAlbum || haveYear) {
					nowPlaying = title + " (";
					if (haveArtist) {
						nowPlaying += artist;
						if (haveAlbum) {
							nowPlaying += ", " + album;
						}
						if (haveYear) {
							nowPlaying += ", " + year;
						}
					}
					else if (haveAlbum) {
						nowPlaying += album;
						if (haveYear) {
							nowPlaying += ", " + year;
						}
					}
					else if (haveYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				else {
					nowPlaying = title;
				}
				
				if (item.isRemote()) {
					// Append base URL
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.url;
				}
			}
			else { 
				// Untitled items fall back to their URL; an empty URL leaves the text empty.
				String url = item.url;
				if (url != null && url.length() > 0) {
					nowPlaying = item.url;
				}
			}
		}
			
		// The assembled text is substituted into the localized listening_to string, which is what
		// sharing sends.
		nowPlaying = getString(R.string.listening_to, nowPlaying);
		return nowPlaying;
	}

	// Check storage permission for selected operation
	private void checkStoragePermissionAndSet(int requestCode, int index) {
    	// Save request parameters
    	pendingRequestCode = requestCode;
    	// requestCode serves as both the sound type selector and the Android permission request
    	// code, so onRequestPermissionsResult can route a grant back to the same sound type.
    	pendingTrackIndex = index;

		String dangerous = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	    // Without WRITE_EXTERNAL_STORAGE the method asks and returns. The saved pair is then
	    // consumed by onRequestPermissionsResult or cleared by the dialog's cancel paths.
	    if (ContextCompat.checkSelfPermission(this, dangerous) != PackageManager.PERMISSION_GRANTED) {
	    	// Explain why we need the permission, then request it
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, dangerous)) {
				String message = getString(R.string.file_save_permission_request);
	        	// When the system says a rationale should be shown, the user confirms first; the
	        	// permission is only requested after OK.
	        	showConfirmDialog(
	        		message,
	        		new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
						        // The field pendingRequestCode is read here, not the parameter,
						        // because this listener runs later when the user answers.
						        ActivityCompat.requestPermissions(
						        		Audio377120.this, 
						        		new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
						        		pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel call to setItemAsSound later
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}									
						}
	        		},
	        		new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancel call to setItemAsSound later
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
	        		});
	        }
	        else {
           		// No explanation needed; request the permission
	            ActivityCompat.requestPermissions(
	            		this, 
	            		new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
	            		requestCode);
	        }
	        return;
	    }

    	// Permission is already available, set as ringtone/alarm/notification
    	switch (requestCode) {
    	// Codes other than 1, 2 or 3 select no sound type, but the pending pair is still cleared
    	// below.
    	case 1:
    		setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
    		break;
    	case 2:
    		setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
    		break;
    	case 3:
    		setItemAsSound(index, RingtoneManager.TYPE_ALARM);
    		break;
    	}

    	// Clear pending request
    	pendingRequestCode = -1;
    	pendingTrackIndex = -1;
	}

	// Load playlist asynchronously from persistent storage
	private void loadPlaylist(long expiration) {
		// Asks the playlist manager service to load the saved JSON playlist. expiration is a
		// maximum file age in milliseconds (86400000 is 24 hours). The result arrives later as a
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
		Intent intent = new Intent("com.dev.app.sample.player.Audio377120.PlaylistManager.action.LOAD", null, this, Audio377120_PlaylistManager.class);
		intent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.FILENAME", "Audio377120_playlist.json");
		intent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
		startService(intent);
	}
    
	/**
	 * Clears the pending fetch first, so onSaveInstanceState no longer saves it. The dialog work
	 * is posted to the main handler so it runs on the UI thread whatever thread the task callback
	 * used.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		pendingInfoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
			@Override				
			public void run() {
				// The spinner is removed, not just dismissed, so the next request builds a fresh
				// one.
				removeDialog(GETTING_INFO_DIALOG);
				String title = "", album = "", artist = "", year = "";
				String shoutcast = "";
		
				// TrackMetadata.empty() is compared by identity and marks a failed or skipped
				// probe. With real metadata, the stream's title is appended below the track title
				// after two line breaks, and the online/offline status, listener counts, peak, max
				// and bitrate fill the shoutcast section line by line.
				if (metadata != null && metadata != TrackMetadata.empty()) {
					String separator = System.getProperty("line.separator");
		
					// Metadata info
				    if (metadata.getTitle().length() > 0) {
				    	title = item.title + separator + separator + metadata.getTitle();
				    }
				    else {
				    	title = item.title;
				    }
				    // A non-zero status value selects the online status text.
				    shoutcast += getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + 
				    		separator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
				    		separator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
				    		separator + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
				    		separator + getString(R.string.metadata_bitrate, metadata.bitrate);
				}
				else {
					// Track info
					title = item.title;
				}
				// These fields feed onPrepareDialog and are what onSaveInstanceState persists.
				trackInfoTitle = title;
				trackInfoShoutcast = shoutcast;
				trackInfoArtist = artist;
				trackInfoAlbum = album;
				trackInfoYear = year;
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
		
				// showingTrackInfo must be true before showDialog, because onPrepareDialog only
				// fills the view when it is set.
				showingTrackInfo = true;
				showDialog(TRACK_INFO_DIALOG);
		
				isNewUrl(item.url);
			  }
			});
		}
	}

	// Update the shuffle action bar icon
	private void updateShuffleIndicator(Playlist.PlaylistMode shuffle) {
		// SHUFFLE only retints the current drawable; SEQUENTIAL and any other value reset the
		// image to the plain shuffle icon and apply the inactive tint.
		ImageButton shuffleIcon = (ImageButton)findViewById(com.dev.app.meryam.fariss.R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			switch (shuffle) {
			case SEQUENTIAL:
				shuffleIcon.setImageDrawable(getResources().getDrawable(
						com.dev.app.meryam.fariss.R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIcon.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIcon.setImageDrawable(getResources().getDrawable(
						com.dev.app.meryam.fariss.R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
    
	// Set shuffle mode
	private void setShuffleMode(Playlist.PlaylistMode shuffle, String toastMessage) {
		// The mode is written to this screen's list and, separately, to the service's list.
		// Choosing SHUFFLE reorders this screen's list first.
		if (playlist != null) {
			playlist.playlistMode = shuffle;
			if (shuffle == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null; 
		if (serviceList != null) {
			serviceList.playlistMode = shuffle;
			// The service's list is reshuffled only when we have no list or hasSameOrder reports
			// that its order differs from ours. When both share an order, for example the same
			// instance, a second shuffle is skipped.
			if (shuffle == Playlist.PlaylistMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
				serviceList.shuffle();
			}
		}
		updateShuffleIndicator(shuffle);
		
		// Save shuffle as preference
		SharedPreferences prefs = getPlaylistPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored as the enum name and read back with valueOf, so renaming a constant makes
				// old saved values throw on read.
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	// Update the repeat action bar icon
	private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
		// OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in
		// the active tint, and ALL_TRACKS the plain icon in the active tint.
		ImageView repeatIcon = (ImageView)findViewById(com.dev.app.meryam.fariss.R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (repeat) {
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(
                        com.dev.app.meryam.fariss.R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(
                		com.dev.app.meryam.fariss.R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(
                        com.dev.app.meryam.fariss.R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, com.dev.app.meryam.fariss.R.attr.colorPrimary));
                repeatIcon.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            default:
            	// Restore icon
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
            	break;
			}
		}
	}

	// Set repeat mode
	private void setRepeatMode(Playlist.RepeatMode repeat, String toastMessage) {
		// Unlike shuffle, repeat reaches the service through its setRepeatMode method rather than
		// by editing the service's list.
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}	
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}
		updateRepeatIndicator(repeat);

		// Save repeat mode as preference
		SharedPreferences prefs = getPlaylistPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	// Show a confirmation dialog
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons report to okListener, which therefore must switch on the which code.
		// cancelListener covers dismissal by back press or an outside touch.
		android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
		android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create();
		alertDialog.show();
	}

	// Update the play/pause buttons as needed
	private void updatePlayPauseButtons(boolean playing) {
		// Playing counts only when the service holds this screen's playlist, so playback started
		// from another list shows the play button here. After each call at most one of play and
		// pause is visible.
		playing = playing && isPlaylistPlaying();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(com.dev.app.meryam.fariss.R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(com.dev.app.meryam.fariss.R.id.pause);
		}
		
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Determine if a cached file exists for the given cache path
	private boolean cachedFileExists(String path) {
		// Short-circuits on a missing cache service or an empty path before touching the file
		// system; the cache path is mapped through the cache service to a file location.
		return audioCacheService != null && path != null && path.length() > 0 
				&& new File(audioCacheService.getItemPath(path)).exists();
	}

	// Determine if this is a new URL to probe
	private boolean isNewUrl(String url) {
		// A null URL is never new; any other URL is new unless it equals the last one that failed.
		return (url != null && !url.equals(lastFailedUrl));
	}

	// Request system settings write permissions (API 23+ only)
	private void requestWriteSettingsPermission(int requestCode, int index) {
		// Set pending request parameters for use in onActivityResult()
		pendingRequestCode = requestCode;
		// Store the request first. The settings page returns through onActivityResult with
		// PERMISSION_WRITE_SETTINGS, which resumes at checkStoragePermissionAndSet using this
		// pair.
		pendingTrackIndex = index;
		
		// Ask if the user wants to allow the permission
		String message = getString(R.string.write_settings_permission_request);
    	// OK opens the system settings page; Cancel or dismissal drops the pending sound request.
    	showConfirmDialog(
    		message,
    		new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Go to the WRITE_SETTINGS screen
		                Intent writeSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
		                // The package URI opens the write-settings page for this app rather than
		                // the general list.
		                writeSettingsIntent.setData(Uri.parse("package:" + getPackageName()));
		                startActivityForResult(writeSettingsIntent, PERMISSION_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Cancel call to setItemAsSound later
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}									
				}
    		},
    		new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancel call to setItemAsSound later
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
    		});
	}

	// Bring the loaded playlist in line with the playlist of the playback service
	private void synchronizeServicePlaylist(Playlist loaded) {
		// Installs a freshly loaded list in the service while keeping the playing track. If the
		// service's list neither matches ours nor is equivalent to the loaded one, the method
		// returns without installing anything. If the service holds no list, the loaded one is
		// installed directly.
		if (audioService != null && loaded != null) {
			Playlist serviceList = audioService.getPlaylist(); 
			if (serviceList != null) {
				Playlist.sync();
				// The index is carried over only when the service's list no longer matches this
				// screen's list.
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSameAs(loaded)) {
						return;
					}
					// Use current track as starting index
					int index = serviceList.getCurrentIndex();
					// The service's index is trusted only if the item at that index is the
					// service's current item. Otherwise the current item is looked up in the
					// loaded list, first by item and then by URL. Example: the service plays the
					// item that now sits at index 2 of the loaded list, so 2 becomes the loaded
					// list's current index.
					if (index == -1 || !AudioItem.isSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = loaded.indexOf(item);
							if (index == -1) {
								index = loaded.indexOf(item.url);
							}
						}
						else {
							index = -1;
						}
					}
					// isValidIndex rejects -1 from a failed lookup, leaving the loaded list's own
					// current index untouched.
					if (loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}
				// The loaded list takes the service's live player state so its rows draw the
				// correct playing or paused mark.
				loaded.playerState = audioService.getState();
			}
			// Reached whether or not the service had a list, except for the early return above.
			audioService.setPlaylist(loaded);
			audioService.startIndex = 0;
		}
	}

	// Show a Toast
	private void showToast(String toastText) {
		// A single Toast is reused, so a new message replaces the text of the shown toast instead
		// of queuing another one.
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	// Apply theme colors
	private void applyThemeColors(int color) {
		// -1 means derive from the toolbar theme: if that theme attribute resolves, its primary
		// color becomes the active tint. If it does not resolve, activeTint keeps its previous
		// value, initially 0xdfffffff.
		if (color == -1) {
			int iconId = ThemeUtils.getAttrResourceId(this, com.dev.app.meryam.fariss.R.attr.toolbar_theme);
			if (iconId != 0) {
		    	int iconThemeId = ThemeUtils.getTheme(this, iconId);
				color = ThemeUtils.getPrimary(iconThemeId);
				activeTint = color;
			}
		}
		else {
			activeTint = color;
		}
		
		// The inactive tint starts equal to the active one and is derived from it through
		// ThemeUtils.getTint when the toolbar theme exists.
		inactiveTint = activeTint;
    	int iconId = ThemeUtils.getAttrResourceId(this, com.dev.app.meryam.fariss.R.attr.toolbar_theme);
    	if (iconId != 0) {
        	int iconThemeId = ThemeUtils.getTheme(this, iconId);
        	inactiveTint = ThemeUtils.getTint(iconThemeId, activeTint);
    	}
		 
		// Play, pause, prev, next, the title and both times take the active tint, while shuffle
		// and repeat take the inactive one. The indicator methods later retint those two per mode.
		ImageView img = (ImageView)findViewById(com.dev.app.meryam.fariss.R.id.play);
	    if (img != null) {
	    	img.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
	    }
	    img = (ImageView)findViewById(com.dev.app.meryam.fariss.R.id.pause);
	    if (img != null) {
	    	img.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
	    }
	    TextView text = (TextView)findViewById(com.dev.app.meryam.fariss.R.id.track_title);
	    if (text != null) {
	    	text.setTextColor(activeTint);
	    }
	    text = (TextView)findViewById(com.dev.app.meryam.fariss.R.id.time_current);
	    if (text != null) {
	    	text.setTextColor(activeTint);
	    }
	    img = (ImageView)findViewById(com.dev.app.meryam.fariss.R.id.prev);
	    if (img != null) {
	    	img.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
	    }
	    img = (ImageView)findViewById(com.dev.app.meryam.fariss.R.id.next);
	    if (img != null) {
	    	img.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
	    }
	    img = (ImageView)findViewById(com.dev.app.meryam.fariss.R.id.indicator_shuffle);
	    if (img != null) {
	    	img.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
	    }
	    img = (ImageView)findViewById(com.dev.app.meryam.fariss.R.id.indicator_repeat);
	    if (img != null) {
	    	img.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
	    }
	    text = (TextView)findViewById(com.dev.app.meryam.fariss.R.id.time_total);
	    if (text != null) {
	    	text.setTextColor(activeTint);
	    }
	}
    
	// Set item as ringtone or notification
	private void setItemAsSound(int index, int type) {
		// Preconditions are checked in order: external storage mounted, a playlist present, a
		// valid index, an item that is not a live stream, and telephony for ringtones. Each
		// failure shows a long toast, and an invalid index shows the same toast as a missing item.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(
								this, 
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), 
								Toast.LENGTH_LONG)
							.show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						// Ringtones need a phone; notification and alarm sounds are still allowed
						// without one.
						Toast.makeText(
								this, 
								R.string.unable_to_set_ringtone_on_wifi, 
								Toast.LENGTH_LONG)
							.show();
					}
					else {
			        	// Get the folder name too for online playlists
						String folder = playlist.folder;
						
						// Set the ringtone
				    	Intent intent = new Intent(this, SetRingtoneService.class);
				        // SetRingtoneService receives the item, the playlist folder and the
				        // RingtoneManager type; its outcome is broadcast to SetRingtoneReceiver.
				        intent.putExtra("com.dev.app.sample.player.SetRingtoneService.AUDIO_ITEM", item);
				        intent.putExtra("com.dev.app.sample.player.SetRingtoneService.AUDIO_FOLDER", folder);
				        intent.putExtra("com.dev.app.sample.player.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(
						this, 
						com.dev.app.meryam.fariss.R.string.error_could_not_get_selected_item, 
						Toast.LENGTH_LONG)
						.show();
				}
			}
			else {
				Toast.makeText(
					this, 
					R.string.error_no_playlist, 
					Toast.LENGTH_LONG)
					.show();
			}
		}
		else {
			 Toast.makeText(
				this, 
				getString(
					R.string.unable_to_set_no_external_storage, 
					getSoundTypeName(type)), 
				Toast.LENGTH_LONG)
			.show();
		}
	}
    
	// Set total time field
	private void setTotalTime(String time) {
		// Looked up lazily so the call works before or after the controls were inflated; nothing
		// happens if the view does not exist.
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(com.dev.app.meryam.fariss.R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	// Play a specific track
	private void playTrack(int index) {

		// The index is set on this screen's list before the service receives it. The track is
		// resolved through the adapter, so nothing plays until refreshAdapter has installed one.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
		AudioItem track = adapter != null ? adapter.getItem(index) : null;

		// Example: playTrack(3) with an adapter and a service reference sets index 3, hands over
		// the list and starts the service's play action with TRACK_INDEX 3.
		if (track != null && audioService != null) {
			// Set playlist
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setStartPlaying(false);
			
			// Build start intent
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dev.app.sample.player.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			
			// If not yet bound, wait for service connection to start playback,
			// otherwise start playback here.
			if (!serviceBound) {
				// If the service is not bound yet, bind with the same play intent and let
				// onServiceConnected refresh the controls; otherwise refresh them now.
				serviceStarting = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	// Set current time field
	private void setCurrentTime(String time) {
		// Lazy lookup as in setTotalTime.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(com.dev.app.meryam.fariss.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	// Shortcut for analytics event class name
	private static String analyticsEventName() {
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	// Get user-friendly name describing the sound type
	private String getSoundTypeName(int type) {
		// Maps a RingtoneManager type to its display name. Any other type throws
		// IllegalArgumentException, so callers must pass one of the three types.
		int typeId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			typeId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeId);
	}

	// Set the track title field
	private void setTrackTitle(String title) {
		// statusText is updated even when the view cannot be found, so the saved state and the
		// no_track comparisons reflect the last title that was requested.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(com.dev.app.meryam.fariss.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	// Expand the playlist in the playlist manager service
	private void expandPlaylist() {
		// Builds the playlist description and hands it to the manager through a static setter
		// before starting the EXPAND action. The resource array ids travel in the intent. The
		// manager's PLAYLIST_EXPANDED broadcast later swaps in the result and hides the spinner
		// shown at the end here.
		Intent intent = new Intent("com.dev.app.sample.player.Audio377120.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio377120_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio377120/playlist_844024_532887_377120";
		// The expanded list starts with the stored shuffle and repeat modes.
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.playlistMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio377120_PlaylistManager.setPlaylist(expander.build());
		intent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.FILES_RES_ID", com.dev.app.meryam.fariss.R.array.Audio377120_track_files);
		intent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.TITLES_RES_ID", com.dev.app.meryam.fariss.R.array.Audio377120_track_titles);
		intent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.dev.app.meryam.fariss.R.array.Audio377120_track_descriptions);
		intent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.dev.app.meryam.fariss.R.array.Audio377120_track_types);
		intent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.FILENAME", "Audio377120_playlist.json");
		// The expanded list is saved to the same JSON file that loadPlaylist reads, so the next
		// start can load it instead of expanding again.
		intent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshMenu();
	}

	// Show the playlist in the recycler view and start any pending playback
	private void refreshAdapter() {
		// Nothing to show before onCreate has found the RecyclerView.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			// The adapter is created once with this activity as the click and context listener;
			// later calls only swap its playlist.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.dev.app.meryam.fariss.R.layout.audio_list_row_audio377120));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore list position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls back to the first fully visible row that savePlaylistState stored,
			// defaulting to row 0.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Auto-play starts only when the service is stopped, or paused on a different list.
		// Because && binds tighter than ||, a service paused on the same list is left alone, and a
		// playing service is never interrupted. Example: autoPlayTrack 2 with the service paused
		// on another list calls playTrack(2).
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				// Consumed whether or not it played, so returning to the screen does not restart
				// it.
				autoPlayTrack = -1;
			}
			else {
				// With nothing queued, return before the final reset.
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}
    
	// Get an instance of the shared preferences for the playlist
	private SharedPreferences getPlaylistPreferences() {
		// The file name is fixed rather than derived from this screen, so any code opening the
		// same name shares these modes.
		return getSharedPreferences("com.dev.app.sample.player.AudioActivity", Context.MODE_PRIVATE);
	}

	// Get the current repeat mode
	private Playlist.RepeatMode getRepeatMode() {
		// The stored name decides the mode, defaulting to OFF. An unknown stored name makes
		// valueOf throw IllegalArgumentException.
		Playlist.RepeatMode repeat = null;
		SharedPreferences prefs = getPlaylistPreferences();
		if (prefs != null) {
			repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		// The list and service fallbacks run only when no preferences object is returned.
		if (repeat == null) {
			// Synchronize from playlist
			if (playlist != null) {
				repeat = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeat = audioService.getRepeatMode();
			}
			else {
				// Default when playlist not set yet
				repeat = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeat;
	}

	// Get shuffle mode
	private Playlist.PlaylistMode getShuffleMode() {
		// Same scheme as getRepeatMode, with SEQUENTIAL as the default stored name.
		Playlist.PlaylistMode shuffle = null;
		SharedPreferences prefs = getPlaylistPreferences();
		if (prefs != null) {
			shuffle = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		}
		if (shuffle == null) {
			// Synchronize from playlist
			if (playlist != null) {
				shuffle = playlist.playlistMode;
			}
			else if (audioService != null) {
				shuffle = audioService.getPlaylistMode();
			}
			else {
				// Default when playlist not set yet
				shuffle = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		
		return shuffle;
	}

	// Save the state of the playlist (e.g., when stopping)
	private void savePlaylistState() {
		// Skipped entirely until the layout manager exists. listIndex is read back by
		// refreshAdapter, and playerState and currentTrack record the list's own state.
		if (layoutManager != null) {
			// Save current playlist index
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, for example with an empty list; it is
			// stored as row 0.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// Save playlist state
						editor.putString("playerState", playlist.playerState.name());
						
						// Save current track index
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
			    }
			}
		}
	}

	// Determine if current playlist is playing
	private boolean isPlaylistPlaying() {
		// True when the service holds a list equivalent to ours, whatever its play state. Seek bar
		// setup, play/pause state and all AudioServiceReceiver handling are gated on it.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

    // Determine if the app has permission to change system settings (API23+ only)
    private boolean canWriteSettings() {
    	// Before API 23 there is no separate write-settings permission, so it reports true.
    	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }
    
	// Does this device have a telephony service?
	private boolean hasTelephony() {
		// A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE
		// reports false.
		TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	// Update refresh menu option
	private void showRefreshMenu() {
		// Before the refresh menu item exists, progressWhenReady is set so onCreateOptionsMenu
		// shows the spinner later. Otherwise the item's action view becomes the progress layout
		// right away.
		progressWhenReady = refreshMenuItem == null ? true : false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		}
	}

	// Update refresh menu option
	private void hideRefreshMenu() {
		// Restores the normal refresh icon and cancels any deferred spinner.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View)null);
		}
		progressWhenReady = false;
	}
    
	// Set up the playback controls
	private void updateSeekBar() {
		// Set up seek bar
		seekBar = (SeekBar)findViewById(com.dev.app.meryam.fariss.R.id.seekbar); 
		// seekBar is looked up again on each call because onStop releases it. When the service
		// holds this screen's list the bar is enabled and filled from the service; otherwise
		// everything returns to the idle state.
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				
				// Initialize the UI if a track is available
				if (audioService.hasTrack()) {
					// The bar's range is the track duration as reported by the service, the same
					// scale as getPosition.
					seekBar.setMax(audioService.getDuration());
					
					// Show track title
					if (trackTitleView == null || statusText == null || statusText.equals(getString(com.dev.app.meryam.fariss.R.string.no_track))) {
						// Reached only when the title view has not been cached, no status text
						// exists, or the placeholder no_track is shown, so a title set by a
						// broadcast or an error message stays.
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Current time
					int position = audioService.getPosition();
					String positionText = "0:00";
					if (position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
					}
					setCurrentTime(positionText);
	
					// Total time
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
				
					// The one-second updater is started only for a playing service; it then keeps
					// re-posting itself.
					if (audioService.isPlaying()) {
						// Start updating the seek bar
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				
				// The listener is installed on each call; only user drags move playback, and only
				// when the service holds this screen's list, while the time text follows the drag
				// either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
								// Move to new position
								audioService.seekTo(progress);
							}
							// Update progress text
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
	
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
	
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				
				// Update play/pause buttons
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// Disable seek bar
				seekBar.setEnabled(false);
				// Idle state: disabled bar at zero, play button shown, both times at 0:00,
				// no_track as the title, and no blinking.
				seekBar.setProgress(0);
				
				// Update play/pause buttons (already called for state change but maybe STOPPED was sent
				// before the service was bound so we need to make sure the UI is always correct)
				updatePlayPauseButtons(false);
	
				// Reset timestamps
				setCurrentTime("0:00");
				setTotalTime("0:00");
				
				// Reset track title
				setTrackTitle(getString(R.string.no_track));
				
				// Stop blink effect
				stopBlink();
				
				// Update playlist to deselect current track
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Redraw so no row keeps the current-track highlight.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Save the playlist through the playlist manager service
	private void savePlaylist() {
		// The playlist goes to the manager through a static setter before the SAVE intent starts;
		// it is written to the same JSON file that loadPlaylist reads.
		Intent intent = new Intent("com.dev.app.sample.player.Audio377120.PlaylistManager.action.SAVE", null, this, Audio377120_PlaylistManager.class);
		intent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.FILENAME", "Audio377120_playlist.json");
		Audio377120_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	// Stop blinking the current time and leave it visible
	private void stopBlink() {
		// Does nothing until currentTimeView has been looked up, since there is nothing to restore
		// before that.
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onItemClick(int index) {
		// Negative indices such as RecyclerView.NO_POSITION are ignored.
		if (index < 0) {
    		return;
    	}

		// Play the selected track
		playTrack(index);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}

    @Override
    public void onItemContextMenu(ContextMenu menu, int index) {
        // The group id encodes the action and the item id carries the track index;
        // onContextItemSelected switches on the group and reads the index back from getItemId.
        // Groups 1 to 3 also serve as the request codes of the permission flow.
        if (playlist != null && playlist.isValidIndex(index)) {
        	AudioItem item = playlist.getItem(index);
        	if (item != null) {
        		menu.setHeaderTitle(item.title);
        		menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        	}
        	else {
        		menu.setHeaderTitle(R.string.audio_context_menu_title);
        	}

    		// The ringtone entry is offered only on devices with a phone type.
    		if (ringtoneEnabled && hasTelephony()) {
            	menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
    		}
    		if (notificationEnabled) {
            	menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
    		}
    		if (alarmEnabled) {
            	menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
    		}
    		if (shareEnabled) {
            	menu.add(4, index, 0, R.string.audio_context_menu_share);
    		}
        }
    }

    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio377120_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the material theme name.
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Handle results from permission request calls
    	switch (requestCode) {
        // Returning from the write-settings page: if the permission is now held, continue with the
        // storage check, provided both pending values are set; if not, drop the request. Every
        // request code also reaches super afterwards.
        case PERMISSION_WRITE_SETTINGS:
        	if (canWriteSettings()) {
        		// User allowed setting on Android Marshmallow and later, complete the request
        		if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
        			checkStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
        		}
        	}
        	else {
        		// User didn't allow it, cancel request
    			pendingRequestCode = -1;
    			pendingTrackIndex = -1;
        	}
    		break;
    	}    	

        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
        if (v != null) {

        	// Dispatch by view id; each button id appears once in the chain.
        	int id = v.getId();
        	// Play hands this screen's list to the service again and starts it at the list's
        	// current index, or 0 without a list, which takes over from any other list the service
        	// held.
        	if (id == com.dev.app.meryam.fariss.R.id.play) {
	 			if (audioService != null) {
		    		audioService.setPlaylist(playlist);
		    		audioService.startIndex = 0;
		    		Intent intent = new Intent(audioService.getPlayAction(), null, Audio377120.this, audioService.getClass());
					intent.putExtra("com.dev.app.sample.player.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dev.app.sample.player.extra.PLAYER_TYPE", 0);
		    		startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
	 			}
        	}
        	else if (id == com.dev.app.meryam.fariss.R.id.pause) {
	 			if (audioService != null) {
		    		startService(new Intent(audioService.getPauseAction(), null, Audio377120.this, audioService.getClass()));
	 			}
        	}
        	else if (id == com.dev.app.meryam.fariss.R.id.stop) {
	 			if (audioService != null) {
		    		startService(new Intent(audioService.getStopAction(), null, Audio377120.this, audioService.getClass()));
	 			}
        	}
        	else if (id == com.dev.app.meryam.fariss.R.id.prev) {
    			// Prev and next go to the service only when it holds this screen's list. Otherwise
    			// they just move the list's current index and redraw, so a later play starts from
    			// the new index.
    			if (isPlaylistPlaying()) {
	    	    	startService(new Intent(audioService.getPreviousAction(), null, Audio377120.this, audioService.getClass()));
    			}
    			else if (playlist != null) {
    				// Change track
    				playlist.previous();
    				
    				// Update playlist
    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
    				if (adapter != null) {
	    				adapter.notifyDataSetChanged();
    				}
    			}
    			else {
					// Indicate no playlist loaded
					Toast.makeText(
							this, 
							R.string.error_no_playlist, 
							Toast.LENGTH_LONG)
						.show();
    			}
        	}
        	else if (id == com.dev.app.meryam.fariss.R.id.next) {
    			if (isPlaylistPlaying()) {
	    	    	startService(new Intent(audioService.getNextAction(), null, Audio377120.this, audioService.getClass()));
    			}
    			else if (playlist != null) {
    				// Change track
    				playlist.advance(Playlist.AdvanceReason.MANUAL);
    				
    				// Update playlist
    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
    				if (adapter != null) {
	    				adapter.notifyDataSetChanged();
    				}
    			}
    			else {
					// Indicate no playlist loaded
					Toast.makeText(
							this, 
							R.string.error_no_playlist, 
							Toast.LENGTH_LONG)
						.show();
    			}
			}
        	else if (id == com.dev.app.meryam.fariss.R.id.indicator_shuffle) {
        		// Toggle shuffle mode
        		if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
        			// The toggle reads the stored mode rather than the list's field, so it stays
        			// consistent with the icon.
        			setShuffleMode(
        					Playlist.PlaylistMode.SHUFFLE, 
        					getString(R.string.audio_shuffle_is_on));
        		}
        		else {
        			setShuffleMode(
        					Playlist.PlaylistMode.SEQUENTIAL, 
        					getString(R.string.audio_shuffle_is_off));
        		}
        	}
        	else if (id == com.dev.app.meryam.fariss.R.id.indicator_repeat) {
        		// Toggle repeat mode
        		Playlist.RepeatMode repeat = getRepeatMode();
        		// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
        		// each step.
        		switch (repeat) {
                case OFF:
            		setRepeatMode(
            				Playlist.RepeatMode.ONE_TRACK, 
            				getString(R.string.repeating_current_song));
                	break;
                case ONE_TRACK:
            		setRepeatMode(
            				Playlist.RepeatMode.ALL_TRACKS, 
            				getString(R.string.repeating_all_songs));
                	break;
                case ALL_TRACKS:
            		setRepeatMode(
            				Playlist.RepeatMode.OFF, 
            				getString(R.string.repeat_is_off));
                	break;
                default:
                	break;
        		}
        	}
        }
	}

	@Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the index of the item
        int index = item.getItemId();
        // The item id carries the track index (see onItemContextMenu); -1 means no track and goes
        // to super.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        // Each handled group returns true even when its preconditions fail, so the menu selection
        // is always consumed.
        switch (item.getGroupId()) {
        // Track info stores the item and opens the spinner; onPrepareDialog then starts the actual
        // fetch.
        case 6:
            // Track info
            if (playlist != null) {
                AudioItem contextItem = playlist.getItem(index);
                if (contextItem != null) {
                	contextItem.source.isLiveStream();
                	pendingItem = contextItem;
					showDialog(GETTING_INFO_DIALOG);
                }
            }
            return true;
        case 1:
	    	// On API 23 and later, WRITE_SETTINGS is needed first and then storage permission;
	    	// both routes end in setItemAsSound with the same code and index.
	    	if (ringtoneEnabled) {
	        	if (canWriteSettings()) {
	        		checkStoragePermissionAndSet(1, index);
	        	}
	        	else {
	        		requestWriteSettingsPermission(1, index);
	        	}
	    	}
           	return true;
       	case 2:
	    	if (notificationEnabled) {
	        	if (canWriteSettings()) {
	        		checkStoragePermissionAndSet(2, index);
	        	}
	        	else {
	        		requestWriteSettingsPermission(2, index);
	        	}
	    	}
           	return true;
       	case 3:
	    	if (alarmEnabled) {
	        	if (canWriteSettings()) {
	        		checkStoragePermissionAndSet(3, index);
	        	}
	        	else {
	        		requestWriteSettingsPermission(3, index);
	        	}
	    	}
           	return true;
       	case 4:
        	if (shareEnabled) {
        		if (playlist != null) {
           			AudioItem audioItem = playlist.getItem(index);
           			if (audioItem != null) {
           				String trackText = buildNowPlayingText(audioItem);
	           	        // An empty text falls back to the app name wrapped in listening_to.
	           	        if (trackText.length() == 0) {
	           	        	trackText = getString(R.string.listening_to, AppInfo.getAppName(Audio377120.this, themeColor));
	           	        }
	    	            intent = new Intent(Intent.ACTION_SEND);
	    	            intent.setType("text/plain");
	    	            intent.putExtra(Intent.EXTRA_TEXT, trackText);
           			}
           			else {
			            // Indicate we couldn't get the selected item
		                Toast.makeText(
		                		Audio377120.this, 
		                		com.dev.app.meryam.fariss.R.string.error_could_not_get_selected_item, 
		                		Toast.LENGTH_LONG)
	                	.show();
           			}
        		}
        		else {
		            // Indicate no playlist loaded
	                Toast.makeText(
	                		Audio377120.this, 
	                		R.string.error_no_playlist, 
	                		Toast.LENGTH_LONG)
	                	.show();
        		}

				// Start sharing Intent
	        	if (intent != null) {
                    startActivity(intent);
	        	}
        	}
            return true;
        // Download, then play. Two PendingIntents are built: one reloads the saved playlist
        // through the manager, and the other starts AudioService's play action for this index and
        // playlist id. The cache service fires the play callback after caching.
        case 11:
        	// Download the item, then play it
        	if (playlist != null) {
        		AudioItem element = playlist.getItem(index);
        		if (element != null && element.isCacheable() && !element.source.isLiveStream()) {
                    // Each PendingIntent gets its own code from RequestCodes.next().
                    int requestCode = RequestCodes.next();
                    Playlist callbackList = playlist;
                    String title = element.title;
                    
                    // Build an intent to start playing the item after it is cached
                    Intent mainIntent = new Intent("com.dev.app.sample.player.audio.action.PLAY", null, Audio377120.this, AudioService.class);
                    mainIntent.putExtra("com.dev.app.sample.player.extra.TRACK_INDEX", index);
                    mainIntent.putExtra("com.dev.app.sample.player.extra.PLAYER_TYPE", 0);
                    if (callbackList != null) {
                        mainIntent.putExtra("com.dev.app.sample.player.extra.PLAYLIST_ID", callbackList.id);
                    }
                    mainIntent.putExtra("com.dev.app.sample.player.extra.PLAYLIST_MANAGER_PREFIX", Audio377120_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        mainIntent.putExtra("com.dev.app.sample.player.extra.TITLE", title);
                    }
                    
                    // Add intent for loading the correct playlist
                    Intent loadIntent = Audio377120_PlaylistManager.createLoadIntent(Audio377120.this, "Audio377120_playlist.json");
                    // Flag 0 creates or reuses a PendingIntent with default behaviour for this
                    // request code.
                    mainIntent.putExtra("com.dev.app.sample.player.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio377120.this, RequestCodes.next(), loadIntent, 0));
                    
                    // The callback will be a startService, so use a PendingIntent to encapsulate the call
                    PendingIntent playCallback = PendingIntent.getService(Audio377120.this, requestCode, mainIntent, 0);
                    if (playCallback == null) {
                        Toast.makeText(Audio377120.this, com.dev.app.meryam.fariss.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // With the cache service bound the download is requested directly; otherwise
                    // the same request goes through a DOWNLOAD intent carrying the URL, the
                    // autoplay flag and the callback.
                    if (audioCacheService != null) {
                    	audioCacheService.download(element.url, false, true, playCallback);
                    }
                    else {
                    	Intent serviceIntent = new Intent("com.dev.app.sample.player.AudioCache.action.DOWNLOAD", null, Audio377120.this.getApplicationContext(), AudioCacheService.class);
                    	serviceIntent.putExtra("com.dev.app.sample.player.extra.FROM_URI", element.url);
                    	serviceIntent.putExtra("com.dev.app.sample.player.extra.AUTOPLAY", true);
                    	serviceIntent.putExtra("com.dev.app.sample.player.extra.AUTOPLAY_INTENT", playCallback);
                    	startService(serviceIntent);
                    }
					analyticsEventName();
					getActivityTitleForAnalytics();
        		}
        	}
        	return true;
        // Download only, with autoplay off; live streams and items that cannot be cached are
        // skipped silently.
        case 12:
        	// Download the item
        	if (playlist != null) {
        		AudioItem element = playlist.getItem(index);
        		if (element != null && element.isCacheable() && !element.source.isLiveStream()) {
        			if (audioCacheService != null) {
        				audioCacheService.downloadFile(element.url);
        			}
        			else {
        				Intent serviceIntent = new Intent("com.dev.app.sample.player.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        				serviceIntent.putExtra("com.dev.app.sample.player.extra.FROM_URI", element.url);
        				serviceIntent.putExtra("com.dev.app.sample.player.extra.AUTOPLAY", false);
        				startService(serviceIntent);
        			}
        		}
        	}
        	return true;
        // Cancelling needs the bound cache service; without it nothing happens.
        case 13:
        	if (playlist != null && audioCacheService != null) {
        		AudioItem element = playlist.getItem(index);
        		if (element != null) {
        			audioCacheService.cancelDownload(element.url);
        		}
        	}
        	return true;
        // Both groups play the chosen track.
        case 14:
        case 15:
        	playTrack(index);
			analyticsEventName();
			getActivityTitleForAnalytics();
        	return true;
		// Pause and stop act only when the chosen row is the current track of the list the service
		// holds.
		case 16:
			// Pause the current track
        	if (audioService != null && playlist != null 
        			&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.startIndex = 0;
				audioService.setStartPlaying(false);
 				intent = new Intent(audioService.getPauseAction(), null, Audio377120.this, audioService.getClass());
    	    	startService(intent);
        	}
        	return true;
		case 17:
			// Stop the current track
        	if (audioService != null && playlist != null 
        			&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.startIndex = 0;
				audioService.setStartPlaying(false);
 				intent = new Intent(audioService.getStopAction(), null, Audio377120.this, audioService.getClass());
    	    	startService(intent);
        	}
        	return true;
		// Rewinding the playing track seeks the service to 0 and resets its cached progress. For
		// any other track only the stored cache progress is reset, which needs the cache service.
		// The list is redrawn only if something changed.
		case 18:
			// Return to the beginning of the track
        	if (audioService != null && playlist != null) {
        		boolean handled = false;
        		if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
    				audioService.startIndex = 0;
    				audioService.setStartPlaying(false);
    				audioService.seekTo(0);
    				if (audioCacheService != null) {
    					audioCacheService.setProgress(playlist.getUrl(index), 0);
    				}
    				handled = true;
        		}
        		else if (audioCacheService != null) {
        			audioCacheService.setProgress(playlist.getUrl(index), 0);
        			handled = true;
        		}
				if (handled) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
        	}
        	return true;
        // Deleting goes through the bound cache service, or through a DELETE intent when it is not
        // bound.
        case 19:
        	// Delete the cached file
        	if (playlist != null) {
        		AudioItem cachedItem = playlist.getItem(index);
        		if (cachedItem != null) {
                	if (audioCacheService != null) {
                		audioCacheService.deleteCachedFile(cachedItem.url);
                	}
            		else {
    			    	Intent serviceIntent = new Intent("com.dev.app.sample.player.AudioCache.action.DELETE", null, Audio377120.this.getApplicationContext(), AudioCacheService.class);
    			    	serviceIntent.putExtra("com.dev.app.sample.player.extra.FROM_URI", cachedItem.url);
    					startService(serviceIntent);
            		}
                }
            }
        	return true;
		default:
            return super.onContextItemSelected(item);
        }
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
		// super.onCreate runs first so that setContentView and the toolbar exist before the views
		// are looked up.
		super.onCreate(savedInstanceState);
        
        // Get the local broadcast manager for internal notifications
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(com.dev.app.meryam.fariss.R.string.Audio377120_activity_title); 

		// Show the playback controls
	    ViewStub stub = (ViewStub)findViewById(com.dev.app.meryam.fariss.R.id.music_controls);
		// The controls are inflated into the stub; if inflation yields nothing the stub is hidden.
		if (stub != null) {
			stub.setLayoutResource(com.dev.app.meryam.fariss.R.layout.music_controls);
			// NO_ID leaves the inflated root's own id in place.
			stub.setInflatedId(View.NO_ID);
			View inflatedControls = stub.inflate();
			if (inflatedControls == null) {
				stub.setVisibility(View.GONE);
			}
		}

        // Get the playback controls and add click listeners to them
        if (playButton == null) {
        	playButton = (ImageButton)findViewById(com.dev.app.meryam.fariss.R.id.play);
		}
		if (playButton != null) {
	    	playButton.setOnClickListener(this);
		}

        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(com.dev.app.meryam.fariss.R.id.pause);
		}
		if (pauseButton != null) {
	    	pauseButton.setOnClickListener(this);
		}

        ImageButton imageButton = (ImageButton)findViewById(com.dev.app.meryam.fariss.R.id.prev);
		if (imageButton != null) {
	    	imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(com.dev.app.meryam.fariss.R.id.next);
		if (imageButton != null) {
	    	imageButton.setOnClickListener(this);
		}

        imageButton = (ImageButton)findViewById(com.dev.app.meryam.fariss.R.id.indicator_shuffle);
		if (imageButton != null) {
	    	imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(com.dev.app.meryam.fariss.R.id.indicator_repeat);
		if (imageButton != null) {
	    	imageButton.setOnClickListener(this);
		}

        // The RecyclerView is used without a null check here and in several handlers, so the
        // layout must contain it.
        recyclerView = (RecyclerView)findViewById(com.dev.app.meryam.fariss.R.id.recycler);                 
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
    	// -1 means unset; the app default theme replaces it and is later passed to
    	// AppInfo.getAppName for share text.
    	if (themeColor == -1) {
    		themeColor = AppInfo.getDefaultTheme(this);
    	}

		boolean loading;
        // Restores dialog, title and menu state from a recreation.
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	// loading is true when the info dialog was open or a fetch was in progress; it makes
        	// the load below use a maximum age of 0.
        	loading = showingTrackInfo;
        	lastFailedUrl = savedInstanceState.getString("LastBad7Html");
        	pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
        	if (pendingItem != null) {
        		loading = true;
        	}
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
        	loading = false;
        }

        // The launch intent may carry AutoPlayTrack, the index to play once the service connects;
        // -1 means none.
        Intent startIntent = getIntent();
        if (startIntent != null) {
        	// Get track to start playing, if any
        	autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
        	startIntent.getBooleanExtra("fromNotification", false);
        }

        // Nothing on this path queues the first track.
        autoPlayPending = false;
        
        // Load the playlist and show in the recycler view
        if (!Audio377120_PlaylistManager.isLoading(this)) {
	        // If the manager is not already loading, an expandable playlist is loaded
	        // asynchronously from its file; otherwise the list is built synchronously from the
	        // resource arrays and shown at once.
	        playlistExpandable = Playlist.isExpandable(
	        		this, 
	        		com.dev.app.meryam.fariss.R.array.Audio377120_track_types, 
					com.dev.app.meryam.fariss.R.array.Audio377120_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				
				// 86400000 ms is 24 hours for a normal start; a restored dialog or fetch passes 0
				// instead.
				long expiration = !showingTrackInfo && !loading ? 86400000L : 0L;
				loadPlaylist(expiration);
			}
			else {
				// The synchronous path builds the playlist from the resource arrays with the
				// stored modes and shows it immediately.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio377120/playlist_844024_532887_377120";
				expander = expander.withResources(
						this, 
						com.dev.app.meryam.fariss.R.array.Audio377120_track_files, 
						com.dev.app.meryam.fariss.R.array.Audio377120_track_titles, 
						com.dev.app.meryam.fariss.R.array.Audio377120_track_descriptions,
						com.dev.app.meryam.fariss.R.array.Audio377120_track_types);
				expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				expander.playlistMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();

				playlist = expander.build();
				refreshAdapter();
			}
        }
        else {
			// While a load is already running, its broadcast will deliver the list. Expandability
			// is recomputed only on a fresh start, since the bundle already holds it otherwise.
			if (savedInstanceState == null) {
		        playlistExpandable = Playlist.isExpandable(
		        		this, 
		        		com.dev.app.meryam.fariss.R.array.Audio377120_track_types, 
						com.dev.app.meryam.fariss.R.array.Audio377120_track_files);
				needRefresh = playlistExpandable;
			}
	        // Show the spinner again if an expansion is still running.
	        if (Audio377120_PlaylistManager.isExpanding(this)) {
				showRefreshMenu();
	        }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
    	AdHelper.loadContentAd(Audio377120.this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        // Set the current rotation
    	Display display = ((WindowManager)(getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
    	// getRotation returns a Surface rotation constant.
    	if (display != null) {
    		displayRotation = display.getRotation();
    	}

	   	// -1 asks applyThemeColors to derive the tints from the toolbar theme.
	   	applyThemeColors(-1);
	}
	  
	// Create a cancelable progress bar or the track info dialog
    @Override
    protected Dialog onCreateDialog(int dialogType) {
    	// Managed dialogs: the activity caches each created dialog and calls onPrepareDialog
    	// before every show, which is why the content is filled there. removeDialog drops the
    	// cached spinner so it is created anew.
    	Dialog dialog = null;
        switch (dialogType) {
        case TRACK_INFO_DIALOG:
    		LayoutInflater inflater = LayoutInflater.from(this);
            // The view is kept so onPrepareDialog and onSaveInstanceState can reach its children.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
    		
    		dialog = new android.support.v7.app.AlertDialog.Builder(this)
    				.setTitle(R.string.audio_context_menu_track_info)
            		.setView(trackInfoView)
                	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK and cancel both clear the flag, so a later recreation does not reopen
						// the dialog.
						showingTrackInfo = false;
					}
                	})
                	.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
                	})
            		.create();
		    break;
	    case GETTING_INFO_DIALOG:
	    	ProgressDialog progress = new ProgressDialog(this);
	    	progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
	    	// Cancelling the spinner cancels the fetch and clears the pending item, so a recreated
	    	// activity does not restart it.
	    	progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (pendingInfoTask != null) {
						pendingInfoTask.cancel(true);
						pendingInfoTask = null;
						pendingItem = null;
						
						removeDialog(GETTING_INFO_DIALOG);
					}
				}
	    	});
	    	dialog = progress;
	    	break;
        default:
            dialog = super.onCreateDialog(dialogType);
        }
        return dialog;
    }

	// Define playlist options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is forced into the toolbar with its own icon; when disabled it is
        // removed from the menu.
        if (shareMenuVisible) {
        	MenuItem share = menu.findItem(R.id.share);
        	if (share != null) {
            	share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            	if (share != null) {
	            	share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            	share.setIcon(com.dev.app.meryam.fariss.R.drawable.ic_share_black_24dp);
            	}
        	}
        }
        else {
        	menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only when refresh applies; nulling it otherwise makes
        // showRefreshMenu defer through progressWhenReady.
        if (needRefresh) {
	        refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshMenu();
			}
        }
        else {
	        refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
	    super.onDelayedAdLoad();
    	AdHelper.loadContentAd(Audio377120.this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    @Override
	protected void onDestroy() {
		// An info fetch still running is cancelled, and the service reference is dropped with the
		// activity.
		if (pendingInfoTask != null) {
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingItem = null;
		
		audioService = null;
		
        super.onDestroy();
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat choices are passed to super when there is no playlist; shuffle choices are
        // applied and still passed to super.
        boolean handled = true;
        final boolean playlistValid = (playlist != null);
        
        // Handle item selection
        switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
        case com.dev.app.meryam.fariss.R.id.refresh:
			// Refresh saves the list position first, then rebuilds and re-expands the playlist in
			// the manager.
			savePlaylistState();
			expandPlaylist();
			
			analyticsEventName();
			getActivityTitleForAnalytics();
        	break;
        case R.id.repeat_mode_all:
        	if (playlistValid) {
            	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        	}
        	else {
        		handled = false;
        	}
        	break;
        case R.id.repeat_mode_off:
        	if (playlistValid) {
        		setRepeatMode(Playlist.RepeatMode.OFF, null);
        	}
        	else {
        		handled = false;
        	}
        	break;
        case R.id.repeat_mode_single:
        	if (playlistValid) {
        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        	}
        	else {
        		handled = false;
        	}
        	break;
		case R.id.share:
			// Get the URL of the current item if any
			String trackText = "";
			// Share text prefers the service's now-playing text plus the URL of a remote item,
			// then this screen's current item, and finally the app name.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					trackText = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					// Append base URL
					if (trackText.length() > 0) {
						trackText += " ";
					}
					trackText += audioItem.url;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				trackText = buildNowPlayingText(audioItem);
			}
	        if (trackText.length() == 0) {
	        	trackText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
	        }
			// Sharing intent
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
			startActivity(shareIntent);
			break;
        // Shuffle choices reuse setShuffleMode without a toast.
        case R.id.shuffle_mode_off:
    		setShuffleMode(
    				Playlist.PlaylistMode.SEQUENTIAL, 
    				null);
    		handled = false;
        	break;
        case R.id.shuffle_mode_on:
    		setShuffleMode(
    				Playlist.PlaylistMode.SHUFFLE, 
    				null);
    		handled = false;
        	break;
		case R.id.stop:
    		if (audioService != null) {
				// Stop the current track
		    	startService(new Intent(audioService.getStopAction(), null, Audio377120.this, audioService.getClass()));
    		}
			break;
        default:
            handled = false;
            break;
        }
        
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

        return handled;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
		// List position and player state are saved on every pause, so a recreated screen scrolls
		// back to the same row.
		savePlaylistState();
        
		configChanging = false;
    }
    
	// Set dialog properties before opening
    @Override
	protected void onPrepareDialog(int dialogType, Dialog dialog) {
		super.onPrepareDialog(dialogType, dialog);
		// Each optional section (artist, album, year, shoutcast, description) shows its heading,
		// divider and text only when its string is non-empty, and hides all three otherwise.
		if (dialogType == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				// Update the dynamic variables
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or missing title falls back to track_has_no_title.
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistTitleView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistTitleView != null) {
						artistTitleView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistTitleView != null) {
						artistTitleView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View albumTitleView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumTitleView != null) {
						albumTitleView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumTitleView != null) {
						albumTitleView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View yearTitleView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearTitleView != null) {
						yearTitleView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearTitleView != null) {
						yearTitleView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View shoutcastTitleView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastTitleView != null) {
						shoutcastTitleView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastTitleView != null) {
						shoutcastTitleView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View descriptionTitleView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionTitleView != null) {
						descriptionTitleView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog's views have been laid
							// out.
							scrollView.post(new Runnable() {
							    @Override
							    public void run() {
							    	scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionTitleView != null) {
						descriptionTitleView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
    	else if (dialogType == GETTING_INFO_DIALOG) {
			// Starts the fetch that matches the item's source: live streams probe the server once
			// per URL, assets are read through a file descriptor, and anything else is fetched
			// remotely. Each outcome ends in showTrackInfo or a failure toast, and both remove the
			// spinner.
			final AudioItem item = pendingItem;
			if (item != null) {
				// Get metadata from server/track
				if (item.source.isLiveStream()) {
					// Try to get metadata unless this URL failed before
					if (isNewUrl(item.url)) {
						// Kept set while the fetch runs so a recreation restarts it.
						pendingItem = item;
				        // Both found and got results show the dialog. A failure records the URL so
				        // isNewUrl rejects it next time, then shows the dialog with empty
				        // metadata.
				        AudioInfoListener remoteListener = new AudioInfoListener() {
				        	@Override
				        	public void onFoundAudioInfo(final AudioItem audioItem, final TrackMetadata audioInfo) {
								showTrackInfo(item, audioInfo);
				        	}
							@Override
							public void onGotAudioInfo(final AudioItem audioItem, final TrackMetadata audioInfo) {
								showTrackInfo(item, audioInfo);
							}
				        	@Override
				        	public void onAudioInfoFailed(final AudioItem audioItem, final TrackMetadata audioInfo) {
				        		// Remember the failed URL so it isn't probed again
				        		lastFailedUrl = item.url;
								showTrackInfo(item, TrackMetadata.empty());
				        	}
				        };
				        // The task is kept in pendingInfoTask so the spinner's cancel and
				        // onDestroy can stop it.
				        ArtworkTask task = new ArtworkTask(remoteListener);
				        pendingInfoTask = task;
						task.execute(new String[] { item.url });
					}
					else {
						// A URL that failed before skips the probe and shows only the item's own
						// info.
						showTrackInfo(item, TrackMetadata.empty());
					}
					return;
				}

				// Get metadata from track
				pendingItem = item;

		        // For files only onGotAudioInfo shows a result; onFoundAudioInfo is ignored, and a
		        // failure toasts with the track title.
		        AudioInfoListener listener = new AudioInfoListener() {
		        	@Override
		        	public void onFoundAudioInfo(final AudioItem audioItem, final TrackMetadata metadata) {
					}
		        	@Override
		        	public void onGotAudioInfo(final AudioItem audioItem, final TrackMetadata metadata) {
						showTrackInfo(item, metadata);
		        	}
		        	@Override
		        	public void onAudioInfoFailed(final AudioItem audioItem, final TrackMetadata metadata) {
						pendingItem = null;
						pendingInfoTask = null;
						if (handler != null) {
							handler.post(new Runnable() {
							@Override				
							public void run() {
								removeDialog(GETTING_INFO_DIALOG);
						    	showToast(getString(R.string.get_info_failure, item.title));
							}});
						}
		        	}
		        };
				// Assets are opened through the AssetManager; other non-stream items go to
				// RemoteInfoTask by URL.
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					pendingInfoTask = task;
					
					try {
						String folder = playlist != null ? playlist.folder : null;
						// The asset path is prefixed with the playlist folder when one is set. For
						// example, folder "music" and URL "a.mp3" give "music/a.mp3". A playlist
						// still loading after a rotation gives no folder.
						String fullPath = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
						// openFd throws IOException if the asset cannot be opened; the catch below
						// then clears the fetch, removes the spinner and shows a toast.
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(fullPath) });
					} catch (IOException e) {
						e.printStackTrace();
						
						pendingInfoTask = null;
						pendingItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
							@Override				
							public void run() {
								removeDialog(GETTING_INFO_DIALOG);
						    	showToast(getString(R.string.get_info_failure, item.title));
							}});
						}
					}
				}
				else {
			        RemoteInfoTask task = new RemoteInfoTask(listener);
			        pendingInfoTask = task;
					task.execute(new String[] { item.url });
				}
    		}
    		else {
    			// Without a pending item, for example when the spinner comes back after the fetch
    			// ended, the spinner is removed with a generic error.
    			if (handler != null) {
					handler.post(new Runnable() {
					@Override				
					public void run() {
						removeDialog(GETTING_INFO_DIALOG);
						showToast(getString(R.string.get_info_failure_unknown_file));
					}});
    			}
    		}
    	}
	}
	    
	// Prepare menu just before display
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored modes each time the menu opens.
		Playlist.PlaylistMode playlistMode = getShuffleMode();
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu shuffleModeMenu = shuffleMode.getSubMenu();
			if (shuffleModeMenu != null) {
				int shuffleId = playlistMode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleSelection = shuffleModeMenu.findItem(shuffleId);
				if (shuffleSelection != null) {
					shuffleSelection.setChecked(true);
				}
			}
		}

		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null) {
			SubMenu repeatModeMenu = repeat.getSubMenu();
			if (repeatModeMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatId = R.id.repeat_mode_off;
				// Anything other than ONE_TRACK or ALL_TRACKS checks repeat_mode_off.
				switch (repeatMode) {
                case ONE_TRACK:
                	repeatId = R.id.repeat_mode_single;
                	break;
                case ALL_TRACKS:
                	repeatId = R.id.repeat_mode_all;
                	break;
                default:
                	break;
        		}

				MenuItem repeatSelection = repeatModeMenu.findItem(repeatId);
				if (repeatSelection != null) {
					repeatSelection.setChecked(true);
				}
			}
		}
    	
    	return super.onPrepareOptionsMenu(menu);
    }
	
    // Receive the permission request response to initiate any pending operations
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Codes 1 to 3 are the sound requests. A grant calls setItemAsSound with the saved track
		// index; an empty grantResults, as for a cancelled request, counts as a denial. The
		// pending pair is cleared afterwards for every code.
		switch (requestCode) {
		case 1:
		case 2:
		case 3:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	// Permission was granted, enable the pending operation
            	switch (requestCode) {
            	// The index comes from the saved field because the request was made earlier.
            	case 1:
		    		setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            		break;
            	case 2:
		    		setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            		break;
            	case 3:
		    		setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            		break;
            	}
            }
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Clear pending request
    	pendingRequestCode = -1;
    	pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Update list menu
		if (playlistExpandable) {
			AdHelper.refresh();

			// Returning from the stopped state: an EXPANDED status runs the expansion again, a
			// SAVED status reloads the file with a 24-hour maximum age, and other statuses do
			// nothing.
			PlaylistStatus status = Audio377120_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
    
	// Retain values that need to be persisted
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Called by the framework when the activity is recreated for a configuration change.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Save the state for temporary use (e.g., when configuration changes)
    @Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
		// Saving pendingItem lets the recreated activity restart the fetch when the managed
		// spinner dialog is restored.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The live scroll offset is read here, since trackInfoScrollY only holds the offset at the
    	// time the dialog was filled.
    	if (showingTrackInfo && trackInfoView != null) {
    		View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null) {
    			// The key is written only while the dialog is open; onCreate reads it with a
    			// default of 0.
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }
    
    @Override
	protected void onStart() {
        super.onStart();

		// The player type preference is reread on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Start the playback service
		if (!serviceBound && !serviceStarting) {
			// Bind, creating the service if needed, with a START action. serviceStarting blocks a
			// second bind until the connection arrives or onStop clears it.
			serviceStarting = true;

			Intent intent = new Intent("com.dev.app.sample.player.audio.action.START", null, Audio377120.this, AudioService.class);
			intent.putExtra("com.dev.app.sample.player.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}

		// Register to receive audio service messages
		if (audioServiceReceiver == null) {
			// Receivers are created and registered once per start and unregistered in onStop, so
			// broadcasts are handled only while the screen is started.
			IntentFilter filter = new IntentFilter("com.dev.app.sample.player.broadcast.STATE_CHANGED");
			filter.addAction("com.dev.app.sample.player.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dev.app.sample.player.broadcast.POSITION_CHANGED");
			filter.addAction("com.dev.app.sample.player.broadcast.TRACK_CHANGED");
			filter.addAction("com.dev.app.sample.player.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(); 
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register to receive set ringtone service messages
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.sample.player.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dev.app.sample.player.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver(); 
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);	
			}
		}

		// Register to receive playlist manager service messages
		if (playlistReceiver == null) {
			// All five playlist manager outcomes go to a single receiver that switches on the
			// action.
			IntentFilter filter = new IntentFilter("com.dev.app.sample.player.Audio377120.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dev.app.sample.player.Audio377120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dev.app.sample.player.Audio377120.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dev.app.sample.player.Audio377120.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dev.app.sample.player.Audio377120.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver(); 
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

    	// Set up the seek bar before the service is bound (may be too early in some cases)
		updateSeekBar();
	}
    
    @Override
	protected void onStop() {
        super.onStop();
        
		// Save playlist when closing the app
		if (playlistExpandable && !Audio377120_PlaylistManager.isSaving(this)) {
			// Expandable playlists are saved on stop unless the manager is already saving.
			savePlaylist();
		}

        // Stop cache synchronization
        if (cacheTask != null) {
        	// The cache sync is cancelled with interruption allowed, and its reference is dropped.
        	cacheTask.cancel(true);
        	cacheTask = null;
        }

        // Disconnect from services
    	if (serviceBound || serviceStarting) {
    		// A pending bind is undone as well, and serviceStarting is cleared so the next
    		// onStart binds again.
    		unbindService(playbackConnection);
        	serviceBound = false;
        	serviceStarting = false;
    	}
    	// Stop blinking; a paused track blinks again once the next onStart has bound the service
    	stopBlink();

    	// Unregister receivers
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

    	if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
    		playlistReceiver = null;
    	}
		
   		// Release view references
    	trackTitleView = null;
    	// Releasing these views makes the next updateSeekBar and setTrackTitle look them up again.
    	seekBar = null;
    	
    	// The spinner is cleared so a new menu does not start in the loading state.
    	hideRefreshMenu();
    }

    @Override
	protected void onToolbarSwatchReady(int swatch, int defaultColor) {
    	// -1 means no swatch: the controls keep their background and only the tints are reapplied
    	// with defaultColor.
    	if (swatch != -1) {
    		toolbarColor = swatch;
    		LinearLayout controlsLayout = (LinearLayout)findViewById(com.dev.app.meryam.fariss.R.id.music_controls);
    		if (controlsLayout != null) {
		        controlsLayout.setBackgroundColor(toolbarColor);
    		}
    	}
	    applyThemeColors(defaultColor);
	}

	Playlist getPlaylistForDebug() { return playlist; }
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Receivers for audio ringtone service broadcasts
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Both ringtone outcomes are recognized but left without handling.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dev.app.sample.player.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do here
			}
			else if ("com.dev.app.sample.player.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Receivers for playlist manager broadcasts
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// LOADED and EXPANDED adopt the manager's current playlist, reapply the stored modes,
			// synchronize the service and redraw. NOT_LOADED triggers an expansion instead, so a
			// missing or expired file is rebuilt.
			String action = intent.getAction();
			boolean expanded = "com.dev.app.sample.player.Audio377120.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
			if ("com.dev.app.sample.player.Audio377120.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ||
				expanded) {
				// Computed before the playlist is replaced: the service should take the new list
				// only if it has none or holds one equivalent to the old list.
				boolean playServiceAfter = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				
				// Make sure the loaded list uses the current preferences
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.PlaylistMode shuffle = getShuffleMode();
				// A null result leaves the current list in place; only the spinner is handled
				// below.
				Playlist loaded = Audio377120_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					
					// Make sure playlist has same repeat and shuffle modes as our current preference
					playlist.repeatMode = repeat;
					playlist.playlistMode = shuffle;
				
					// Synchronize current index
					synchronizeServicePlaylist(playlist);
					
					refreshAdapter();

					// Update shuffle and repeat modes
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A loaded list is saved back; an expanded one was already saved by the
					// manager because SAVE_AFTER_EXPANDING was set.
					if (!expanded) {
						// Re-save in case a new track is marked playable
						savePlaylist();
					}
					
					// Uses the value computed before the swap, so a service playing another
					// screen's list is not taken over.
					if (playServiceAfter) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					// After a plain load the controls are refreshed and a paused track resumes
					// blinking.
					if (!expanded) {
						updateSeekBar();

						if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.State.Paused) {
							// Blink the position
							if (progressBlinker != null) {
								progressBlinker.start();
							}
						}
					}
				}
				if (expanded) {
					hideRefreshMenu();
				}
			}
			else if ("com.dev.app.sample.player.Audio377120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.dev.app.sample.player.Audio377120.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.dev.app.sample.player.Audio377120.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.dev.app.sample.player.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for an unknown status name; only an
					// expansion error changes the UI, by hiding the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshMenu();
						break;
					default:
						break;
					}
				}
			}
        }
    }

	// Receivers for cache service broadcasts
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
        }
    }
	
	// Receivers for audio playback service broadcasts
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Every broadcast is dropped unless the service holds this screen's list, so playback
			// from another list does not move these controls.
			if (!isPlaylistPlaying()) {
				// Ignore broadcasts if we aren't playing the current playlist
				return;
			}
			
			if ("com.dev.app.sample.player.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.dev.app.sample.player.extra.STATE");
				intent.getIntExtra("com.dev.app.sample.player.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws for a missing (null) or unknown state name, so the service
				// must always send an AudioService.State name.
				switch (AudioService.State.valueOf(state)) {
				// Preparing shows the pause button before audio starts, resets the progress and
				// stops blinking.
				case Preparing:
					if (audioService != null) {
						// Show playing title
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					// Toggle the play/pause buttons
					updatePlayPauseButtons(true);  
					
					// Stop blink effect
					stopBlink();
				
					// Reset progress indicator
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				// The seek bar may have been released in onStop, so it is looked up again here.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(com.dev.app.meryam.fariss.R.id.seekbar); 
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");

					// Toggle the play/pause buttons
					updatePlayPauseButtons(false);  

					// Stop blink effect
					stopBlink();
					
					// Clear track title unless there is none
					if (statusText != null && !statusText.equals(getString(com.dev.app.meryam.fariss.R.string.no_track))) {
						// A stopped service clears the title to empty unless it already shows
						// no_track.
						setTrackTitle("");
					}
					break;
				case Playing:
					// Update playback controls
					updateSeekBar();

					// Toggle the play/pause buttons
					updatePlayPauseButtons(true);  
	
					// Stop blink effect
					stopBlink();
					break;
				// Paused starts the blink; Playing, Preparing and Stopped stop it.
				case Paused:
					// Toggle the play/pause buttons
					updatePlayPauseButtons(false);  

					// Blink the position
					if (progressBlinker != null) {
						progressBlinker.start();
					}
					break;
				default:
					break;
				}
				
				// Process any playlist changes
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Redraw the rows so the current-track highlight follows the new state.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dev.app.sample.player.broadcast.POSITION_CHANGED".equals(action)) {
				// Keep seek bar up to date
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int position = intent.getIntExtra("com.dev.app.sample.player.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.dev.app.sample.player.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.dev.app.sample.player.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Text arriving while the service is stopped is
				// blanked, unless no_track is already shown.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(com.dev.app.meryam.fariss.R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(com.dev.app.meryam.fariss.R.string.no_track))) {
					// If service was stopped, don't show now playing text
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.dev.app.sample.player.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing here yet
			}
			else if ("com.dev.app.sample.player.broadcast.ERROR".equals(action)) {
				// A null message leaves the current title unchanged.
				String errorMessage = intent.getStringExtra("com.dev.app.sample.player.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Task for synchronizing cached status of the list items with the cache service
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		/**
		 * The activity whose playlist and services the task reads; doInBackground uses it off the
		 * UI thread and onPostExecute on the UI thread.
		 */
		Audio377120 activity;

		@Override
		protected final Object doInBackground(Object... params) {
			Playlist playlist = activity.playlist;
			boolean refresh = false;
			
			// Reconciles each playlist item's cache record with the files on storage and with the
			// service's current track. It returns true if any record changed so onPostExecute
			// redraws. The loop stops early once cancelled.
			if (playlist != null && activity.audioCacheService != null) {
				final boolean storage = CachePolicy.keepOnStorage();
				final boolean autoDownload = CachePolicy.autoDownload();
				if (activity.audioService != null) {
					boolean checkCache = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is used so that
					// isSameAs matches no item.
					AudioItem serviceItem = checkCache ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Check cache status for each item against downloaded file
					for (int i = 0, c = activity.playlist.size(); i < c && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							boolean isServiceUrl = item.isSameAs(serviceItem);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

								// If this item is pinned, make sure its file still exists
								if (cacheItem.pinned) {
									// A pinned item loses its flag when its file is gone or when
									// storage is not kept.
									if (!(storage && activity.cachedFileExists(cacheItem.path))) {
										activity.audioCacheService.setItemFlag(url, false);
										refresh = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED item with its file present is flagged; without
									// the file its state resets to NONE so it can be downloaded
									// again.
									if (storage && activity.cachedFileExists(cacheItem.path)) {
										activity.audioCacheService.setItemFlag(url, true);
									}
									else {
										// Clear state and reset for redownload
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
									refresh = true;
								}
								
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued items start downloading. A PLAYING
								// or STREAMING record that is not the service's current item is
								// marked STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.source.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.url);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!checkCache || !isServiceUrl)) {
									activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
									refresh = true;
								}
							}

							// Update the state of the item being played by the service
							if (checkCache && isServiceUrl) {
								// The service's current item gets STREAMING, PLAYING or PAUSED to
								// match the service; a stopped service leaves it unchanged.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);	
									}
									else {
										activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);	
									}
									refresh = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);	
									refresh = true;
								}
							}
						}
					}
				}
				else {
					// Without a playback service only the file checks run, and any item with a
					// cache record marks the result as changed.
					for (int i = 0, c = activity.playlist.size(); i < c && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.pinned) {
									if (storage && activity.cachedFileExists(cacheItem.path)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(url, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storage && activity.cachedFileExists(cacheItem.path)) {
										activity.audioCacheService.setItemFlag(url, true);
									}
									else {
										// Clear state and reset for redownload
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
								}
								refresh = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// Boxed so the generic result type can carry it to onPostExecute.
			return new Boolean(refresh);
		}

		@Override
		protected final void onCancelled() {
		}

		// Handle completed action on the UI thread
		@Override
		protected final void onPostExecute(Object modifiedObject) {
		  Boolean modified = (Boolean)modifiedObject;
		  // Redraws only if something changed and the task was not cancelled.
		  if (!isCancelled() && modified && activity.recyclerView != null) {
			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		  }
		}
	}
}
