/*
 * Runs an audio player screen that lists a playlist in a RecyclerView, mirrors an AudioService's
 * playback in a control bar (seek bar, play/pause, previous/next, shuffle, repeat), and lets each
 * row be set as a ringtone, notification or alarm sound, shared, cached or inspected. The playlist
 * is either built at once from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio93062_PlaylistManager, which reports back by broadcast. onStart binds the player and cache
 * services and registers four receivers, and onStop undoes them. The connection callbacks
 * reconcile the shown playlist with the player's, and player broadcasts are applied only while the
 * player holds the same playlist. A CacheSyncTask re-run after each state change keeps cache
 * entries in step, shuffle and repeat modes persist in shared preferences, and track-info lookups
 * use two managed dialogs whose fields survive recreation through the saved instance state.
 */
package com.pritetix.aghaniafra7islamiya;

import android.Manifest;
import android.app.Dialog;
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
import android.support.v4.view.MenuItemCompat;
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

import com.pritetix.aghaniafra7islamiya.AudioService.PlaybackState;
import com.pritetix.aghaniafra7islamiya.Playlist.RepeatMode;
import com.pritetix.aghaniafra7islamiya.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio93062 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.ContextMenuListener {

	/**
	 * Swatch color from onToolbarSwatchReady, used as the music controls' background; it stays 0
	 * until a swatch other than -1 arrives.
	 */
	private int toolbarColor;
	/**
	 * Tint for enabled controls and active mode indicators; applyToolbarColors replaces the
	 * initial value with the theme's text color or the swatch text color.
	 */
	private int activeColor = 0xdfffffff; // light
	/**
	 * Tint for mode indicators that are off; applyToolbarColors derives it from activeColor
	 * through the toolbar theme, or copies activeColor when no theme resolves.
	 */
	private int inactiveColor = 0xdfffffff; // light
	/**
	 * True between onServiceConnected and an unbind or disconnect; together with bindRequested it
	 * keeps onStart and playTrack from binding twice and tells onStop whether to unbind.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before the connection arrives, so a second onStart
	 * issues no second bind; onStop clears it along with serviceBound.
	 */
	private boolean bindRequested = false;
	/**
	 * Feature switches read by the context menu and onContextItemSelected; a false switch hides
	 * its menu entry and makes its group id do nothing.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
	 */
	private boolean shareMenuEnabled = true;
	/**
	 * Visibility the blinker applies on its next tick; flipped after every tick.
	 */
	private boolean blinkVisible = false;
	private static boolean firstLaunch = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * -1 until onCreate resolves the app name resource; share texts fall back to that app name
	 * when no track text exists.
	 */
	int appNameResId = -1;
	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and row position of a sound request
	 * waiting on a permission; both return to -1 once the request finishes or is canceled, and
	 * onActivityResult checks for -1 to tell whether anything is still pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast reused by showToast, so a quick series of mode changes replaces the text instead
	 * of stacking messages.
	 */
	private Toast toast = null;
	/**
	 * Created with the activity, so runnables posted here run on the thread that built the
	 * activity; showTrackInfo and the dialog preparation post their UI work to it.
	 */
	private final Handler handler = new Handler();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private boolean progressPending; // start progress when the refresh menu item is ready 
	private boolean needRefreshAction; // need to display the refresh menu item 
	private MenuItem refreshMenuItem; // the refresh menu item 
	private boolean playlistExpandable; // the playlist needs expansion 
	private boolean resumePending; // play the first track once the list and the service are ready 
	private boolean retainingInstance; // retaining instance for config change 
	/**
	 * Bound player, set by playerConnection and cleared in onDestroy; nearly every control checks
	 * it for null because clicks and broadcasts can arrive before the connection does.
	 */
	private AudioService playerService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Tracks whether cacheConnection has connected, so onStop unbinds only a live binding.
	 */
	private boolean cacheServiceBound;
	/**
	 * Cache service handed to the list adapter and CacheSyncTask; when it is null, download and
	 * delete requests go out as intents to AudioCacheService instead.
	 */
	private AudioCacheService cacheService;
	private CacheHelper pendingLoader;
	/**
	 * At most one sync is kept; startCacheSync cancels the previous task before starting another.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * View inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Vertical scroll of the track info text, saved with the instance and reapplied after the
	 * dialog lays out.
	 */
	int trackInfoScrollY;

	/**
	 * The trackInfo strings are the content of dialog 2: showTrackInfo or the file-tag callback
	 * set them, onPrepareDialog renders each as a section that is hidden when empty, and
	 * onSaveInstanceState keeps them across recreation.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Track whose info is being fetched; set when the info menu item is chosen, cleared when the
	 * result is shown or the fetch is canceled, and saved so a recreated activity restarts the
	 * lookup.
	 */
	AudioItem pendingTrackItem;

	/**
	 * Running metadata lookup, kept so the progress dialog's cancel handler and onDestroy can stop
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Url of a live stream whose status lookup returned null; hasNewHtml compares against it so
	 * that stream is not queried again. volatile makes a write from any thread visible to the next
	 * read.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 should be on screen; cleared by its OK and cancel handlers and saved so
	 * recreation shows it again.
	 */
	boolean showingTrackInfo;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * Last text given to setTrackTitle, kept to restore the title after recreation and compared
	 * with the no-track text when playback stops.
	 */
	private String statusText;


	/**
	 * Looked up lazily; updatePlayPauseButtons keeps exactly one of the two visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Display rotation captured in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Connection to AudioService. On connect it takes the service object held by the binder,
	 * redraws the seek bar and reconciles playlists: an empty player receives the shown list, an
	 * equivalent player list replaces the shown one so the rows follow the player's copy, and a
	 * player list for another playlist keeps playing untouched.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			playerService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Update progress indicator with current position
			updateSeekBar();

			// Paused player shows a blinking current time
			if (playerService.getState() == PlaybackState.Paused) {
				startBlinking();
			}
			// Check media playlist 
			if ((playlist != null) && (playerService != null)) {
				// Make sure media player is using our playlist 
				Playlist mediaPlaylist = playerService.getPlaylist();
				// size() == 0 counts as having no playlist, so a freshly started service adopts
				// the shown list.
				if ((mediaPlaylist == null) || (mediaPlaylist.size() == 0)) {
					// Service has no playlist, copy UI playlist to it
					playerService.setPlaylist(playlist);
					playerService.startIndex = 0; // we're starting at top of list
					playerService.setAutoPlay(false);
				} // set playlist
				else if (playlist.isSamePlaylist(mediaPlaylist)) {
					// Playlists are equivalent, replace UI playlist with the service copy
					playlist = mediaPlaylist;
					playerService.startIndex = 0;
					playerService.setAutoPlay(false);
					// Refresh list
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(mediaPlaylist);
				}
				// The pending resume is consumed here, so refreshList will not start it a second
				// time.
				if (resumePending) {
					// Resume playing current track
					playTrack(0);
					resumePending = false;
				}
			} // if playlist != null and playerService != null;
			// Update modes
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag changes; playerService keeps its last reference until onDestroy clears
			// it.
			serviceBound = false;
		}
	};

	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Connection to AudioCacheService: on connect it asks the service for this screen's cache
	 * file, gives the adapter the cache so rows can show their cache state, and starts a first
	 * sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			cacheService.requestFile("Audio93062_cache.dat");
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCache(cacheService);
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// With the flag cleared, the next onStart binds the cache service again.
			cacheServiceBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * Blinks the current time while paused: each tick flips the view between visible and
	 * invisible; stopBlinking ends the ticks and forces the view visible so no tick leaves it
	 * hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Alternate the visibility of the current time
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Toggle visibility flag
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the player position and reposts itself every 1000 ms only while isPlaying is true, so
	 * the chain ends by itself once playback pauses or stops; updateSeekBar starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (playerService != null) {
				if (seekBar != null) {
					// Follow playing track 
					int position = playerService.getPosition();
					// A position of -1 means the player has none yet, so the text shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (playerService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};


	/**
	 * Example: title "Song", artist "A", no album, year "2001" gives "Song (A, 2001)". Items with
	 * hasUrl get " " and their url appended. With no title the url alone is used, or "" when
	 * there is none.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Stays empty when item is null, so the result is then the listening template with an
		// empty argument.
		String text = "";  // the return value 

		if (item != null) {
			text = item.title;
			if ((text != null) && (text.length() > 0)) {
				// Get status strings 
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = ((artist != null) && (artist.length() > 0));
				boolean haveAlbum = ((album != null) && (album.length() > 0));
				boolean haveYear = ((year != null) && (year.length() > 0));
				// Parenthesised parts join with ", " in artist, album, year order: artist and
				// album give "Song (A, B)", album and year give "Song (B, 2001)", year alone gives
				// "Song (2001)", and none of them gives plain "Song".
				if (haveArtist || haveAlbum || haveYear) {
					text += " (";
					if (haveArtist) {
						text += artist;
						if (haveAlbum)
							text += ", " + album;
						if (haveYear)
							text += ", " + year;
					} else if (haveAlbum) {
						text += album;
						if (haveYear)
							text += ", " + year;
					} else if (haveYear)
						text += year;
					text += ")";
				} // Add url to non-media (Radio) items 
				if (item.hasUrl()) {
					if (text.length() > 0)
						text += " ";
					text += item.url;
				}
			} else {
				// No audio track title. Get url for non-media item 
				String url = item.url;
				text = (((url != null) && (url.length() > 0)) ? item.url : "");
			}
		}

		// Apply "Listening to [text]" template 
		return getString(R.string.listening_to, text);
	}

	// Request storage permission when saving downloaded files 
	private void requestStoragePermission(int requestCode, int itemId) {
		// The pending pair is stored first because the permission answer arrives later in
		// onRequestPermissionsResult, which reads pendingItemId to know which row to use.
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		// When the storage permission is already granted, the sound is applied at once without any
		// dialog.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Explain why we need permission if user denied it the first time 
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why we need storage permission before making permission request 
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								// Canceled: Reset to -1 to signal that we're not waiting on permission result 
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// Show the system permissions dialog 
								ActivityCompat.requestPermissions(Audio93062.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							default:
								// Canceled: Reset to -1 to signal that we're not waiting on permission result 
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					// Canceled: Reset to -1 to signal that we're not waiting on permission result 
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				});
			} else {
				// Make permission request without explaining why 
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Already granted storage permissions 
			switch (requestCode) {
				// Codes 1, 2 and 3 map to ringtone, notification and alarm, the same numbering as
				// the context menu group ids.
				case 1:
					applyAudioAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					applyAudioAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					applyAudioAsSound(itemId, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Reset context item selected variables 
			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}


	/**
	 * Asks Audio93062_PlaylistManager to load the saved JSON playlist, passing the largest age in
	 * milliseconds it may accept; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver, and the latter starts an expansion.
	 */
	private void refreshPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.pritetix.aghaniafra7islamiya.Audio93062.PlaylistManager.action.LOAD", null, this, Audio93062_PlaylistManager.class);
		intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME", "Audio93062_playlist.json");
		intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}


	/**
	 * Shows dialog 2 for a finished lookup. It clears the task and pending item first, so a later
	 * cancel of the progress dialog no longer applies, then posts the dialog work to the handler
	 * so it runs on the activity's thread whatever thread the callback used.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					// null means the lookup failed and gets a toast; TrackMetadata.empty(),
					// compared by identity, means there is nothing to add and stays silent. Both
					// cases show only the item title.
					if (metadata == null) {
						Toast.makeText(Audio93062.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
					if ((metadata == null) || (metadata == TrackMetadata.empty())) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// Track title and status
						String lineBreak = System.getProperty("line.separator");
						// With a song title the dialog title becomes the item title, a blank line,
						// then the song title; for example "Radio" with "Song" two lines below it.
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineBreak + lineBreak + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Shoutcast metadata
						trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineBreak
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineBreak
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineBreak
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineBreak
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					// Music data (aka id3 tags)
					trackInfoArtist = "";
					// Stream lookups leave artist, album and year empty, so onPrepareDialog hides
					// those sections.
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new result always starts scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog(2) calls onPrepareDialog, which reads the fields set just above,
					// so they must be assigned before this call.
					showDialog(2);
					hasNewHtml(item.url);
				}
			});
		}
	}


	/**
	 * SHUFFLE only re-tints the icon with activeColor and keeps the drawable already set;
	 * SEQUENTIAL and any other value reset the drawable and use inactiveColor.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}


	/**
	 * Applies a shuffle mode to both the shown playlist and the player's playlist, redraws the
	 * indicator, persists the mode under PLAYLIST_MODE where loadShuffleMode reads it, and toasts
	 * only when a non-empty toast text is given, which the options menu does not pass.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toast) {
		// Set shuffle mode on playlist
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Turning shuffle on reorders the shown list right away; turning it off only changes
			// the mode field.
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		// Get reference to currently playing playlist, if any, and set shuffle mode on it 
		Playlist mediaPlaylist = null;
		if (playerService != null)
			mediaPlaylist = playerService.getPlaylist();
		if (mediaPlaylist != null) {
			mediaPlaylist.shuffleMode = shuffleMode;
			// If we just turned shuffle on and the media and display playlists are not the same, shuffle the media playlist
			if ((shuffleMode == ShuffleMode.SHUFFLE) && ((playlist != null) ? !mediaPlaylist.matches(playlist) : true)) {
				mediaPlaylist.shuffle();
			}

		}
		// Update shuffle indicator
		updateShuffleIndicator(shuffleMode);
		// Persist shuffle mode
		SharedPreferences pref = getSharedPreferences("com.pritetix.aghaniafra7islamiya.AudioActivity", Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the next loadShuffleMode already returns the new
				// value.
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}


	/**
	 * ONE_TRACK uses the single-repeat icon and ALL_TRACKS the normal icon, both ending with
	 * activeColor; OFF and any other value use the normal icon in inactiveColor.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}


	/**
	 * Sets the repeat mode on the player, the shown playlist and the indicator, then persists it
	 * under REPEAT_MODE where loadRepeatMode reads it; the toast is shown only when non-empty.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toast) {
		if (playerService != null) {
			playerService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences pref = getSharedPreferences("com.pritetix.aghaniafra7islamiya.AudioActivity", Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}


	/**
	 * Both buttons share one listener, which tells them apart by its which argument; a back press
	 * or outside tap goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonClickListener)
				.setNegativeButton(android.R.string.cancel, buttonClickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Shows exactly one of play and pause. Pause is shown only when the argument is true and
	 * playerHoldsCurrentPlaylist holds.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Get state
		boolean isPlaying = playing && playerHoldsCurrentPlaylist();

		// Hide/show play button
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		// The button views are looked up once and then cached in their fields.
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		// Hide/show pause button
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// True if the cache service has a local file for the url
	private boolean cachedFileExists(String url) {
		// Needs a bound cache service and a non-empty url; it checks the file at the service's
		// path for that url, not the cache entry.
		return (cacheService != null) && (url != null) && (url.length() > 0) && new File(cacheService.getFilePath(url)).exists();
	}

	/**
	 * Called with a stream url; true when it is non-null and differs from lastBadHtml, the url
	 * whose status lookup last came back null.
	 */
	private boolean hasNewHtml(String html) {
		return (html != null) && (!html.equals(lastBadHtml));
	}

	/**
	 * Used when the app may not change system settings. OK opens the system screen for this
	 * package with request code 50, and onActivityResult then continues with the storage
	 * permission for the same pending pair.
	 */
	private void requestSettingsPermission(int requestCode, int itemId) {
		// Cache the requested item to be used later on
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		// Explain why we need setting permission
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						// Reset to -1 to signal that we're not waiting on permission result 
						pendingRequestCode = -1;
						pendingItemId = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						// Navigate to system settings so user can grant us permissions for changing system settings 
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.pritetix.aghaniafra7islamiya"));
						startActivityForResult(intent, 50);
						break;
					default:
						// Reset to -1 to signal that we're not waiting on permission result 
						pendingRequestCode = -1;
						pendingItemId = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			// Canceled: Reset to -1 to signal that we're not waiting on permission result 
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		});
	}

	// Make the shown playlist the player's playlist, keeping the player's current track selected
	private void syncPlayerPlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new list. When the player's list differs from the
		// shown one but is the same playlist as the new one, the new list's current index is moved
		// to the player's track; a player list for a different playlist returns early and keeps
		// playing as it is.
		if (playerService != null && newPlaylist != null) {
			Playlist playerList = playerService.getPlaylist();
			if (playerList != null) {
				Playlist.logState();
				if (!playerList.matches(playlist)) {
					if (!playerList.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Example: the player's index 3 no longer holds its current item, which sits
					// at 5 in the new list, so index becomes 5; when neither the item nor its url
					// is found, index is -1 and isValidIndex leaves the new list's current index
					// unchanged.
					int index = playerList.currentIndex();
					if (index == -1 || !AudioItem.sameTrack(playerList.itemAt(index), playerService.getCurrentItem())) {
						AudioItem currentItem = playerService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the player's playback state, so the rows show the same
				// playing or paused mark.
				newPlaylist.playbackState = playerService.getState();
			}
			// Also reached when the player has no list at all; the new list is then handed over
			// without any index matching.
			playerService.setPlaylist(newPlaylist);
			playerService.startIndex = 0;
		}
	}

	/**
	 * null or empty messages show nothing; otherwise the one toast gets the new text and is shown
	 * again.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * swatch is a text color, with -1 meaning take it from the toolbar theme. Example: a white
	 * swatch makes play, pause, previous, next, title and both times white, while the shuffle and
	 * repeat indicators get the theme's inactive shade derived from white.
	 */
	private void applyToolbarColors(int swatch) {

		if (swatch == -1) {
			// Using default color
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0)
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
		} else {
			// Using swatch color
			activeColor = swatch;
		}
		inactiveColor = activeColor; // default inactive color, replaced by the theme's one below
		int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0)
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeColor);
		// Toolbar 
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null)
			pauseImage.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(activeColor);
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setTextColor(activeColor);
		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null)
			prevImage.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null)
			nextImage.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setTextColor(activeColor);
	}


	/**
	 * Runs four checks, each ending in a toast when it fails: external storage mounted, a valid
	 * row, a source that is not live, and for ringtones a phone-capable device. Only then does
	 * SetRingtoneService get the item, the playlist folder and the type; its outcome returns as
	 * broadcasts to SetRingtoneReceiver.
	 */
	private void applyAudioAsSound(int itemIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// External storage is available to read from and write to 
			if (playlist != null) {
				// Find currently selected item 
				AudioItem sourceItem = ((playlist.isValidIndex(itemIndex)) ? playlist.itemAt(itemIndex) : null);
				if (sourceItem != null) {
					if (sourceItem.source.isLive()) {
						// Won't even try to set ringtones for live streams 
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						// Ringtones are not set on devices without telephony 
						if (!isVoiceCapable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.pritetix.aghaniafra7islamiya.SetRingtoneService.AUDIO_ITEM", sourceItem);
							intent.putExtra("com.pritetix.aghaniafra7islamiya.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.pritetix.aghaniafra7islamiya.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					// Got a corrupt list item id. Can't do much but tell user. 
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				// Got a list item id but playlist is null 
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// External storage is not available or read-only, can't save file 
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Lazy lookup like the other text setters; when the view is missing the text is dropped.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the shown list's current index, hands the shown playlist to the player and starts it
	 * with the play action and TRACK_INDEX, so the index refers to the list just handed over.
	 * Nothing plays when the adapter has no item at position or no service is bound yet.
	 */
	private void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);

		AudioItem sourceItem = null;
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if (adapter != null)
			sourceItem = adapter.getItem(position);
		if (sourceItem != null) {
			if (playerService != null) {
				// Set player playlist to display playlist 
				playerService.setPlaylist(playlist);
				playerService.startIndex = 0;
				playerService.setAutoPlay(false);

				// Build play intent 
				Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
				intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.TRACK_INDEX", position);
				// Request player to play
				startService(intent);
				// Clearing titleView makes the next updateSeekBar fetch the now-playing text
				// again, since it sets the title only while this field is null.
				titleView = null;
				// Connect to player
				if (!serviceBound) {
					// When not yet bound, the connection callback redraws the seek bar once the
					// service arrives.
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					// Display current time
					updateSeekBar();
				}
			}

		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}

	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException, so callers must pass one of the three.
	 */
	private String getSoundTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}


	/**
	 * Starts a full rebuild: the manager receives an empty playlist carrying the name, source,
	 * saved modes and class name, plus the ids of the four track resource arrays, fills it, saves
	 * it because of the save flag and broadcasts PLAYLIST_EXPANDED; the refresh spinner runs until
	 * that broadcast or an ERROR_EXPANDING error.
	 */
	private void expandPlaylist() {
		// Let the PlaylistManager load the playlist with metadata and save it when done.
		Intent intent = new Intent("com.pritetix.aghaniafra7islamiya.Audio93062.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio93062_PlaylistManager.class);

		// Share an empty playlist with the manager
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio93062/playlist_523727_550641_93062";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.className = getClass().getName();
		// setPlaylist is static, so the manager picks up this object after the intent arrives;
		// savePlaylist hands over its list the same way.
		Audio93062_PlaylistManager.setPlaylist(builder.build());
		// Pass the track resources
		intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93062_track_files);
		intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93062_track_titles);
		intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93062_track_descriptions);
		intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93062_track_types);
		intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME", "Audio93062_playlist.json");
		// Pass save flag so expanded playlist gets saved
		intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Update refresh indicator
		startRefreshAnimation();
	}

	/**
	 * statusText keeps the title even when the view is missing, so onSaveInstanceState still has
	 * it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps in the current playlist, scrolls
	 * to the saved listIndex, and runs a pending resume when the player is stopped or paused on a
	 * different playlist.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			// Show playlist
			if (recyclerView.getAdapter() == null) {
				// The activity serves as the adapter's click and context menu listener; the cache
				// may still be null here and is set again when the cache service connects.
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio93062));
				((AudioListAdapter) recyclerView.getAdapter()).setCache(cacheService);
			} else {
				// Update playlist
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			// Restore position
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				// listIndex is written by savePosition; 0 when nothing has been saved yet.
				int savedPosition = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(savedPosition);
			}

			// Check if there's a pending resume
			if (resumePending && (playlist != null) && (playerService != null)) {
				boolean samePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
				if (playerService.isStopped() || (playerService.isPaused() && !samePlaylist)) {
					// Resume play back
					playTrack(0);
				}
				// Cleared even when nothing was started, so each resume request is tried at most
				// once.
				resumePending = false;
			}
		}
	}


	/**
	 * Sources in order: the REPEAT_MODE preference, defaulting to OFF; only when no preferences
	 * object is returned, the shown playlist, then the service, then OFF.
	 */
	private RepeatMode loadRepeatMode() {
		RepeatMode repeatMode = null;
		// Shared preferences
		SharedPreferences pref = getSharedPreferences("com.pritetix.aghaniafra7islamiya.AudioActivity", Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
		// constant and never returns null, so the fallbacks below run only when pref is null.
		if (pref != null) {
			// Retrieve repeat mode
			repeatMode = RepeatMode.valueOf(pref.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			// Not found in preferences
			if (playlist != null) {
				// Get from playlist
				repeatMode = playlist.repeatMode;
			} else if (playerService != null) {
				// Get from service
				repeatMode = playerService.getRepeatMode();
			} else {
				// Use default
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as loadRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private ShuffleMode loadShuffleMode() {
		ShuffleMode shuffleMode = null;
		// Shared preferences
		SharedPreferences pref = getSharedPreferences("com.pritetix.aghaniafra7islamiya.AudioActivity", Context.MODE_PRIVATE);
		// As for the repeat mode, valueOf throws on an unknown stored name rather than returning
		// null.
		if (pref != null) {
			// Retrieve shuffle mode
			shuffleMode = ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			// Not found in preferences
			if (playlist != null) {
				// Get from playlist
				shuffleMode = playlist.shuffleMode;
			} else if (playerService != null) {
				// Get from service
				shuffleMode = playerService.getShuffleMode();
			} else {
				// Use default
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible as in an empty list, plus
	 * the playlist's playback state and current index; refreshList reads listIndex back.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
				position = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", position);
					if (playlist != null) {
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.currentIndex());
					}
					edit.commit();
				}
			}
		}
	}


	/**
	 * True when the shown playlist is the same playlist as the player's, whether or not the player is actually
	 * playing.
	 */
	private boolean playerHoldsCurrentPlaylist() {
		return (playerService != null) && (playlist != null) && playlist.isSamePlaylist(playerService.getPlaylist());
	}

	/**
	 * Below Build.VERSION_CODES.M the answer is always true; from M on it comes from
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean permission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			permission = Settings.System.canWrite(this);
		}
		return permission;
	}

	/**
	 * A device reporting PHONE_TYPE_NONE cannot take ringtones; a missing TelephonyManager counts
	 * as capable.
	 */
	private boolean isVoiceCapable() {
		boolean capable = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			capable = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return capable;
	}


	/**
	 * If the refresh menu item does not exist yet, progressPending makes onCreateOptionsMenu start
	 * the spinner once it does.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	// Stop blinking and show the current time
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Also clears progressPending so a later menu creation does not restart the spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressPending = false;
	}

	/**
	 * Looks the seek bar up on every call, since onStop clears the field. Only when the player
	 * holds the shown playlist is the bar enabled, scaled to the track duration in the units of
	 * the position, filled with current and total times, given a seek listener and polled;
	 * otherwise it is just disabled.
	 */
	private void updateSeekBar() {
		// Update seekBar state and onclick handler
		seekBar = ((SeekBar) findViewById(R.id.seekbar));
		if (seekBar != null) {
			// Check if player is playing current playlist
			if (playerService != null && playerHoldsCurrentPlaylist()) {
				// Enable seekbar 
				seekBar.setEnabled(true);
				// Check if player has a track 
				if (playerService.hasTrack()) {
					// Set seekbar maximum value
					seekBar.setMax(playerService.getDuration());
					// titleView is null only before the first title or after playTrack or onStop,
					// so the title is refreshed only in those cases.
					if (titleView == null)
						setTrackTitle(playerService.getNowPlayingText());
					// Display current time
					int position = playerService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						// No position available because player is initializing
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int total = playerService.getDuration();
					if (total != -1) {
						setTotalTimeText(TimeFormatter.format(total));
					} else {
						setTotalTimeText("0:00");
					}
					// Update seekbar positioning
					if (playerService.isPlaying()) {
						// Starts the one-second polling done by progressUpdater.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek the player; setProgress calls from polling and
						// broadcasts arrive with fromUser false and are ignored.
						if (fromUser && playerService != null) {
							// Move playing track to this position if current playlist is playing
							if (playerHoldsCurrentPlaylist()) {
								playerService.seekTo(progress);
							}
							// Update the progress text views  
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// Play and pause buttons follow the player only in this branch; a disabled bar
				// leaves them as they were.
				updatePlayPauseButtons(playerService.isPlaying());
			} else {
				// Disable seekbar
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Shows 0:00 at the start of the bar; used when playback stops.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Hands the shown playlist to the manager through its static setter and asks it to write
	 * Audio93062_playlist.json, the same file refreshPlaylist loads.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.pritetix.aghaniafra7islamiya.Audio93062.PlaylistManager.action.SAVE", null, this, Audio93062_PlaylistManager.class);
		intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME", "Audio93062_playlist.json");
		// Set playlist for use by manager
		Audio93062_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	// Bring the cache entries in line with the shown playlist and the player
	private void startCacheSync() {
		// cancel(true) may interrupt the old task; its loop checks isCancelled for each item and
		// onPostExecute skips the redraw once canceled.
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		// The task reads the activity's playlist, services and list view through this field.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	// Blink the current time while paused
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrack(position);
		}
	}

	/**
	 * Menu group ids name the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
	 * and the item id carries the row position; onContextItemSelected decodes both. Nothing is
	 * added for an invalid position, and track info also needs a non-null item.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.itemAt(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only on phone-capable devices, the same check applyAudioAsSound
			// makes again.
			if (ringtoneEnabled && isVoiceCapable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code requestSettingsPermission uses for the system write settings
		// screen. If the right was granted, the stored row moves on to the storage permission
		// step; otherwise the pending pair is dropped.
		if (requestCode == 50) {
			// Returning from the write settings screen
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemId != -1) {
					requestStoragePermission(pendingRequestCode, pendingItemId);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the shown playlist to the player and asks it to play the shown list's
			// current index, or 0 without a list; PLAYER_TYPE 0 is the same value onStart binds
			// with.
			if (id == R.id.play) {
				if (playerService != null) {
					playerService.setPlaylist(playlist);
					playerService.startIndex = 0;
					Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
					intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
					intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (playerService != null) {
					startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (playerService != null) {
					startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the player holds the shown list, the service moves to the previous track
				// and broadcasts the change; otherwise only the shown list's current index moves
				// and the rows redraw, with no playback. Next works the same way.
				if (playerHoldsCurrentPlaylist()) {
					startService(new Intent(playerService.getPrevAction(), null, this, playerService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (playerHoldsCurrentPlaylist()) {
					startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles by the saved mode, not by the playlist field.
				if (loadShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap moves through the cycle OFF, ONE_TRACK, ALL_TRACKS, back to OFF,
				// toasting the new mode.
				RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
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
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set when the menu was built and the group id picks the
		// action; an id of -1 or an unknown group goes to the superclass, and every other case is
		// reported handled.
		int itemId = item.getItemId();
		boolean handled;
		if (itemId != -1) {
			switch (item.getGroupId()) {
				// Ringtone, notification and alarm take the same path: with the system write
				// settings right the storage permission is checked next, otherwise
				// requestSettingsPermission asks for that right first; in both the request code
				// equals the group id.
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(1, itemId);
							break;
						}
						requestSettingsPermission(1, itemId);
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, itemId);
							break;
						}
						requestSettingsPermission(2, itemId);
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, itemId);
							break;
						}
						requestSettingsPermission(3, itemId);
					}
					break;
				// Shares the row's now-playing text as plain text; buildNowPlayingText always
				// wraps its text in the listening template, so the app name fallback applies only
				// if that result is empty.
				case 4:
					if (shareEnabled) {
						Intent intent;
						if (playlist != null) {
							AudioItem track = playlist.itemAt(itemId);
							if (track != null) {
								String text = buildNowPlayingText(track);
								String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : text;
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								intent = null;
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// Track info stores the row and shows progress dialog 3; onPrepareDialog for id 3
				// then starts the matching lookup.
				case 6:
					if (playlist != null) {
						AudioItem track = playlist.itemAt(itemId);
						if (track != null) {
							track.source.isLive();
							pendingTrackItem = track;
							showDialog(3);
						}
					}
					break;
				// Groups 11 and 12 download a cacheable track that is not live, 11 asking to play
				// it on arrival and 12 not; without a bound cache service the request goes out as
				// a DOWNLOAD intent with the same AUTOPLAY flag, which AudioCacheServiceReceiver
				// acts on.
				case 11:
					if (playlist != null) {
						AudioItem track = playlist.itemAt(itemId);
						if (track != null && track.isCacheable() && !track.source.isLive()) {
							if (cacheService != null) {
								cacheService.download(track.url, false, true);
								break;
							}
							Intent intent = new Intent("com.pritetix.aghaniafra7islamiya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI", track.url);
							intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem track = playlist.itemAt(itemId);
						if (track != null && track.isCacheable() && !track.source.isLive()) {
							if (cacheService != null) {
								cacheService.download(track.url, false, false);
								break;
							}
							Intent intent = new Intent("com.pritetix.aghaniafra7islamiya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI", track.url);
							intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					break;
				// Cancels a running download; needs the bound cache service.
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem track = playlist.itemAt(itemId);
						if (track != null) {
							cacheService.cancelDownload(track.url);
						}
					}
					break;
				// Groups 14 and 15 both start playback of the row.
				case 14:
					playTrack(itemId);
					break;
				case 15:
					playTrack(itemId);
					break;
				// Pause and stop (16 and 17) act only when the row is the current track of the
				// player's list, so a menu on another row cannot interrupt playback.
				case 16:
					if (playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						playerService.startIndex = 0;
						playerService.setAutoPlay(false);
						startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
					}
					break;
				case 17:
					if (playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						playerService.startIndex = 0;
						playerService.setAutoPlay(false);
						startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
					}
					break;
				// Rewind: for the playing row the player seeks to 0 and the cached position is
				// reset too; for another row only the cached position is reset, which needs the
				// cache service. Rows redraw only when something changed.
				case 18:
					if (playerService != null && playlist != null) {
						boolean changed;
						if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							// Rewind the playing track
							playerService.startIndex = 0;
							playerService.setAutoPlay(false);
							playerService.seekTo(0);
							if (cacheService != null) {
								cacheService.setPosition(playlist.urlAt(itemId), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setPosition(playlist.urlAt(itemId), 0);
							changed = true;
						} else {
							changed = false;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the row's cached file, directly through the bound service or by a DELETE
				// intent otherwise.
				case 19:
					if (playlist != null) {
						AudioItem track = playlist.itemAt(itemId);
						if (track != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(track.url);
								break;
							}
							Intent intent = new Intent("com.pritetix.aghaniafra7islamiya.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI", track.url);
							startService(intent);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Order: inflate the controls, wire clicks, set up the list, restore saved state, obtain the
	 * playlist, then volume keys, ad banner, rotation and colors. The playlist is built at once
	 * from resources when it cannot be expanded; otherwise it arrives later by broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio93062_activity_title);
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated view keeps the id from its own layout instead of taking
			// the stub's.
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Resolved only once; any value other than -1 is kept.
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			// A pending fetch counts as pending track info even when the dialog was not yet
			// showing; refreshPlaylist below then gets a maximum age of 0 instead of 86400000.
			boolean showing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// LastBad7Html is the key onSaveInstanceState writes lastBadHtml under.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoPending = pendingTrackItem != null ? true : showing;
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
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		resumePending = false;
		// While the manager is already loading or expanding, no new request is made; its result
		// broadcast reaches the receiver registered in onStart.
		if (!Audio93062_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio93062_track_types, R.array.Audio93062_track_files);
			// For an expandable list the saved JSON normally may be up to 86400000 ms, 24 hours,
			// old.
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load the saved playlist, accepting any age while track info is shown
				refreshPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// A list that cannot be expanded is built synchronously from the four resource
				// arrays with the saved modes and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio93062/playlist_523727_550641_93062";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio93062_track_files,
						R.array.Audio93062_track_titles, R.array.Audio93062_track_descriptions, R.array.Audio93062_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = loadShuffleMode();
				resourceBuilder.repeatMode = loadRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start while the manager is busy the flags are computed here, as there
				// is no saved state to restore them from.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio93062_track_types, R.array.Audio93062_track_files);
			}
			if (Audio93062_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies a swatch.
		applyToolbarColors(-1);
	}

	/**
	 * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while info is
	 * fetched; both are managed dialogs, so they come back after a configuration change and are
	 * refilled by onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						// Closing the dialog clears the flag so it is not shown again after
						// recreation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Canceling the progress dialog stops the fetch and removes dialog 3 so
						// the next request builds a fresh one; with no task running the cancel
						// does nothing more.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only when needRefreshAction is set; keeping a reference lets the
		// spinner start and stop, and a start requested before the menu existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The blinking of a paused time stops with the screen.
		blinker.stop();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		// Only the reference is dropped here; unbinding happens in onStop.
		playerService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			// Share prefers the player: the now-playing text wrapped in the listening template,
			// unless it is the no-track text, followed by the current item's url; without a player
			// track it uses the shown list's current row, and as a last resort the app name.
			case R.id.share: {
				String text = "";
				if (playerService != null && playerService.hasTrack()) {
					String title = playerService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = playerService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						// Example: now-playing text "Song" and url "u" give the template with
						// "Song", a space, then "u".
						text = text + currentItem.url;
					}
				} else if (playlist != null && playlist.currentIndex() != -1) {
					text = buildNowPlayingText(playlist.currentItem());
				}
				String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : text;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop:
				if (playerService != null) {
					startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
				}
				handled = true;
				break;
			// The scroll position is saved first so the list can return to it after the expanded
			// playlist replaces the rows.
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				handled = true;
				break;
			// The shuffle items report false, so the superclass also receives them.
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			// Repeat items need a shown playlist; without one the superclass handles them.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position each time the screen leaves the foreground.
		savePosition();
		// Reset here; onRetainCustomNonConfigurationInstance sets it again when the activity is
		// kept for a configuration change.
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2: the title always shows, with a fallback text when empty, while artist, album,
		// year, stream status and description each show heading, divider and text only when their
		// field is non-empty.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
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
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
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
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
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
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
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
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the text has been laid out;
						// ScrollView clamps scrollTo to the current content height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the saved scroll position
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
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
		} else if (id == 3) {
			// Dialog 3 starts the lookup for pendingTrackItem: a live stream queries its status
			// unless its url failed before, an asset reads tags from the app's assets, and
			// anything else reads tags remotely; with no pending item the dialog is removed.
			final AudioItem item = this.pendingTrackItem;
			if (item != null) {
				if (item.source.isLive()) {
					if (hasNewHtml(item.url)) {
						this.pendingTrackItem = item;
						TrackInfoCallback callback = new TrackInfoCallback() {
							@Override
							public void onComplete(TrackMetadata metadata) {
								// A stream that gave no status is not asked again
								if (metadata == null)
									lastBadHtml = item.url;
								showTrackInfo(item, metadata);
							}
						};
						MetadataTask task = new MetadataTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.url});
					} else {
						// A stream marked bad shows the dialog with only its title and no request.
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					this.pendingTrackItem = item;
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onComplete(TrackMetadata metadata) {
							// Failure or empty tags go through showTrackInfo, which shows the
							// plain title and, for null, the failure toast.
							if ((metadata == null) || (metadata == TrackMetadata.empty())) {
								showTrackInfo(item, metadata);
								return;
							}
							// A file's own tags fill artist, album and year
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
							stopRefreshAnimation();
							// Title and description still come from the playlist item, not from
							// the tags.
							trackInfoTitle = item.title;
							trackInfoArtist = metadata.getArtist();
							trackInfoAlbum = metadata.getAlbum();
							trackInfoYear = metadata.getYearString();
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					// The asset path joins the playlist folder and url with a slash, or is the url
					// alone without a folder; example: folder "music" and url "a.mp3" open
					// "music/a.mp3".
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String url = item.url;
							// A dialog restored after a turn can come before the list is loaded again.
							String folder = this.playlist != null ? this.playlist.folder : null;
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							this.pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(item, TrackMetadata.empty());
									}
								});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.url});
					}
				}
			} else if (handler != null) {
				// The removal is posted, so it happens after this prepare call returns.
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu opens, the submenu entries matching the saved shuffle and repeat
		// modes are checked.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = loadRepeatMode();
				int checkedId;
				switch (repeatMode) {
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						checkedId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 come from requestStoragePermission; a grant applies the sound to
		// pendingItemId and a denial does nothing. The pending pair is cleared in every case,
		// including unknown codes passed to the superclass.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applyAudioAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applyAudioAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applyAudioAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to a stopped screen, an expanded playlist is rebuilt and a saved one reloaded
		// with the 24-hour age limit; any other status leaves the list as it is.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio93062_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				refreshPlaylist(86400000L);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is stored only when set, so otherwise onCreate reads null and restarts
		// no lookup.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// no offset is written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		// Binds the player with a START intent and the cache service, registers the four receivers
		// once each through the null checks, then draws the seek bar from whatever state is known.
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.pritetix.aghaniafra7islamiya.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pritetix.aghaniafra7islamiya.broadcast.STATE_CHANGED");
			filter.addAction("com.pritetix.aghaniafra7islamiya.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pritetix.aghaniafra7islamiya.broadcast.POSITION_CHANGED");
			filter.addAction("com.pritetix.aghaniafra7islamiya.broadcast.TRACK_CHANGED");
			filter.addAction("com.pritetix.aghaniafra7islamiya.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pritetix.aghaniafra7islamiya.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pritetix.aghaniafra7islamiya.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.DELETED");
			filter.addAction("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pritetix.aghaniafra7islamiya.Audio93062.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pritetix.aghaniafra7islamiya.Audio93062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pritetix.aghaniafra7islamiya.Audio93062.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pritetix.aghaniafra7islamiya.Audio93062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pritetix.aghaniafra7islamiya.Audio93062.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		updateSeekBar();
	}

	/**
	 * Undoes onStart group by group; the expandable playlist is saved first unless the manager is
	 * still saving or expanding it.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio93062_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// bindRequested alone also triggers the unbind, which covers a bind whose connection has
		// not arrived yet.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Cleared view fields are looked up again after the next start.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * swatchColor -1 means no swatch: the controls keep their background and only the text color
	 * is applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			// Swatch found 
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives the ringtone result broadcasts; neither the success nor the error action changes
	 * the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.pritetix.aghaniafra7islamiya.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.pritetix.aghaniafra7islamiya.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles PlaylistManager results: LOADED and EXPANDED replace the shown playlist with the
	 * manager's, overwrite its modes with the saved ones, sync the player and redraw; NOT_LOADED
	 * starts an expansion; SAVED needs no action; ERROR stops the spinner for an expansion error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pritetix.aghaniafra7islamiya.Audio93062.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Playlist content is available and ready for use
				boolean refreshPlayer = true;
				// Worked out before the shown playlist is replaced, so it compares the player with
				// the old list. It is true only when a service exists and either has no playlist
				// or has the same playlist as the shown one.
				if ((playerService == null) || ((playerService.getPlaylist() != null) && !playerService.getPlaylist().isSamePlaylist(playlist))) {
					refreshPlayer = false;
				}
				// Read modes
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();
				// Get playlist
				Playlist loadedPlaylist = Audio93062_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Overwrite loaded modes with saved values
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlayerPlaylist(playlist);
					// Update display
					refreshList();
					// Apply loaded modes to indicators
					updateModeIndicators();
					// The list is saved again after loading; the expanded path skips this because
					// the manager already saves after expanding.
					savePlaylist();
					// Update player playlist
					if (refreshPlayer) {
						playerService.setPlaylist(playlist);
						playerService.startIndex = 0;
					}
					// Update time header
					updateSeekBar();
					// A paused player on the same list blinks the time, as on first connect.
					if ((playerService != null) && playerHoldsCurrentPlaylist() && (playerService.getState() == PlaybackState.Paused)) {
						startBlinking();
					}
				} // has playlist
			} else if ("com.pritetix.aghaniafra7islamiya.Audio93062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist content is not available. Expand it and use the results.
				expandPlaylist();
			} else if ("com.pritetix.aghaniafra7islamiya.Audio93062.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Expansion complete, read the results
				boolean refreshPlayer = true;
				// Same check as for LOADED, made before the shown list is replaced.
				if ((playerService == null) || ((playerService.getPlaylist() != null) && !playerService.getPlaylist().isSamePlaylist(playlist))) {
					refreshPlayer = false;
				}
				// Read modes
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();
				// Get playlist
				Playlist loadedPlaylist = Audio93062_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Overwrite loaded modes with saved values
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlayerPlaylist(playlist);
					// Show expanded list
					refreshList();
					// Apply loaded modes to indicators
					updateModeIndicators();
					// Update player playlist
					if (refreshPlayer) {
						playerService.setPlaylist(playlist);
						playerService.startIndex = 0;
					}
				} // has playlist
				// Stop showing indeterminate progress indicator
				stopRefreshAnimation();
			} else if (!"com.pritetix.aghaniafra7islamiya.Audio93062.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.pritetix.aghaniafra7islamiya.Audio93062.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus errorStatus = PlaylistStatus.valueOf(statusString);
					switch (errorStatus) {
						case ERROR_EXPANDING:
							// Stop showing indeterminate progress indicator
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A download asked to play on arrival starts once its file is in the cache
			if (("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
					&& intent.getBooleanExtra("com.pritetix.aghaniafra7islamiya.extra.AUTOPLAY", false) && playlist != null) {
				// The url in FROM_URI is matched to a row by indexOfUrl; a url no longer in the
				// list is ignored.
				int index = playlist.indexOfUrl(intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI"));
				if (index != -1)
					playTrack(index);
			}
			// Show the entry's new state
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Applies player broadcasts to the controls, ignoring every broadcast while the player holds a
	 * different playlist or none, so playback started from elsewhere does not move this screen's
	 * bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Make sure current playlist matches player playlist 
			if (playerHoldsCurrentPlaylist()) {
				if ("com.pritetix.aghaniafra7islamiya.broadcast.STATE_CHANGED".equals(action)) {
					// Received state change broadcast 
					String state = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.STATE");
					intent.getIntExtra("com.pritetix.aghaniafra7islamiya.extra.PLAYER_TYPE", 0);
					// Preparing shows pause at once and resets the time; Stopped clears bar, time
					// and title; Playing redraws the bar and restarts polling; Paused shows play
					// and blinks the time.
					switch (PlaybackState.valueOf(state)) {
						case Preparing:
							// Display track title
							if (playerService != null) setTrackTitle(playerService.getNowPlayingText());
							// Show pause button and reset current time
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							// Reset track title
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							// Update seek bar
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						default:
							break;
					}
					// Update play list to reflect new state
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					// Every state change re-syncs the cache rows, so the playing, streaming or
					// paused mark follows the player.
					startCacheSync();
				} else if ("com.pritetix.aghaniafra7islamiya.broadcast.POSITION_CHANGED".equals(action)) {
					// Received position change broadcast 
					if (seekBar != null) {
						// Follow playing track 
						int seekPosition = intent.getIntExtra("com.pritetix.aghaniafra7islamiya.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.pritetix.aghaniafra7islamiya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Received track title change broadcast 
					String title = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no-track string; a real title while stopped is
					// blanked instead, unless the current title already is the no-track text.
					if ((title == null) || (title.length() == 0)) {
						title = getString(R.string.no_track);
					} else {
						// Empty text if player is stopped
						if ((playerService != null) && (playerService.getState() == PlaybackState.Stopped)
								&& (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
					setTrackTitle(title);
				} else if (!"com.pritetix.aghaniafra7islamiya.broadcast.TRACK_CHANGED".equals(action)
						&& "com.pritetix.aghaniafra7islamiya.broadcast.ERROR".equals(action)) {
					// Received error notification broadcast 	
					String errorText = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.ERROR_MESSAGE");
					// Errors show in the title line; TRACK_CHANGED is received but needs no action
					// here.
					if (errorText != null) setTrackTitle(errorText);
				}
			}

		}

	}

	/**
	 * Background pass over the shown playlist that brings cache entries in line with the cache
	 * settings and the player; it returns whether anything changed, and onPostExecute redraws the
	 * rows on the UI thread only in that case.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio93062 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean mustUpdateRecyclerView;
			// Without a shown playlist or a cache service nothing is checked and false is
			// returned.
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.playerService != null) {
					boolean playerPlaylistSameAsUi = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
					// When the player is on another playlist, the comparison uses
					// AudioItem.empty() instead of the player's item.
					AudioItem playerItem = (playerPlaylistSameAsUi ? activity.playerService.getCurrentItem() : AudioItem.empty());
					// Loop through our playlist and make sure offline storage is synched up
					int playlistSize = activity.playlist.size();
					mustUpdateRecyclerView = false;
					for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.itemAt(i);
						if (item != null) {
							String uri = item.url;
							boolean sameAsPlayerItem = item.isSameTrack(playerItem);
							// Cached item exists?
							if (activity.cacheService.contains(uri)) {
								// A downloaded entry is unmarked as saved when caching is off or
								// its file is gone; example: caching enabled, entry downloaded,
								// file deleted gives setSaved(uri, false) and a redraw.
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// Should item still be cached?
								if (cacheItem.downloaded && !(cacheEnabled && activity.cachedFileExists(uri))) {
									// Remove from cache
									activity.cacheService.setSaved(uri, false);
									mustUpdateRecyclerView = true;
								}
								// Queued entries start downloading when auto-download is on and
								// the track is cacheable and not live; a row marked playing or
								// streaming that is not the player's track is reset to STOPPED.
								CacheItem.CacheState cacheState = cacheItem.state;
								if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable() && !item.source.isLive())
										activity.cacheService.download(item.url, false, false);
								} else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
										&& (!playerPlaylistSameAsUi || !sameAsPlayerItem)) {
									activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									mustUpdateRecyclerView = true;
								}
							}
							// Sync cache state with player state
							if (playerPlaylistSameAsUi && sameAsPlayerItem) {
								// The player's own row gets STREAMING or PLAYING while playing and
								// PAUSED while paused; a stopped player changes nothing here.
								if (activity.playerService.isPlaying()) {
									if (activity.playerService.isStreaming()) {
										activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
										mustUpdateRecyclerView = true;
									} else {
										activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
										mustUpdateRecyclerView = true;
									}
								} else if (activity.playerService.isPaused()) {
									activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									mustUpdateRecyclerView = true;
								}
							}
						}
					}
				} else {
					// Without a player only the stale-download check runs.
					int playlistSize = activity.playlist.size();
					mustUpdateRecyclerView = false;
					for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.itemAt(i);
						if (item != null) {
							String uri = item.url;
							if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
									&& !(cacheEnabled && activity.cachedFileExists(uri))) {
								// Remove from cache
								activity.cacheService.setSaved(uri, false);
								mustUpdateRecyclerView = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.cacheService;
				}
				mustUpdateRecyclerView = false;
			}
			return new Boolean(mustUpdateRecyclerView);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object mustUpdateRecyclerView) {
			Boolean update = (Boolean) mustUpdateRecyclerView;
			// A canceled task or a missing list view skips the redraw.
			if (!isCancelled() && update && activity.recyclerView != null) {
				// Update recycler view
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
