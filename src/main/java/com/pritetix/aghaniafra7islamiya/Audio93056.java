/*
 * Shows one audio playlist in a RecyclerView under a bar of music controls, and drives playback
 * through a bound AudioService and downloads through a bound AudioCacheService. The playlist is
 * either built straight from resource arrays or loaded and expanded by Audio93056_PlaylistManager,
 * which is sent intents and answers with broadcasts caught by PlaylistManagerReceiver. The shared
 * `playlist` field is compared with the service's list throughout, so controls, seek bar and cache
 * states react only when the service plays this same list. Shuffle and repeat modes persist in a
 * named preferences file that the code reads again each time a mode is needed. Binding and
 * receiver registration happen in onStart and are undone in onStop. Setting a ringtone runs as a
 * chain: context menu, then write-settings check, then storage permission, then setRingtone, which
 * starts SetRingtoneService.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio93056 extends AndromoActivity implements AudioListAdapter.TrackClickListener, AudioListAdapter.ContextMenuListener, View.OnClickListener {
	private static boolean backButtonEnabled = true;

	/**
	 * Shared by every instance of this activity; isParentReachable delegates to it with the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

	/**
	 * Created with the no-argument constructor while the activity is built, so it binds to that
	 * thread's Looper and its posts run on the UI thread; showTrackInfo and onPrepareDialog use it
	 * to run dialog changes later.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Set from the toolbar swatch and used as the music control bar's background.
	 */
	private int toolbarColor;
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The base class gets its candidate parent class names from this resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	// Show title bar
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	// true to enable the menu item to change the ringtone.
	private boolean ringtoneMenuEnabled = true;
	// true to enable the menu item to change the notification sound.
	private boolean notificationMenuEnabled = true;
	// true to enable the menu item to change the alarm sound.
	private boolean alarmMenuEnabled = true;
	// true to enable the menu item to share the current track.
	private boolean shareMenuEnabled = true;
	// true to put a "share" item in the app bar.
	private boolean shareInOptionsMenu = true;
			
	/**
	 * The receivers are non-null only between registration in onStart and unregistration in
	 * onStop; the null checks there keep each one from being registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Flipped on every blinker tick, so the current time alternates between visible and invisible
	 * while paused.
	 */
	private boolean blinkVisible = false;
	
	// When a menu item for setting as ringtone, notification, or alarm is 
	// selected, these will be set to non-negative values.  These values 
	// will then be used to complete the operation after checking for 
	// write access to storage and settings. 
	private int pendingRingtoneType = -1;
	/**
	 * Both pending fields go back to -1 on every exit path of the ringtone chain: success, denial,
	 * cancel and the permission callback.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * The display rotation read in onCreate; -1 until then.
	 */
	private int rotation = -1;
	
	/**
	 * Stores the request first so the permission callback and onActivityResult can finish it
	 * later. The ringtone type, 1, 2 or 3, doubles as the permission request code, and
	 * onRequestPermissionsResult turns it back into a RingtoneManager type. Without storage
	 * permission the request goes through a rationale dialog or straight to the system prompt.
	 * With permission already granted, the sound is set at once.
	 */
	private void requestWriteAndSetRingtone(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			// True when the user has denied the permission before without blocking further
			// prompts, so an explanation is shown before asking again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the stored ringtone type, so the result is
								// routed to the matching case in onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Audio93056.this, 
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
									pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Negative and any other button drop the pending request, so a
								// later settings result cannot resume it.
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				// No explanation needed: the system prompt appears directly and its answer arrives
				// in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, 
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
					ringtoneType);
			}
		} else {
			// Request types 1, 2 and 3 stand for ringtone, notification and alarm.
			switch (ringtoneType){
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			// Cleared after acting at once so onActivityResult, which resumes only while both are
			// non-negative, cannot repeat the operation.
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the saved JSON playlist. The answer comes back as
	 * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. maxAge is
	 * sent as the oldest acceptable age in milliseconds; callers pass 86400000 (24 × 60 × 60 ×
	 * 1000, one day) or 0.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.pritetix.aghaniafra7islamiya.Audio93056.PlaylistManager.action.LOAD", null, 
				this, Audio93056_PlaylistManager.class);
		intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME", "Audio93056_playlist.json");
		intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Hands the given playlist to the audio service, keeping the current
	 * track of the service if both lists represent the same content.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Callers assign `playlist` before calling, so the matches check compares the service list
		// with the new one. A service list that is a different playlist is left alone. For the
		// same playlist, the service's current track is carried into the new list, looked up by
		// item and then by url. Example: the service stands on index 4, but its current item sits
		// at 2 in the new list, so the new list's current index becomes 2.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.logState();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int index = servicePlaylist.currentIndex();
					// Only when the service's index is missing or no longer points at its own
					// current item is the item searched for in the new list.
					if (index == -1 || 
						!AudioItem.sameTrack(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								// Try again, matching with the url instead
								index = newPlaylist.indexOfUrl(item.url);
							}
						} else {
							index = -1;
						}
					}
					// Only if index was found.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new list takes over the service's playback state so saved state and
				// indicators stay in step with the player.
				newPlaylist.playbackState = audioService.getState();
			}
			// Runs also when the service had no playlist at all, so the first loaded list is
			// handed over at once.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Receives the playlist manager's results while the activity is started: a loaded or expanded
	 * list replaces `playlist`, "not loaded" falls back to expanding, and an expand error only
	 * stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pritetix.aghaniafra7islamiya.Audio93056.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before `playlist` is replaced. Afterwards `isSamePlaylist(playlist)` would
				// compare the service against the new list. True when the service has no list or
				// was playing the old one; the service then gets the new instance again below.
				boolean fromService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)); 
				// Modes are read from preferences before the swap, so the loaded list keeps the
				// user's current shuffle and repeat choice instead of whatever was stored with it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio93056_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					
					// Creates the adapter on the first load; otherwise it hands the new list to
					// the existing adapter.
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Hands the list, now carrying the applied modes, back to the manager to be
					// saved under the same JSON file name.
					savePlaylist();
					
					if (fromService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					refreshSeekBar();

					// After a reload while the service is paused on this list, the blinking time
					// display is started again.
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null)
							blinker.start();
					}
				}
			} else if ("com.pritetix.aghaniafra7islamiya.Audio93056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list, so the playlist is built again from the resource arrays;
				// the result arrives as PLAYLIST_EXPANDED.
				startPlaylistExpand();
			} else if ("com.pritetix.aghaniafra7islamiya.Audio93056.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as for a loaded list, except no save is sent here, because
				// startPlaylistExpand asks the manager to save after expanding.
				boolean fromService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)); 
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio93056_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (fromService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Stop the "refreshing" animation.
				hideRefreshSpinner();
			} else if ("com.pritetix.aghaniafra7islamiya.Audio93056.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.pritetix.aghaniafra7islamiya.Audio93056.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra(
					"com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The extra must hold the name of a PlaylistStatus constant; valueOf throws
					// IllegalArgumentException for any other string.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						// Stop the "refreshing" animation.
						hideRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pritetix.aghaniafra7islamiya.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.pritetix.aghaniafra7islamiya.SetRingtoneService.ERROR".equals(action)) {
			}	
		}
	}

	/**
	 * Reacts to cache service broadcasts. For every action it receives, the list rows are redrawn
	 * so download badges and states change.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A download asked to play on arrival starts once its file is in the cache
			if (("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
					&& intent.getBooleanExtra("com.pritetix.aghaniafra7islamiya.extra.AUTOPLAY", false) && playlist != null) {
				// Returns -1 when the downloaded url is not in the list now shown, and then
				// nothing is played.
				int index = playlist.indexOfUrl(intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI"));
				if (index != -1)
					playTrackAt(index);
			}
			// Show the entry's new state
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Mirrors the player's broadcasts onto the controls. Every broadcast is dropped unless the
	 * service is playing the same list that this screen shows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
				return;
			
			if ("com.pritetix.aghaniafra7islamiya.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.STATE");
				intent.getIntExtra("com.pritetix.aghaniafra7islamiya.extra.PLAYER_TYPE", 0);
				// The extra must name a PlaybackState constant; valueOf throws for null or an
				// unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch(state) {
				// A new track is starting: its title is taken from the service, the pause button
				// is shown, blinking stops, and the position resets to 0:00.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					if (blinker != null && timeCurrentView != null) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Playing:
					refreshSeekBar();
					updatePlayPauseButtons(true);
					if (blinker != null && timeCurrentView != null) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null)
						blinker.start();
					break;
				// onStop clears the seekBar field, so the view is looked up again before being
				// reset.
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinker != null && timeCurrentView != null) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					// The title is blanked only when it is not already the "no track" text, so
					// that message stays on screen.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				// Each state change resyncs the cache entries, so the PLAYING, STREAMING or PAUSED
				// marks follow the player.
				startCacheSync();
			} else if ("com.pritetix.aghaniafra7islamiya.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.pritetix.aghaniafra7islamiya.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.pritetix.aghaniafra7islamiya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackName = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the "no track" string. A non-empty text while the service
				// is stopped blanks the title, unless the title already shows "no track".
				if (trackName == null || trackName.length() == 0) {
					trackName = getString(R.string.no_track);
				} else if (audioService != null && 
					audioService.getState() == AudioService.PlaybackState.Stopped && 
					statusText != null && 
					!statusText.equals(getString(R.string.no_track))) {
					trackName = "";
				}
				setTrackTitle(trackName);
			} else if ("com.pritetix.aghaniafra7islamiya.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.pritetix.aghaniafra7islamiya.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.ERROR_MESSAGE");
				// Player errors replace the track title rather than opening a dialog.
				if (message != null)
					setTrackTitle(message);
			}	
		}
	}

	/**
	 * serviceBound is set when the connection arrives. bindPending is set as soon as bindService
	 * is called, so onStart does not bind a second time in between. onStop clears both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private AudioService audioService;
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service object, which is read directly; this
			// works only because the service runs in this process.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			
			refreshSeekBar();
			
			// Connecting while the service is paused starts the blinking time at once.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null)
					blinker.start();
			}
			
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service gets this list without autoplay. If the service already holds
				// the same playlist, the activity and adapter adopt the service's instance, so
				// index and shuffle order are shared by one object.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// Plays the first track once, then clears the flag so a reconnect does not start
				// it again.
				if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioCacheService cacheService;
	private CacheHelper cacheCallback;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// After connecting, the cache service is pointed at this list's cache file and handed
			// to the adapter, and the cache states are resynced.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.requestFile("Audio93056_cache.dat");
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCache(cacheService);
			startCacheSync();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is reset, so onStop does not unbind a connection that is gone.
			cacheBound = false;
			cacheCallback = null;
		}
	};

	// Blinks the current time while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// timeCurrentView is looked up lazily, so ticks before the first time update change
			// nothing.
			if (timeCurrentView != null) {
				if (blinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Runs the cache sync on a worker thread and reads the activity's fields through `activity`
	 * directly. It returns whether any cache entry was changed, so the UI thread redraws the list
	 * only when needed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio93056 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			// Stays false when there is no playlist or no cache service yet, so nothing is
			// redrawn.
			boolean changed;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, an empty item stands in for the current
					// one, so no item of this list counts as playing.
					AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// isCancelled is checked on every pass, so a sync replaced by a newer one
					// stops early.
					for (int i = 0; i < count && ! isCancelled(); i++) {
						AudioItem item = activity.playlist.itemAt(i);
						if (item == null)
							continue;
						String fromUrl = item.url;
						boolean isCurrentItem = item.isSameTrack(currentItem);
						if (activity.cacheService.contains(fromUrl)) {						
							CacheItem cacheItem = activity.cacheService.getItem(fromUrl);
							if (cacheItem.downloaded) {
								// A downloaded entry counts as saved only while caching is
								// enabled, its url is non-empty and its file exists. Turning
								// caching off in settings therefore marks every downloaded entry
								// as not saved on the next sync.
								boolean cacheFileIsConsistent = cacheEnabled 
									&& activity.cacheService != null 
									&& fromUrl != null && fromUrl.length() > 0 
									&& new File(activity.cacheService.getFilePath(fromUrl)).exists();
								if (!cacheFileIsConsistent) {
									activity.cacheService.setSaved(fromUrl, false);
									changed = true;
								}
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// With auto-download on, queued entries start downloading unless the
							// track is not cacheable or is a live source.
							if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
								if (item.isCacheable() && !item.source.isLive())
									activity.cacheService.download(item.url, false, false);
							} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!isCurrentList || !isCurrentItem)) {
								activity.cacheService.setState(fromUrl, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current item's entry copies the player: playing from a stream gives
						// STREAMING, playing otherwise gives PLAYING, paused gives PAUSED. A
						// stopped player leaves the entry as it is. Setting a state counts as a
						// change even when it was already set.
						if (isCurrentList && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setState(fromUrl, CacheItem.CacheState.STREAMING);
									changed = true;
								} else {
									activity.cacheService.setState(fromUrl, CacheItem.CacheState.PLAYING);
									changed = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setState(fromUrl, CacheItem.CacheState.PAUSED);
								changed = true;
							}								
						}
					}
				} else {												
					// Without a player only the file check runs, since there is no current track
					// to mark.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && ! isCancelled(); i++) {
						AudioItem item = activity.playlist.itemAt(i);
						if (item == null)
							continue;
						String fromUrl = item.url;
						if (activity.cacheService.contains(fromUrl)
								&& activity.cacheService.getItem(fromUrl).downloaded) {
							boolean cacheFileIsConsistent = cacheEnabled 
								&& activity.cacheService != null 
								&& fromUrl != null && fromUrl.length() > 0
								&& new File(activity.cacheService.getFilePath(fromUrl)).exists();
							if (!cacheFileIsConsistent) {
								activity.cacheService.setSaved(fromUrl, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}						
			return changed;
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			// Skipped for a cancelled task. The result is always the Boolean that doInBackground
			// returns.
			if (!isCancelled() && (Boolean)result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * At most one sync runs at a time; startCacheSync cancels the old task before starting a new
	 * one.
	 */
	private CacheSyncTask cacheSyncTask;

	// Bring the cache entries in line with the shown playlist and the player
	private void startCacheSync() {
		// AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so a stale
		// sync never redraws the list.
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		// Set before execute because doInBackground reads the activity through this field.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}
	
	@Override
	public void onTrackClick(int index) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (index >= 0) {
			playTrackAt(index);
		}
	}

	/**
	 * The track whose info is being fetched. It is saved as "GettingTrackInfo" so a lookup in
	 * progress is resumed after recreation, and it is cleared once the info is shown or the lookup
	 * is cancelled.
	 */
	AudioItem pendingTrackItem;
	
	// Stored in the persisted instance state.
	volatile String lastHtml;
	
	/**
	 * Null is never new. Live stream urls are passed as html, so metadata is fetched again unless
	 * the last failed lookup was for this url.
	 */
	private boolean isNewHtml(String html) {
		if (html == null)
			return false;
		// Any non-null url counts as new while lastHtml is null.
		return ! html.equals(lastHtml);
	}
	
	/**
	 * The running lookup for the track info dialog; cancelling the progress dialog or destroying
	 * the activity cancels it.
	 */
	TrackInfoTask infoTask;
	
	// These fields are for saving and restoring the track info dialog.
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Runs each time the menu opens, so the checked shuffle and repeat entries always reflect the
	 * stored modes. Any shuffle mode other than SEQUENTIAL checks "on", and repeat falls back to
	 * "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem subItem = subMenu.findItem (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL 
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null)
					subItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int itemId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem subItem = subMenu.findItem(itemId);
				if (subItem != null)
					subItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Called when a lookup finishes. The task references are cleared at once, and the dialog work
	 * is posted to the handler so it runs on the UI thread. The progress dialog (3) is removed and
	 * the info dialog (2) shown. Example title: item "Song A" with stream title "Live" gives "Song
	 * A", two line separators, then "Live".
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		infoTask = null;
		pendingTrackItem = null;
		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public void run() {
					
					Audio93056.this.removeDialog(3);
					
					// Compares against the shared empty instance by identity, so both null and the
					// empty placeholder give a title-only dialog.
					if (metadata == null || metadata == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String separator = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0)
							trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
						else
							trackInfoTitle = item.title;
						StringBuilder sb = new StringBuilder();
						// A non-zero online field selects the online text, then listener, peak,
						// maximum and bitrate lines follow, each after a line separator.
						sb.append((metadata.online != 0) ? getString(R.string.metadata_status_online) 
								: getString(R.string.metadata_status_offline))
							.append(separator)
							.append(getString(R.string.metadata_current_listeners, 
								metadata.currentListeners, metadata.uniqueListeners))
							.append(separator)
							.append(getString(R.string.metadata_peak_listeners, 
								metadata.peakListeners))
							.append(separator)
							.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
							.append(separator)
							.append(getString(R.string.metadata_bitrate, metadata.bitrate));
						trackInfoShoutcast = sb.toString();
					}
					// Artist, album and year are emptied, so onPrepareDialog hides those sections
					// for this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";	
					trackInfoDescription = item.description;
						
					// A new dialog opens at the top; only a restored dialog reuses a saved scroll
					// offset.
					trackInfoScrollY = 0;
					Audio93056.this.showingTrackInfo = true;
					
					Audio93056.this.showDialog(2);
					
					Audio93056.this.isNewHtml(item.url);
				}
			});
				
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position and playback state each time the activity leaves the
		// foreground.
		savePlaybackState();
		configChanging = false;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);

		outState.putString("LastBad7Html", lastHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The offset is read live from the open dialog, so the restored dialog reopens at
				// the same place.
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

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInOptionsMenu) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
						
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinnerPending)
				showRefreshSpinner();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
				
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.share: {
			String message = "";
			// Share text order: the service's now-playing text plus a shareable url; else this
			// list's current item; else the app name.
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 
					&& !nowPlaying.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasUrl()) {
					if (message.length() > 0)
						message = message + " ";
					message = message + currentItem.url;
				}
			} else if (playlist != null && playlist.currentIndex() != -1) {
				// buildNowPlayingText already wraps its text in the listening_to string.
				message = buildNowPlayingText(playlist.currentItem());
			}
			// Example: nothing known about the track gives listening_to with the app name; a
			// now-playing text of "Song A" and a url u give listening_to("Song A") followed by a
			// space and u.
			String text = message.length() == 0 
				? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : message;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), 
					null, this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.refresh:
			savePlaybackState();
			startPlaylistExpand();
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			// The shuffle entries report unhandled, so the base class also receives them.
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			// Repeat entries are handled only when a playlist exists; otherwise the base class
			// receives them.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		// The base class is consulted only for items not handled above.
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * The view fields are filled lazily by lookup. seekBar and trackTitleView are cleared in
	 * onStop and found again when next needed.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * -1 until onCreate resolves the app name resource used in share texts.
	 */
	int appNameResId = -1;
	private String statusText;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;

	// Whether we are temporarily exiting and re-entering the 
	// activity due to a configuration change.
	private boolean configChanging;
	
	// Used to determine whether we must expand the playlist from the JSON list, or not.
	private boolean playlistExpandable;
	
	// Used to determine if a refresh action is currently happening and should 
	// have a "refresh in progress" indicator.
	private boolean refreshSpinnerPending;
	
	// Used to determine if the options menu should contain the refresh 
	// icon or not.
	private boolean needRefreshAction;

	// The current playlist content associated with this activity.
	private Playlist playlist;
	
	// Used to detect initial state of autoplay.
	private boolean autoPlayPending;
	
	/**
	 * Get the current playlist repeat mode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// The stored preference wins, defaulting to OFF. The playlist, then the service, then OFF
		// are used only when no preferences object is returned. valueOf throws if the stored name
		// is not a RepeatMode constant.
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(
			"com.pritetix.aghaniafra7islamiya.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String repeatModeName = prefs.getString(
				"REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}
	
	/**
	 * Get the current playlist shuffle mode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// Same order as getRepeatMode, with SEQUENTIAL as the default; the key is "PLAYLIST_MODE".
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences(
			"com.pritetix.aghaniafra7islamiya.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String shuffleModeName = prefs.getString(
				"PLAYLIST_MODE", 
				Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Writes the first fully visible row to this activity's own preferences, with 0 when none is
	 * fully visible, plus the playlist's state and current index when a playlist exists.
	 * refreshList later scrolls back to "listIndex". commit writes synchronously before returning.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int i = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (i == RecyclerView.NO_POSITION)
				i = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", i);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// bindPending blocks a second bind while the first connection is still on its way.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			
			Intent serviceIntent = new Intent("com.pritetix.aghaniafra7islamiya.audio.action.START", 
				null, this, AudioService.class);
			serviceIntent.putExtra("com.pritetix.aghaniafra7islamiya.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// The cache service is bound on each start; cacheBound becomes true only when the
			// connection arrives.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when absent. onStop unregisters it and sets
		// it to null, so every start registers a fresh one.
		if (audioReceiver == null) {
			IntentFilter playIntentFilter = new IntentFilter("com.pritetix.aghaniafra7islamiya.broadcast.STATE_CHANGED");
			playIntentFilter.addAction("com.pritetix.aghaniafra7islamiya.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playIntentFilter.addAction("com.pritetix.aghaniafra7islamiya.broadcast.POSITION_CHANGED");
			playIntentFilter.addAction("com.pritetix.aghaniafra7islamiya.broadcast.TRACK_CHANGED");
			playIntentFilter.addAction("com.pritetix.aghaniafra7islamiya.broadcast.ERROR");
			playIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				registerReceiver(audioReceiver, playIntentFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
				"com.pritetix.aghaniafra7islamiya.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.pritetix.aghaniafra7islamiya.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.LOADED");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, cacheFilter);
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.pritetix.aghaniafra7islamiya.Audio93056.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.pritetix.aghaniafra7islamiya.Audio93056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.pritetix.aghaniafra7islamiya.Audio93056.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.pritetix.aghaniafra7islamiya.Audio93056.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.pritetix.aghaniafra7islamiya.Audio93056.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio93056.PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, playlistFilter);
		}
		
		// Shows the current position at once instead of waiting for the next position broadcast.
		refreshSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// Saves only an expandable list, and only while the manager is neither saving nor
		// expanding, so two writes do not overlap.
		if (playlistExpandable && !Audio93056_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		
		// A sync still running would touch the cache service after it is unbound.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// unbindService throws for a connection that is not bound, so unbinding is guarded and the
		// flags are reset.
		if (serviceBound || bindPending) {
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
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
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Dropped so they are looked up again, and hold no stale views, after the next start.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshSpinner();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The blinking of a paused time stops with the screen.
		blinker.stop();
		
		// A track info lookup still running is cancelled, so its result cannot reach a destroyed
		// activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;
		
		audioService = null;
	}

	/**
	 * Looks the seek bar up again on each call and enables it only when the service plays this
	 * list. Maximum and position come from the service, with -1 shown as 0:00. While playing, the
	 * per-second updater is scheduled. User drags seek the player only when it plays this list,
	 * but the time text follows the thumb in any case.
	 */
	private void refreshSeekBar() {

		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when no title view is cached, which
					// playTrackAt forces by clearing it.
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int t = audioService.getPosition();
					if (t != -1) {
						seekBar.setProgress(t);
						setCurrentTimeText(TimeFormatter.format(t));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					t = audioService.getDuration();
					if (t != -1) {
						setTotalTimeText(TimeFormatter.format(t));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000); 
				} else {
					seekBar.setProgress(0);					
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)  {
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	
	private boolean isPlayingCurrentPlaylist() {
		// Compares list content through isSamePlaylist, not object identity.
		return (audioService != null 
			&& playlist != null 
			&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Set the current playlist shuffle mode. If the name value is non-null
	 * and is non-empty, display a toast with the name.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String name) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		// The service list is reshuffled only when there is no own playlist or
		// matches(playlist) is false.
		Playlist servicePlaylist = (audioService == null 
			? null : audioService.getPlaylist());
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE 
				&& (playlist == null 
				? true : !servicePlaylist.matches(playlist)))
				servicePlaylist.shuffle();
		}
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(
			"com.pritetix.aghaniafra7islamiya.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (name != null && name.length() > 0)
			showToast(name);
	}
	
	/**
	 * Update the playlist shuffle indicator image based on the 
	 * shuffle mode provided as input.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton)
			findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveTint, 
					PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(activeTint, 
					PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveTint, 
					PorterDuff.Mode.SRC_IN);
				break;
			}
		}
		
	}

	/**
	 * Set the current playlist repeat mode. If the name value is non-null
	 * and is non-empty, display a toast with the name.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String name) {
	
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null)
			playlist.repeatMode = mode;
			
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(
			"com.pritetix.aghaniafra7islamiya.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (name != null && name.length() > 0)
			showToast(name);
	}
	
	/**
	 * Update the playlist repeat indicator image based on the 
	 * repeat mode provided as input.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// ONE_TRACK switches to the single-repeat icon; ALL_TRACKS and OFF use the plain repeat
		// icon with active or inactive tint.
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch(mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveTint, 
					PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeTint, 
					PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(activeTint, 
					PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveTint, 
					PorterDuff.Mode.SRC_IN);
				break;				
			}
		}
		
	}

	/**
	 * Update the play and pause buttons as appropriate.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only while the service plays this list; otherwise play is shown. Exactly
		// one of the two buttons is visible.
		boolean playIsActiveNow = (isPlaying && isPlayingCurrentPlaylist());
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (playIsActiveNow)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playIsActiveNow)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Apply the given color to the music controls; -1 takes it from the toolbar theme.
	 */
	private void updateControlColors(int color) {
		// -1 is also opaque white (0xFFFFFFFF), so that colour always goes through the theme path.
		// With no toolbar theme the previous active tint, at first 0xDFFFFFFF, is kept.
		if (color == -1) {
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			activeTint = color;
		}
		// The inactive tint falls back to the active one when no toolbar theme is found; otherwise
		// it is derived from it by ThemeUtils.
		inactiveTint = activeTint;
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeTint);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(activeTint);
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null)
			currentView.setTextColor(activeTint);
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null)
			prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null)
			nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
			shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null)
			totalView.setTextColor(activeTint);
	}
	
	private void setTotalTimeText(String text) {
		if (timeTotalView == null)
			timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(text);
	}
	
	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}
	
	private void setTrackTitle(String text) {
		// The text is kept even when no view is found, so it survives in the saved instance state.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		
		int id = v.getId();
		
		// Play hands this list to the service and starts the current track, or index 0 when there
		// is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent i = new Intent(audioService.getPlayAction(), 
					null, this, audioService.getClass());
				i.putExtra("com.pritetix.aghaniafra7islamiya.extra.TRACK_INDEX", 
					(playlist != null ? playlist.currentIndex() : 0));
				i.putExtra("com.pritetix.aghaniafra7islamiya.extra.PLAYER_TYPE", 0);
				startService(i);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getPauseAction(), 
					null, this, audioService.getClass());
				startService(i);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), 
					null, this, audioService.getClass());
				startService(i);
			}
		} else if (id == R.id.prev) {
			// While the service plays this list, prev and next go through the service. Otherwise
			// only this list's current index moves, without starting playback.
			if (isPlayingCurrentPlaylist()) {
				Intent i = new Intent(audioService.getPrevAction(), 
					null, this, audioService.getClass());
				startService(i);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 
					Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {	
			if (isPlayingCurrentPlaylist()) {
				Intent i = new Intent(audioService.getNextAction(), 
					null, this, audioService.getClass());
				startService(i);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 
					Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE; the repeat button cycles
			// OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Each change shows a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
					getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
					getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
					getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
					getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, 
					getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}
	
	// for displaying toast messages
	private Toast toast = null;
	
	/**
	 * Show a message as a toast. 
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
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
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable lists are rechecked on restart: an expanded list is expanded again, and
		// a saved one is loaded if it is at most one day old (86400000 ms).
		if (playlistExpandable) {
			AdManager.resume();
			
			PlaylistStatus status = Audio93056_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				// One day.
				startPlaylistLoad(86400000L);
			}
		}
		
	}

	/**
	 * First puts a playlist shell, with name, source, modes and class but no tracks, in the
	 * manager as its current list. Then it sends EXPAND with the resource array ids, asking for a
	 * save afterwards. The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
	 * hides it.
	 */
	private void startPlaylistExpand() {
		Intent intent = new Intent("com.pritetix.aghaniafra7islamiya.Audio93056.PlaylistManager.action.EXPAND", 
				null, getApplicationContext(), Audio93056_PlaylistManager.class);
		
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio93056/playlist_523727_550641_93056";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = this.getClass().getName();
		Audio93056_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILES_RES_ID", 
			R.array.Audio93056_track_files);
		intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.TITLES_RES_ID", 
			R.array.Audio93056_track_titles);
		intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
			R.array.Audio93056_track_descriptions);
		intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
			R.array.Audio93056_track_types);
		intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME", "Audio93056_playlist.json");
		intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshSpinner();
	}

	// Menu groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info.
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int idx) {
		if (playlist == null || !playlist.isValidIndex(idx))
			return;
		
		AudioItem item = playlist.itemAt(idx);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, idx, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneMenuEnabled && isVoiceCapable())
			menu.add(1, idx, 0, R.string.audio_context_menu_ringtone);
		if (notificationMenuEnabled)
			menu.add(2, idx, 0, R.string.audio_context_menu_notification_sound);
		if (alarmMenuEnabled)
			menu.add(3, idx, 0, R.string.audio_context_menu_alarm_sound);
		if (shareMenuEnabled)
			menu.add(4, idx, 0, R.string.audio_context_menu_share);		
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items with id -1 carry no track index and go to the base class.
		int idx = item.getItemId();
		if (idx == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
		case 1:
			if (ringtoneMenuEnabled) {
				// From API 23 on, changing system sounds needs the write-settings grant, checked
				// before storage permission; older versions skip to the storage step.
				boolean writePermission = ! (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
					? true : Settings.System.canWrite(this);
				if (writePermission)
					requestWriteAndSetRingtone(1, idx);
				else
					requestWriteSettingsPermission(1, idx);
			}
			break;
		case 2:
			if (notificationMenuEnabled) {
				boolean writePermission = ! (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
					? true : Settings.System.canWrite(this);
				if (writePermission)
					requestWriteAndSetRingtone(2, idx);
				else
					requestWriteSettingsPermission(2, idx);
			}
			break;
		case 3:
			if (alarmMenuEnabled) {
				boolean writePermission = ! (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
					? true : Settings.System.canWrite(this);
				if (writePermission)
					requestWriteAndSetRingtone(3, idx);
				else
					requestWriteSettingsPermission(3, idx);
			}
			break;
		case 4:
			if (shareMenuEnabled) {
				Intent intent;
				if (playlist != null) {
					AudioItem trackItem = playlist.itemAt(idx);
					if (trackItem != null) {
						String message = buildNowPlayingText(trackItem);
						String text = message.length() == 0 
							? getString(R.string.listening_to, 
								AppInfo.getAppName(this, appNameResId)) : message;
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						intent = null;
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					intent = null;
				}
				if (intent != null)
					startActivity(intent);
			}
			break;
		case 6:
			if (playlist != null) {
				AudioItem trackItem = playlist.itemAt(idx);
				if (trackItem != null) {
					trackItem.source.isLive();
					// Remembered so onPrepareDialog for the progress dialog knows which track to
					// look up.
					pendingTrackItem = trackItem;
					showDialog(3);
				}
			}
			break;
		case 11:
		case 12:
			// Download the track; group 11 plays it when done.
			if (playlist != null) {
				AudioItem trackItem = playlist.itemAt(idx);
				// Group 11 asks the cache to play the track once downloaded, which
				// AudioCacheServiceReceiver then does; group 12 only downloads. Without a bound
				// cache service the request goes by intent.
				boolean autoplay = item.getGroupId() == 11;
				if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLive()) {
					if (cacheService != null) {
						cacheService.download(trackItem.url, false, autoplay);
					} else {
						Intent intent = new Intent("com.pritetix.aghaniafra7islamiya.AudioCache.action.DOWNLOAD", 
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI", trackItem.url);
						intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.AUTOPLAY", autoplay);
						startService(intent);
					}
				}
			}
			break;
		case 13:
			if (playlist != null && cacheService != null) {
				AudioItem trackItem = playlist.itemAt(idx);
				if (trackItem != null)
					cacheService.cancelDownload(trackItem.url);
			}
			break;
		case 14:
			playTrackAt(idx);
			break;
		case 15:
			playTrackAt(idx);
			break;
		case 16:
			// Pause and stop apply only to the track the service is on, and only when it plays
			// this list.
			if (audioService != null && playlist != null 
				&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent pauseIntent = new Intent(
					audioService.getPauseAction(), 
					null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;
		case 17:
			if (audioService != null && playlist != null 
				&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent stopIntent = new Intent(
					audioService.getStopAction(), 
					null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case 18:
			if (audioService != null && playlist != null) {
				boolean changed;
				// For the current track the player seeks to 0 and the cached position is reset.
				// For other tracks only the cached position is reset; without a cache service
				// nothing changes.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null)
						cacheService.setPosition(playlist.urlAt(idx), 0);
					changed = true;
				} else if (cacheService != null) {
					cacheService.setPosition(playlist.urlAt(idx), 0);
					changed = true;
				} else {
					changed = false;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		case 19:
			if (playlist != null) {
				AudioItem trackItem = playlist.itemAt(idx);
				if (trackItem != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(trackItem.url);
					} else {
						Intent intent = new Intent("com.pritetix.aghaniafra7islamiya.AudioCache.action.DELETE", 
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI", trackItem.url);
						startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item); 
		}
		return true;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode,
					permissions, grantResults);
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Example: title "Song", artist "A", no album, year "1999" and url u give "Song (A, 1999) u".
	 * With no title the url alone is used. The text is always wrapped in the listening_to string,
	 * so even an unknown item yields a non-empty result.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String trackText = "";
		if (item != null && item.title != null 
			&& item.title.length() > 0) {
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean artistIsDefined = 
				(artist != null && artist.length() > 0);
			boolean albumIsDefined = 
				(album != null && album.length() > 0);
			boolean yearIsDefined = 
				(year != null && year.length() > 0);
			trackText = item.title;
			if (artistIsDefined || albumIsDefined || yearIsDefined) {
				String trackTextExtra = " (";
				if (artistIsDefined) {
					trackTextExtra += artist;
					if (albumIsDefined)
						trackTextExtra += ", " + album;
					if (yearIsDefined)
						trackTextExtra += ", " + year;
				} else if (albumIsDefined) {
					trackTextExtra += album;
					if (yearIsDefined)
						trackTextExtra += ", " + year;
				} else if (yearIsDefined) {
					trackTextExtra += year;
				}
				trackTextExtra += ")";
				trackText += trackTextExtra;
			}
			if (item.hasUrl()) {
				if (trackText.length() > 0)
					trackText += " ";
				trackText += item.url;
			}
		} else if (item != null && item.url != null 
			&& item.url.length() > 0) {
			trackText = item.url;
		}
		return getString(R.string.listening_to, trackText);
	}

	private boolean canWriteSettings() {
		// Below API 23 no runtime grant exists, so this is always true there.
		return ! (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? true : Settings.System.canWrite(this);
	}

	private boolean isVoiceCapable() {
		TelephonyManager systemService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// With no TelephonyManager the device counts as voice-capable; PHONE_TYPE_NONE means no
		// ringtone option.
		return systemService == null || systemService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		// The positive button opens the system screen for this package with request code 50;
		// onActivityResult picks the chain up when the user comes back.
		showPermissionDialog(getString(R.string.write_settings_permission_request), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.pritetix.aghaniafra7islamiya"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}
	
	private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the `which` argument; back or
		// outside taps go to cancelListener.
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, buttonListener)
		.setNegativeButton(android.R.string.cancel, buttonListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code of the write settings screen.
		if (requestCode == 50) {
			// The system screen returns no usable result code, so the grant is checked again
			// directly. If granted, the stored request goes on to the storage step; otherwise it
			// is dropped.
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 
					&& pendingTrackIndex != -1) {
					requestWriteAndSetRingtone(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);		
	}	

	/**
	 * Set the selected item as the ringtone, notification or alarm sound.
	 */
	private void setRingtone(int idx, int ringtoneType) {
		// Checked in order: external storage mounted, a playlist, a valid index, not a live
		// stream, and a phone for ringtones. Each failure shows its own toast; only a full pass
		// starts SetRingtoneService with the item, folder and type.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(idx))
					item = playlist.itemAt(idx);
						
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
							getRingtoneTypeName(ringtoneType)), 
							Toast.LENGTH_LONG).show();
					} else if (!isVoiceCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
							Toast.LENGTH_LONG).show();						
					} else {
						Intent ringtoneIntent = new Intent(
							this, SetRingtoneService.class);
						ringtoneIntent.putExtra(
							"com.pritetix.aghaniafra7islamiya.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra(
							"com.pritetix.aghaniafra7islamiya.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra(
							"com.pritetix.aghaniafra7islamiya.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneIntent);
					}		
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
				getRingtoneTypeName(ringtoneType)), 
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types; each call in this class passes one of them,
	 * and anything else throws.
	 */
	private String getRingtoneTypeName(int type) {
		String ringtoneTypeString;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneTypeString = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneTypeString = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneTypeString = getString(R.string.alarm_sound);
			break;
		default: 
			throw(new IllegalArgumentException("Invalid type: "+type));
		}
		return ringtoneTypeString;
	}

	private void showRefreshSpinner() {
		// Without a menu item yet, the request is remembered and onCreateOptionsMenu shows the
		// spinner later.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			refreshSpinnerPending = false;
		} else {
			// Shown once the options menu has been created.
			refreshSpinnerPending = true;
		}
	}

	void hideRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		// Cleared even when there is no item, so a pending spinner is not shown later.
		refreshSpinnerPending = false;
	}
	
	private void savePlaylist() {
		Intent intent = new Intent("com.pritetix.aghaniafra7islamiya.Audio93056.PlaylistManager.action.SAVE", 
				null, this, Audio93056_PlaylistManager.class);
		intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME", "Audio93056_playlist.json");
		// The manager saves its current playlist, so this list must be set there before the SAVE
		// intent is sent.
		Audio93056_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);		
	}

	private void refreshList() {
		
		if (recyclerView != null) {
			// The first adapter gets the cache service, which may still be null; the cache
			// connection hands it over later.
			if (recyclerView.getAdapter() == null) {
				AudioListAdapter adapter = new AudioListAdapter(
					this, this, this, playlist, 
					R.layout.audio_list_row_audio93056);
				adapter.setCache(cacheService);
				recyclerView.setAdapter(adapter);
			} else {
				AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Returns to the row saved by savePlaybackState, or to the top.
				int i = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(i);
			}
			
			if (autoPlayPending && playlist != null && audioService != null) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay starts track 0 when the player is stopped, or when it is paused on a
				// different list, and then runs only once.
				if (audioService.isStopped() 
					|| (audioService.isPaused() && !sameList)) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
		
	}

	/**
	 * Marks the index in this list, then needs both an adapter item and a service before playing.
	 * The whole list is handed to the service with autoplay off, and the play intent names the
	 * index. Clearing trackTitleView makes refreshSeekBar take the new title from the service.
	 */
	private void playTrackAt(int idx) {

		if (playlist != null)
			playlist.setCurrentIndex(idx);

		AudioItem item = null;
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(idx);
		}		
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), 
				null, this, audioService.getClass());
			serviceIntent.putExtra("com.pritetix.aghaniafra7islamiya.extra.TRACK_INDEX", 
					idx);
			startService(serviceIntent);

			trackTitleView = null;
			// If not bound yet, the same intent is used to bind, and onServiceConnected refreshes
			// the controls.
			if (!serviceBound) {
				bindPending = true;
				bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
			} else {
				refreshSeekBar();
			}
		}
	}

	/**
	 * Receive progress updates and update the seek bar.  
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int t = audioService.getPosition();
					if (t != -1) {
						seekBar.setProgress(t);
						setCurrentTimeText(TimeFormatter.format(t));
					} else {
						seekBar.setProgress(t);
						setCurrentTimeText("0:00");						
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000); 
				}
			}
		}
	};
	
	// Dialog 2 shows the track info, dialog 3 is the progress while getting it.
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Fills each section from the saved fields. A section without text has its heading, line
		// and text hidden, and a missing title shows the "no title" text.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null && trackInfoTitle != null && trackInfoTitle.length() > 0) {
					textView.setText(trackInfoTitle);
				} else if (textView != null) {
					textView.setText(getString(R.string.track_has_no_title));
				}
				View headingView, lineView;
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the dialog has been laid out;
							// scrolling before that would have no effect.
							scrollView.post(new Runnable() {
								
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Live streams get server metadata. A url equal to lastHtml skips the lookup and
				// shows the dialog with empty metadata.
				if (item.source.isLive()) {
					if (isNewHtml(item.url)) {
						pendingTrackItem = item;
						final TrackMetadataListener listener = new TrackMetadataListener(this, item);
						TrackInfoCallback callback = new TrackInfoCallback() {
							@Override
							public void onComplete(TrackMetadata metadata) {
								// Only a failed lookup keeps the stream's url, so it is not asked
								// again, and is reported.
								if (metadata == null) {
									listener.onError(item.url, -1);
									new TrackInfoErrorRunnable(Audio93056.this).run();
								}
								listener.onResult(metadata);
							}
						};
						MetadataTask metadataTask = new MetadataTask(callback);
						infoTask = metadataTask;
						metadataTask.execute(new String[]{item.url});
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					// Files have their tags read, from the app's assets or from the url, and only
					// artist, album and year are taken from them.
					pendingTrackItem = item;
					final TrackInfoListener listener = new TrackInfoListener(this, item);
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onComplete(TrackMetadata metadata) {
							// A file's own tags fill artist, album and year
							TrackInfo info = null;
							if (metadata != null) {
								info = new TrackInfo();
								info.artist = metadata.getArtist();
								info.album = metadata.getAlbum();
								info.year = metadata.getYearString();
							}
							listener.onTrackInfo(info);
						}
					};

					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						infoTask = assetTask;
						try {
							String path = item.url;
							// A dialog restored after a turn can come before the list is loaded again.
							String folder = playlist != null ? playlist.folder : null;
							// The playlist folder is prefixed when set: folder f and url p open
							// the asset f/p; otherwise p alone.
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
							// openFd throws IOException when the asset cannot be opened, which
							// leads to the catch block.
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							// The error is posted so it runs after showDialog has finished preparing
							// and showing the progress dialog.
							e.printStackTrace();
							infoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorRunnable(this));
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						infoTask = remoteTask;
						remoteTask.execute(new String[]{item.url});
					}
				}
			} else {
				// No track was saved for the lookup, so the progress dialog is removed after
				// showDialog has finished.
				if (handler != null)
					handler.post(new Runnable() {
						@Override
						public void run() {
							Audio93056.this.removeDialog(3);
						}
					});
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling aborts the lookup and removes the dialog, so the next showDialog(3)
			// builds a fresh one and starts a new lookup.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingTrackItem = null;
						Audio93056.this.removeDialog(3);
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
	
	/**
	 * Used by the inner receivers, the sync task and the connections; set in onCreate before any
	 * of them run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	
	private View trackInfoView;

	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Default tints until updateControlColors sets tints from the theme or the toolbar swatch.
	 */
	private int activeTint = 0xDFFFFFFF;
	private int inactiveTint = 0xDFFFFFFF;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio93056_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated root keep the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
			appNameResId = AppInfo.getAppNameResId(this);

		boolean trackInfoPending;
		if (savedInstanceState != null) {
			boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info must be restored when a lookup was running or the dialog was open.
			trackInfoPending = pendingTrackItem != null ? true : wasShowingTrackInfo;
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
			refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		autoPlayPending = false;

		// With the manager idle, an expandable list loads from its JSON file. Otherwise
		// it is built straight from the resource arrays without a refresh action.
		if (!Audio93056_PlaylistManager.isLoadingOrExpanding(this)) {
			// An expandable list gets a refresh action and is loaded from its JSON file. A
			// non-expandable list is built straight from the four resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio93056_track_types, 
				R.array.Audio93056_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Reuse a saved playlist up to one day old, unless track info is being restored.
				startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio93056/playlist_523727_550641_93056";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio93056_track_files, 
					R.array.Audio93056_track_titles, 
					R.array.Audio93056_track_descriptions, 
					R.array.Audio93056_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// The manager is already loading or expanding. The flags come from the saved state, or are
			// recomputed on a fresh start.
			if (savedInstanceState == null) {
				// Both flags take the same result; a restored instance keeps its saved values
				// instead.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio93056_track_types, R.array.Audio93056_track_files);
			}
			if (Audio93056_PlaylistManager.isExpanding(this))
				showRefreshSpinner();
		}

		// The volume keys adjust media volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
			rotation = defaultDisplay.getRotation();

		updateControlColors(-1);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A background of -1 means no swatch colour, so the bar keeps its background and only the
		// control tints are updated.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		updateControlColors(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

}
