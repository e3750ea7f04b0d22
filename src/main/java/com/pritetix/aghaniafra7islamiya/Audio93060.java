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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the player buttons and for the adapter's track-click and
 * context-menu callbacks; refreshList passes this three times when it creates the
 * AudioListAdapter, so row taps and long-press menus come back to onTrackClick and
 * onCreateTrackContextMenu.
 */
public class Audio93060 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Request code for the system write-settings screen; onActivityResult matches it, and it is
     * kept apart from the permission codes 1 to 3 so the two kinds of result cannot be confused.
     */
    protected static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * The three media request codes serve as pendingType values and as the requestCode given to
     * requestPermissions, so onRequestPermissionsResult can map the answer back to a
     * RingtoneManager type and setMediaWhenPermitted can switch on them.
     */
    protected static final int REQUEST_RINGTONE_PERMISSIONS = 1;
    protected static final int REQUEST_NOTIFICATION_SOUND_PERMISSIONS = 2;
    protected static final int REQUEST_ALARM_SOUND_PERMISSIONS = 3;
    /**
     * File name handed to the playlist manager for every save, load and expand request, so all
     * three work on the same stored list.
     */
    protected static final String PLAYLIST_FILENAME = "Audio93060_playlist.json";
    /**
     * Name of the SharedPreferences file that holds the shuffle and repeat modes under the two
     * keys below; loadShuffleMode and loadRepeatMode read it, and setShuffleMode and setRepeatMode
     * write it.
     */
    protected static final String AUDIO_ACTIVITY = "com.pritetix.aghaniafra7islamiya.AudioActivity";
    protected static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    protected static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Ids for the managed dialogs: showDialog with DIALOG_GETTING_TRACK_INFO starts a fetch in
     * onPrepareDialog, and a finished fetch removes it and shows DIALOG_TRACK_INFO.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate;
     * STATE_GETTING_TRACK_INFO holds pendingTrackItem as a Parcelable, and its presence tells
     * onCreate that a fetch was under way.
     */
    protected static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    protected static final String STATE_LAST_BAD_URL = "LastBad7Html";
    protected static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    protected static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    protected static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    protected static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    protected static final String TRACK_INFO_YEAR = "TrackInfoYear";
    protected static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    protected static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    protected static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Keys for the toolbar spinner and refresh-item flags and for the last title text, so a
     * rotated activity shows the same toolbar state and title.
     */
    protected static final String START_PROGRESS = "StartProgressWhenActionReady";
    protected static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    protected static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    protected static final String STATUS_TEXT = "StatusText";

    private static boolean firstLaunch = true;
    /**
     * One checker shared by every instance, since it is static; isParentReachable asks it with
     * this activity and the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set in onCreate before any receiver is registered; the receivers and playTrack read its
     * adapter without a null check.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    private Toast toast = null;

    /**
     * Tints for the player controls; the start values hold only until applyColors runs at the end
     * of onCreate and again from onToolbarSwatchReady.
     */
    private int activeColor = 0xDfffffff;
    /**
     * Set only from onToolbarSwatchReady and used there as the background of the music controls
     * bar.
     */
    private int swatchColor;
    private int inactiveColor = 0xDfffffff;

    private TextView trackTitleView;
    /**
     * Mirror of the last text passed to setTrackTitle, kept even when the title view is missing;
     * it is saved in the bundle and compared against the no_track string when playback stops.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * -1 means not yet resolved; onCreate fills it once, and the share actions use it to name the
     * app when there is nothing else to share.
     */
    int appNameResId = -1;
    /**
     * The shown list; it can be replaced by the manager's copy in PlaylistManagerReceiver or by
     * the service's own object in onServiceConnected, after which both sides share one instance.
     */
    private Playlist playlist;

    private CacheHelper cacheHelper;
    private AudioService audioService;
    /**
     * True from the cache connection callback until onStop or a disconnect; onStart binds the
     * cache service only while it is false.
     */
    private boolean cacheBound;
    /**
     * serviceConnected is set by the connection callback, while bindRequested is set as soon as
     * bindService is called; together they stop onStart from binding twice before the callback
     * arrives and let onStop unbind in either state.
     */
    private boolean serviceConnected = false;
    private boolean bindRequested = false;

    /**
     * Feature switches checked both when onCreateTrackContextMenu adds an entry and again when
     * onContextItemSelected handles it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action stays in the toolbar or is removed.
     */
    private boolean showShareAction = true;

    /**
     * The media type and track waiting on a permission or settings grant; -1 in either means
     * nothing is waiting, and each path that finishes or refuses the request puts both back to -1.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Records that the spinner was requested before the refresh item existed; onCreateOptionsMenu
     * starts it then, and the flag is saved in the bundle.
     */
    private boolean refreshAnimationPending;
    /**
     * Whether the toolbar keeps the refresh item; onCreate sets it true for an expandable
     * playlist.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts track 0 and then clears the
     * flag, so the sync happens once.
     */
    private boolean pendingTrackSync;
    /**
     * The toolbar refresh item, or null before the menu is built or when the item was removed; the
     * spinner methods act on it only when set.
     */
    private MenuItem refreshItem;

    /**
     * True while the track info dialog is open; OK or back clears it, and onCreate reads it to
     * refuse a saved playlist so the dialog's data matches a fresh list.
     */
    boolean showingTrackInfo;
    private boolean blinkVisible = false;

    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Texts shown by the track info dialog, filled by fillShoutcastInfo or the tag callback and
     * saved in the bundle so the dialog can be filled again after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's description, saved on rotation and reapplied when the
     * dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Stream URL whose status lookup last failed; volatile so a write made on one thread is seen
     * by reads on another, and it is saved in the bundle so a rotation does not retry it.
     */
    volatile String lastBadUrl;
    /**
     * The track whose details are being fetched; it is set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), read in onPrepareDialog, and cleared when the fetch
     * ends or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Inflated once in onCreateDialog and kept so onPrepareDialog and onSaveInstanceState can
     * reach the dialog's views.
     */
    private View trackInfoView;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and sets the field back to null, so none is registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created with the activity, so it posts to the thread that built the activity; task callbacks
     * use it to close dialogs and show results.
     */
    private final Handler handler = new Handler();

    /**
     * At most one sync pass runs; startCacheSync cancels the previous one, and onStop cancels and
     * drops it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService cacheService;

    private boolean retainingConfig;
    /**
     * Display rotation recorded in onCreate, -1 until then.
     */
    private int rotation = -1;

    /**
     * Background pass that brings each cached track's state in line with the audio service. It
     * evicts downloaded entries that should not be kept, starts queued downloads, and resets
     * stale PLAYING/STREAMING states. The audio field must be set before execute. The task reads
     * the activity's fields from its worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground and onPostExecute read
         * everything through it and never check it for null.
         */
        Audio93060 audio;

        /**
         * Nothing to undo on cancel; AsyncTask calls this instead of onPostExecute, so a cancelled
         * pass never refreshes the list.
         */
        @Override
        protected final void onCancelled() {

        }

        /**
         * Returns Boolean true when any cache entry was changed, so onPostExecute refreshes the
         * list only when needed. With the audio service bound it also reconciles play states;
         * without it only downloaded files are checked.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;

            // Without a playlist or a bound cache service there is nothing to compare, and the
            // pass reports no change.
            if (audio.playlist != null && audio.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (audio.audioService != null) {
                    // When the service plays another list, currentItem is the empty item, so no
                    // track of this list counts as current and every playing entry is stopped
                    // below.
                    boolean samePlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();

                    boolean modified = false;
                    int count = audio.playlist.size();
                    // The cancel check runs before each item, so startCacheSync or onStop can end
                    // a long pass between tracks.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = audio.playlist.itemAt(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);
                            // Tracks with no cache entry skip the eviction and state checks here
                            // but can still take the play state from the service below.
                            if (audio.cacheService.contains(url)) {
                                // Get the cache entry for this track.
                                CacheItem cacheItem = audio.cacheService.getItem(url);
                                // A downloaded file is evicted unless caching is on
                                // and the file is still on disk.
                                if (cacheItem.downloaded) {
                                    // Example: caching on and the file present keeps the entry;
                                    // caching off, or the file gone from disk, marks it not saved
                                    // and counts as a change.
                                    boolean keepCache = cacheEnabled;
                                    if (keepCache) {
                                         keepCache = audio.isCacheFileOnDisk(url);
                                    }
                                    if (!keepCache) {
                                        audio.cacheService.setSaved(url, false);
                                        modified = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Only QUEUED entries are started here and only when auto download
                                // is on; live streams and items that are not cacheable stay
                                // queued.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Download a queued track if it can be cached.
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        // Uses the same arguments as the plain cache-to-file menu
                                        // entry, not those of the cache-and-play entry.
                                        audio.cacheService.download(item.url, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // If this track isn't the current track, mark it as stopped.
                                    if (!samePlaylist || !isCurrentTrack) {
                                        // Example: the service is playing track 2 of this list,
                                        // and track 5 still says STREAMING from earlier, so track
                                        // 5 becomes STOPPED.
                                        audio.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; any other service state
                            // leaves the entry as it was.
                            if (samePlaylist && isCurrentTrack) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        audio.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else if (audio.audioService.isPaused()) {
                                    audio.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                    // setState always counts as a change, even when the value is the same, so a
                    // pass during playback always refreshes the list.
                    changed = modified;
                } else {
                    // Without the audio service, play states are left alone and only the eviction
                    // of downloaded files runs.
                    boolean modified = false;

                    int count = audio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = audio.playlist.itemAt(i);
                        if (item != null) {
                            String url = item.url;
                            if (audio.cacheService.contains(url)) {
                                // Get the cache entry for this track.
                                CacheItem cacheItem = audio.cacheService.getItem(url);
                                // A downloaded file is evicted unless caching is on
                                // and the file is still on disk.
                                if (cacheItem.downloaded) {
                                    boolean keepCache = cacheEnabled;
                                    if (keepCache) {
                                        keepCache = audio.isCacheFileOnDisk(url);
                                    }
                                    if (!keepCache) {
                                        audio.cacheService.setSaved(url, false);
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                    changed = modified;
                }
            } else {
                changed = false;
            }
            // Boxed because the raw AsyncTask returns an Object; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object changed) {
            // The extra cancel check keeps a pass cancelled just as it finished from touching the
            // list.
            if (!isCancelled()) {
                if (((Boolean)changed).booleanValue()) {
                    if (audio.trackList != null) {
                        RecyclerView.Adapter adapter = audio.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the service's ringtone-set and error broadcasts.
     */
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
     * Receives the playlist manager's results for load, expand, save and error requests started by
     * loadPlaylistService, expandPlaylist and savePlaylistFile.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pritetix.aghaniafra7islamiya.Audio93060.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the playlist to the service when it has none or already holds this one.
                boolean updateService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

                // Save the repeat and shuffle modes. We'll transfer them to the new playlist.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // The modes come from the preferences, not from the loaded file, so the user's
                // last choice overrides what the stored list recorded. Example: updateService is
                // false when no service is bound, and false when the service holds a different
                // list; it is true when the service holds no list or the same one.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // The playlist has been loaded.
                // Use the previously saved values for shuffle and repeat.
                Playlist p = Audio93060_PlaylistManager.getPlaylist();
                // A null list from the manager leaves the current list and the display unchanged.
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncPlaylist carries the service's current track and play state into the new
                    // list and, unless the service plays a different list, hands the new list to
                    // the service.
                    syncPlaylist(playlist);

                    refreshList();

                    // The indicators reread the preferences, which hold the same modes just
                    // applied to the list.
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Writes the loaded list back through the manager under PLAYLIST_FILENAME.
                    savePlaylistFile();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        // Every hand-over of a list to the service in this class also resets
                        // startIndex to 0.
                        audioService.startIndex = 0;
                    }

                    // Re-enables the seek bar and restores title and times when the service plays
                    // this list.
                    refreshProgress();

                    if (audioService != null) {
                        // If playback of this list is paused, the time display starts blinking
                        // again after the list was replaced.
                        if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.pritetix.aghaniafra7islamiya.Audio93060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist failed to load and needs to be expanded.
                expandPlaylist();
            } else if ("com.pritetix.aghaniafra7islamiya.Audio93060.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only hand the playlist to the service when it has none or already holds this one.
                boolean updateService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

                // Save the repeat and shuffle modes. We'll transfer them to the new playlist.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Same restore of modes and hand-over as for a loaded list, but without a save
                // (the expand request already asked the manager to save) and without
                // refreshProgress.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // The playlist has been expanded, so use the new playlist.
                // Use the previously saved values for shuffle and repeat.
                Playlist p = Audio93060_PlaylistManager.getPlaylist();
                // As with a loaded list, a null result keeps the current list, but the spinner
                // below stops in either case.
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stops the spinner started by expandPlaylist, whether or not a list arrived.
                stopRefreshAnimation();
            } else if ("com.pritetix.aghaniafra7islamiya.Audio93060.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pritetix.aghaniafra7islamiya.Audio93060.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The error carries a PlaylistStatus name; valueOf throws IllegalArgumentException
                // for a name that is not in the enum.
                String strStatus = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch (status) {
                        // Only a failed expansion needs the spinner stopped; other errors leave
                        // the display as it is.
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered for status-change, downloaded, already-in-cache, deleted and loaded broadcasts;
     * each of them redraws the list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A download asked to play on arrival starts once its file is in the cache.
            if (("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
                    && intent.getBooleanExtra("com.pritetix.aghaniafra7islamiya.extra.AUTOPLAY", false) && playlist != null) {
                // -1 when the URL is not in this playlist, for example a download started for
                // another list, and then nothing plays.
                int index = playlist.indexOfUrl(intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI"));
                if (index != -1) {
                    playTrack(index);
                }
            }
            // Show the entry's new state.
            RecyclerView.Adapter adapter = trackList.getAdapter();
            // The adapter reads entry states from the cache service, so a redraw is enough to show
            // the change.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles playback broadcasts only while the service plays this activity's playlist, so
     * playback of another list never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.pritetix.aghaniafra7islamiya.broadcast.STATE_CHANGED".equals(action)) {
                    String strState = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.STATE");
                    intent.getIntExtra("com.pritetix.aghaniafra7islamiya.extra.PLAYER_TYPE", 0);
                    // valueOf throws NullPointerException when the state extra is missing and
                    // IllegalArgumentException for an unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
                    switch (state) {
                        case Preparing: {
                            if (audioService != null) {
                                // A track being prepared shows the service's now-playing text and
                                // the pause button before any audio starts.
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            // The time stops blinking and stays shown while buffering.
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                // Progress and time restart at zero for the new track until
                                // position broadcasts arrive.
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            // refreshProgress reads the duration and position and schedules
                            // progressUpdater once per second while playing.
                            refreshProgress();

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Paused: {
                            // A pause shows the play button and makes the current time blink until
                            // playback resumes or stops.
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        }
                        case Stopped: {
                            if (seekBar == null) {
                                // onStop drops the seek bar reference, so it may need to be found
                                // again here.
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Example: statusText "Song A" becomes "", while a title that is null
                            // or already the no_track string is left alone.
                            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                                // The track is stopped and the title isn't set.
                            } else {
                                // The title is set, so clear it.
                                setTrackTitle("");
                            }
                            break;
                        }
                    }
                    // Any state change redraws the rows and starts a new cache sync, so the cache
                    // entries follow the service.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    startCacheSync();
                } else if ("com.pritetix.aghaniafra7islamiya.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position is used as seek bar progress and formatted as the time
                        // text, so it must be in the same units as the duration used for the seek
                        // bar's maximum.
                        int position = intent.getIntExtra("com.pritetix.aghaniafra7islamiya.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.pritetix.aghaniafra7islamiya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.NOW_PLAYING_TEXT");
                    // A missing or empty title is shown as the no_track string.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        // There's no track title. Indicate this.
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            // The track is stopped and there's a title. Don't show anything.
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                // Example: the service is stopped, the broadcast says "X" and
                                // statusText is "Y", so "" is shown; with statusText null or the
                                // no_track string, "X" is shown.
                                if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                                    // Nothing to clear.
                                } else {
                                    nowPlaying = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.pritetix.aghaniafra7islamiya.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.pritetix.aghaniafra7islamiya.broadcast.ERROR".equals(action)) {
                    // A null message leaves the title unchanged.
                    String error = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Connection for the audio service; the same object is used by onStart, by playTrack when it
     * rebinds, and by onStop to unbind.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service object is taken from the reference held by the binder, and
            // serviceConnected from then on blocks a second bind in onStart.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceConnected = true;

            // With the service known, the seek bar can be enabled and filled if it already plays
            // this list.
            refreshProgress();

            AudioService.PlaybackState state = audioService.getState();
            // A service found paused makes the time display blink at once.
            if (state == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without a list, or with an empty one, gets this activity's list
                // without autoplay, so connecting never starts sound.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service doesn't have a valid playlist. Send it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The service already holds this playlist; use its copy.
                    playlist = servicePlaylist;
                    // The activity now shares the service's playlist object. setShuffleMode relies
                    // on this through matches so the same list is not shuffled twice.
                    audioService.startIndex = 0;
                    // Autoplay is switched off so taking over the service's copy does not start
                    // playback.
                    audioService.setAutoPlay(false);

                    // The adapter is pointed at the shared object, so rows and service see the
                    // same current index.
                    AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A sync requested before the service arrived is done now by starting the first
                // track.
                if (pendingTrackSync) {
                    // Start playing the first track to sync it with the Service.
                    playTrack(0);

                    // It has been synced with the Service.
                    pendingTrackSync = false;
                }
            }

            // Update the shuffle and repeat indicators.
            updateShuffleIndicator(loadShuffleMode());
            // Indicators are refreshed from the preferences after the service is known.
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference, so a later onStart binds
            // again.
            serviceConnected = false;
        }
    };

    /**
     * Connection for the cache service, bound in onStart whenever cacheBound is false.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Load the cache list.
            cacheService.requestFile("Audio93060_cache.dat");
            // If the adapter does not exist yet because the list is still loading, refreshList
            // hands it the cache service when it creates the adapter.
            AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            // A sync runs as soon as the cache is available, so rows show correct states right
            // after binding.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing cacheBound lets the next onStart bind again; cacheService keeps its last
            // reference.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Looked up lazily; updatePlayPauseButtons shows exactly one of the two when it has both.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each tick flips the current time view between visible and invisible; it is started while
     * paused and stopped, with the view forced visible, when playback prepares, plays or stops.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Example: blinkVisible false hides the view and sets the flag to true, so the
                // next tick shows it again.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time from the service once and then reschedules itself one second
     * later, but only while the service is playing, so pause or stop ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position, and the time then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Supplies the layout for this screen.
     */
    @Override
    protected void setContentView(){
        setContentView(R.layout.audio_main);
    }

    /**
     * Class names of the parent screens come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * -1 means no swatch colour; otherwise the music controls bar takes it as background, and the
     * controls are recoloured with the title text colour either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        applyColors(titleTextColor);
    }

    /**
     * False for a null URL or when it equals lastBadUrl, in which case the fetch is skipped.
     */
    private boolean isDifferentFromLastBadUrl(String url){
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * True only when the cache service is bound, the URL is not empty and the file at the
     * service's path for it exists; CacheSyncTask calls this from its worker thread.
     */
    private boolean isCacheFileOnDisk(String url) {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * Builds the share text for one track as title, then artist, album and year in parentheses,
     * then the URL, wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String title = "";

        if (item != null) {
            // Bit mask of the parts present: 1 artist, 2 album, 4 year.
            int format = 0;

            if (item.title != null && item.title.length() > 0) {
                title = item.title;
                if (item.artist != null && item.artist.length() > 0) {
                    format |= 1;
                }
                if (item.album != null && item.album.length() > 0) {
                    format |= 2;
                }
                if (item.year != null && item.year.length() > 0) {
                    format |= 4;
                }
                // Example: title "T", artist "A", no album, year "Y" gives mask 5 and "T (A, Y)";
                // title "T" alone gives "T".
                if (format != 0) {
                    title = title + " (";
                    // With an artist the album and year follow after commas; without one the first
                    // present part opens the parentheses with no leading comma.
                    if ((format & 1) != 0) {
                        title = title + item.artist;
                        if ((format & 2) != 0) {
                            title = title + ", " + item.album;
                        }
                        if ((format & 4) != 0) {
                            title = title + ", " + item.year;
                        }
                    } else if ((format & 2) != 0) {
                        title = title + item.album;
                        if ((format & 4) != 0) {
                            title = title + ", " + item.year;
                        }
                    } else if ((format & 4) != 0) {
                        title = title + item.year;
                    }
                    title = title + ")";
                }
                // A URL is appended after a space, for example "T (A, Y) http-url".
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.url;
                }
            } else if (item.url != null && item.url.length() > 0) {
                // With no title, the URL alone is used and no metadata is added.
                title = item.url;
            }
        }

        // An item that is null still yields the listening_to string around an empty title.
        title = getString(R.string.listening_to, title);

        return title;
    }

    /**
     * Fills the info dialog texts for a stream or an untagged track: the item's title, plus the
     * current song and listener statistics when info is real, while artist, album and year are
     * always cleared and the description comes from the item.
     */
    private void fillShoutcastInfo(AudioItem item, TrackMetadata info) {
        // empty() is compared by reference, so passing TrackMetadata.empty() itself, as
        // onPrepareDialog does, always takes the plain-title branch.
        if (info != null && info != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            // Example: item title "Radio" and song "S" give "Radio", two line breaks, then "S"; an
            // empty song title leaves "Radio".
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // One line each for online state, current and unique listeners, peak listeners,
            // maximum listeners and bitrate, joined by the system line separator.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            // No info means no statistics section, which onPrepareDialog then hides.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a fetch and shows its result; the fields are cleared at once and the dialog work is
     * posted to the handler, so it runs on the handler's thread after the current call returns.
     */
    private void showShoutcastInfo(final AudioItem item, final TrackMetadata info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not dismissed, so the next showDialog
                    // creates it again and onPrepareDialog starts a new fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if (info == null) {
                        // Only a null info shows the failure toast; the empty info object passed
                        // for a known bad URL shows the plain dialog without it.
                        Toast.makeText(Audio93060.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                    fillShoutcastInfo(item, info);
                    // A new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBadUrl(item.url);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The write-settings screen returns here; a grant resumes the remembered request, a
        // refusal forgets it.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    // setMediaWhenPermitted may still ask for storage permission, and it resets
                    // the pending values once done.
                    setMediaWhenPermitted(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the request, then either asks for storage permission and returns, letting
     * onRequestPermissionsResult finish the job, or sets the media at once when the permission is
     * already granted.
     */
    private void setMediaWhenPermitted(int type, int trackIndex) {
        this.pendingType = type;
        this.pendingTrackIndex = trackIndex;

        // Check for write permission.
        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears when the user has refused before; its OK button asks
            // again and Cancel or back forgets the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: // "No"
                                    {
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: // "Yes"
                                    {
                                        String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE"};
                                        // The pending type doubles as the request code, so the
                                        // result handler knows which media kind was asked for.
                                        ActivityCompat.requestPermissions(Audio93060.this, perms, pendingType);
                                        // The callback method gets the
                                        // result of the request.
                                        break;
                                    }
                                    default: {
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE"};
                // The callback method gets the
                // result of the request.
                ActivityCompat.requestPermissions(this, perms, type);
            }
            return;
        }

        // The media saving method is allowed.

        switch (type) {
            // Each request code maps to its RingtoneManager type; any other value sets nothing.
            case REQUEST_RINGTONE_PERMISSIONS: {
                setAsMedia(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case REQUEST_NOTIFICATION_SOUND_PERMISSIONS: {
                setAsMedia(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case REQUEST_ALARM_SOUND_PERMISSIONS: {
                setAsMedia(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        // Clearing here keeps an old request from being replayed by a later settings or permission
        // result.
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * True only when a service is known, this activity has a list, and the service's list is the
     * same playlist; receivers, buttons and the seek bar depend on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // The play button always hands this list to the service first, so it takes over
            // whatever the service was playing.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The list's current index is sent as the track; without a list, track 0 is
                    // requested.
                    int trackIndex = playlist != null ? playlist.currentIndex() : 0;
                    intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.TRACK_INDEX", trackIndex);
                    // Player type 0 is sent, as in the bind intent built in onStart.
                    intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent as service intents using actions the service
                    // supplies, so they work even if it is not playing this list.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this list the service changes track; otherwise only the
                // local cursor moves and the list is redrawn without playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        // The advance is marked manual, as a user step rather than the end of a
                        // track.
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes and shows a toast naming the new state.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = loadRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio93060_activity_title);

        ViewStub viewStub;
        // The controls bar comes from a ViewStub; if inflation yields nothing the stub is hidden.
        viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already known and get this activity as click
        // listener; a missing button is skipped.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        trackList = findViewById(R.id.recycler);
        // Rows do not change the list's own size, which setHasFixedSize tells the RecyclerView.
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        boolean trackInfoPending = false;

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // A restored bundle brings back the dialog texts, the last bad URL, the title and the
        // toolbar flags before the playlist is chosen.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);

            lastBadUrl = savedInstanceState.getString(STATE_LAST_BAD_URL);

            pendingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                // Track info was being fetched, so don't use a cached playlist.
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The title is restored at once, before any broadcast from the service can set it.
            if (statusText != null)
            {
                // Restore the status text.
                setTrackTitle(statusText);
            }
            refreshAnimationPending = savedInstanceState.getBoolean(START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Cleared on every create, so a sync is never carried over from a former instance.
        pendingTrackSync = false;

        // When the manager is already loading or expanding, for example after a rotation, no
        // second request is made and the result arrives as a broadcast.
        if (!Audio93060_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the list needs expansion is decided from the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio93060_track_types, R.array.Audio93060_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
            }
            if (playlistExpandable) {
                long maxAgeMillisecs;

                if (showingTrackInfo || trackInfoPending) {
                    // Track info is shown or pending, so don't accept a saved list.
                    maxAgeMillisecs = 0;
                } else {
                    // Accept a saved list up to one day old.
                    maxAgeMillisecs = 86400000;
                }
                // Have the PlaylistManager load the list.
                loadPlaylistService(maxAgeMillisecs);
            } else {
                // The list isn't expandable, so create it now.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same name as the list built in expandPlaylist, and with the same modes taken
                // from the preferences.
                builder.name = "Audio93060/playlist_523727_550641_93060";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio93060_track_files,
                        R.array.Audio93060_track_titles,
                        R.array.Audio93060_track_descriptions,
                        R.array.Audio93060_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                // refreshList creates the adapter and scrolls to the saved position.
                refreshList();
            }
        } else {
            // Only a fresh start recomputes these flags; after rotation the saved values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio93060_track_types, R.array.Audio93060_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The playlist is loading or expanding. We'll wait for it to finish.
            if (Audio93060_PlaylistManager.isExpanding(this)) {
                // The spinner shows only for an expansion; a running load shows none.
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // The banner goes into the content ad layout.
        AdManager.loadBanner(this, adLayout);

        // Remember the screen rotation.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // The rotation stays -1 when no default display is available.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyColors take the colours from the toolbar theme until onToolbarSwatchReady
        // supplies a title colour.
        applyColors(-1);
   }

    /**
     * Creates the two managed dialogs; the framework keeps a created dialog and calls
     * onPrepareDialog before each showing, and removeDialog discards it so the next showDialog
     * builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closed by OK button
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Closed by Back button.
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // An indeterminate progress dialog that can be cancelled with back.
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog cancels the task, drops the pending item and
                        // removes the dialog so a later request starts fresh; without a task
                        // nothing happens.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(Audio93060.DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * onSaveInstanceState runs before this, so clearing pendingTrackItem here does not lose it
     * from the saved bundle.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The blinking of a paused time stops with the screen.
        blinkTimer.stop();

        // A fetch still running is cancelled so its callback finds no pending item.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        // The reference is dropped because the activity will not be used again.
        audioService = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is kept as an action with its icon; otherwise it is removed.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed, and a spinner requested earlier starts now
        // that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimationPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();

        switch (id)
        {
            // Stop goes to the service as an intent, and the item counts as handled even without a
            // service.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            }
            // Sharing prefers the service's now-playing text and URL, then this list's current
            // item, then the app name, so some text is always sent.
            case R.id.share: {
                String value = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title; with it, only the URL
                    // is sent.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        value = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasUrl()) {
                            if (value.length() > 0) {
                                value = value + " ";
                            }
                            value = value + audioItem.url;
                        }
                    }
                } else {
                    if (playlist != null && playlist.currentIndex() != -1) {
                        value = buildListeningText(playlist.currentItem());
                    }
                }

                if (value.length() == 0) {
                    value = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent intentShare = new Intent(Intent.ACTION_SEND);
                intentShare.setType("text/plain");
                intentShare.putExtra(Intent.EXTRA_TEXT, value);
                startActivity(intentShare);

                handled = true;
                break;
            }
            // The scroll position is saved before the list is expanded again.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                handled = true;
                break;
            // The shuffle entries return false, so the base class also receives them after the
            // mode is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat entries need a list; without one they fall through to the base class and the
            // mode is left unchanged.
            case R.id.repeat_mode_off:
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
            // Only a toast is shown for this entry.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Each pause stores the scroll position and the list's play state and current index.
        savePosition();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView view;
        switch (id) {
            // Starts the fetch for pendingTrackItem; its callbacks later remove this dialog and
            // show the result.
            case DIALOG_GETTING_TRACK_INFO: {
                // A local copy, because the callbacks run after the field may have been cleared or
                // replaced.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams get their status from a MetadataTask; other tracks get tags
                    // from an asset or remote task.
                    if (item.source.isLive()) {
                        // When the stream URL equals lastBadUrl the network fetch is skipped and
                        // empty stream info is shown.
                        if (isDifferentFromLastBadUrl(item.url)) {
                            pendingTrackItem = item;
                            MetadataTask shoutcastTask = new MetadataTask(new TrackInfoCallback() {
                                @Override
                                public void onComplete(TrackMetadata info) {
                                    // A stream that gave no status is not asked again.
                                    if (info == null) {
                                        // Example: a failed stream sets lastBadUrl, and opening
                                        // its info again skips the network and shows the plain
                                        // dialog at once.
                                        lastBadUrl = item.url;
                                    }
                                    showShoutcastInfo(item, info);
                                }
                            });
                            // Kept so cancelling the dialog or destroying the activity cancels it.
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.url});
                        } else {
                            // Passes the empty object itself, so fillShoutcastInfo takes its plain
                            // branch and no failure toast appears.
                            showShoutcastInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onComplete(TrackMetadata metadata) {
                                // A failed lookup or a file without tags shows the item's own
                                // title and description.
                                if (metadata == null || metadata == TrackMetadata.empty()) {
                                    showShoutcastInfo(item, metadata);
                                    return;
                                }
                                // Tags fill title, album, artist and year, and the statistics
                                // section is cleared so it stays hidden.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = metadata.getSongTitle();
                                trackInfoAlbum = metadata.getAlbum();
                                trackInfoArtist = metadata.getArtist();
                                trackInfoYear = metadata.getYearString();
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        // Assets are opened from the playlist's folder. Example: folder "audio"
                        // and url "a.mp3" give "audio/a.mp3"; a null or empty folder gives
                        // "a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String fileName = item.url;
                                // A dialog restored after a turn can come before the list is loaded again.
                                String folder = playlist != null ? playlist.folder : null;
                                String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the fetch is dropped and the
                                // progress dialog is removed by a posted call, after this prepare
                                // call has returned.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other tracks are read from their URL by a RemoteInfoTask.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.url});
                        }
                    }
                } else if (handler != null) {
                    // With no pending item, for example a restored dialog after the item was
                    // cleared, the progress dialog is closed.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
            case DIALOG_TRACK_INFO: {
                // The dialog is filled only while it is meant to be showing; a title that is
                // missing or empty shows the track_has_no_title text.
                if (showingTrackInfo)
                {
                    if (trackInfoView != null) {
                        view = trackInfoView.findViewById(R.id.title_text);
                        if (view != null)
                        {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                view.setText(trackInfoTitle);
                            } else {
                                view.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        View line;
                        view = trackInfoView.findViewById(R.id.artist_text);
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        line = trackInfoView.findViewById(R.id.artist_line);
                        // Each of the following sections is shown only when its text is non-empty;
                        // otherwise its heading, divider line and text are all hidden.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (view != null)
                            {
                                view.setText(trackInfoArtist);
                                view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (view != null)
                            {
                                view.setVisibility(View.GONE);
                            }
                        }
                        view = trackInfoView.findViewById(R.id.album_text);
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (view != null)
                            {
                                view.setText(trackInfoAlbum);
                                view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (view != null)
                            {
                                view.setVisibility(View.GONE);
                            }
                        }
                        view = trackInfoView.findViewById(R.id.year_text);
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        if (trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (view != null)
                            {
                                view.setText(trackInfoYear);
                                view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (view != null)
                            {
                                view.setVisibility(View.GONE);
                            }
                        }
                        view = trackInfoView.findViewById(R.id.shoutcast_text);
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (view != null)
                            {
                                view.setText(trackInfoShoutcast);
                                view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (view != null)
                            {
                                view.setVisibility(View.GONE);
                            }
                        }
                        view = trackInfoView.findViewById(R.id.description_text);
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (view != null)
                            {
                                view.setText(trackInfoDescription);
                                view.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after the new text has been laid
                                // out, restoring the saved offset.
                                final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
                                if (scroller != null) {
                                    scroller.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scroller.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (view != null)
                            {
                                view.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored shuffle mode.
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem smi = sub.findItem(itemId);
                if (smi != null) {
                    smi.setChecked(true);
                }
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                // The same is done for the repeat mode; an unexpected mode checks the off entry.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case OFF: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem smi = sub.findItem(itemId);
                if (smi != null) {
                    smi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the media type given in setMediaWhenPermitted; a grant sets the
        // remembered track, and a refusal does nothing.
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSIONS: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_SOUND_PERMISSIONS: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_SOUND_PERMISSIONS: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Other request codes go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared after every answer, including ones for other codes.
        pendingType = -1;
        pendingTrackIndex= -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable list is refreshed on restart: an expanded list is expanded again, and
        // a saved one is loaded if at most 86400000 ms, one day, old.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio93060_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(86400000L);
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
        // Set when a configuration change keeps an instance; onPause clears it again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is stored only when a fetch is under way, and its presence makes
        // onCreate refuse a saved playlist.
        if (pendingTrackItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(STATE_LAST_BAD_URL, lastBadUrl);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll is read from the live dialog only while it shows; otherwise no scroll value
        // is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null)
            {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS, refreshAnimationPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The default play mode is read again on each start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed; the START action and player
        // type 0 go with the bind intent.
        if (!serviceConnected && !bindRequested) {
            bindRequested = true;

            // Bind to the audio service.
            Intent intent = new Intent("com.pritetix.aghaniafra7islamiya.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound whenever it is not already bound.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritetix.aghaniafra7islamiya.broadcast.STATE_CHANGED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.broadcast.POSITION_CHANGED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.broadcast.TRACK_CHANGED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter along with its actions.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritetix.aghaniafra7islamiya.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pritetix.aghaniafra7islamiya.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.DELETED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheServiceReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritetix.aghaniafra7islamiya.Audio93060.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.Audio93060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.Audio93060.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.Audio93060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.Audio93060.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the connection callbacks; with no service known it only disables the seek
        // bar.
        refreshProgress();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio93060_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // A running sync is cancelled, since the services it reads are about to be unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested alone is enough to unbind, because bindService was called even if no
        // connection arrived yet.
        if (serviceConnected || bindRequested) {
            unbindService(audioConnection);
            serviceConnected = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (cacheServiceReceiver != null) {
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        // Dropping these views makes the next access find them again, and a null title view lets
        // refreshProgress set the title from the service.
        trackTitleView = null;
        seekBar = null;

        // The spinner is stopped and its pending flag cleared; a running expansion restarts it
        // through onCreate or onRestart.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // If the position is invalid, return.
        if (playlist != null && playlist.isValidIndex(position)) {
            // Each entry uses the track position as item id and the action as group id: 6 info, 1
            // ringtone, 2 notification, 3 alarm, 4 share; an invalid position leaves the menu
            // empty.
            AudioItem item = playlist.itemAt(position);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio.
            if (ringtoneEnabled && hasPhoneRadio()) {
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
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        // The item id holds the track position set in onCreateTrackContextMenu. -1 is passed to super.
        int pos = item.getItemId();
        // Groups 11 to 19 handled below are not added by onCreateTrackContextMenu.
        if (pos != -1) {
            switch (item.getGroupId()){
                case 1: // ringtone
                {
                    // Setting media needs write-settings access first; without it, the settings
                    // request remembers the type and track and resumes through onActivityResult.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setMediaWhenPermitted(REQUEST_RINGTONE_PERMISSIONS, pos);
                        } else {
                            requestWriteSettings(REQUEST_RINGTONE_PERMISSIONS, pos);
                        }
                    }
                    break;
                }
                case 2: // notification
                {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setMediaWhenPermitted(REQUEST_NOTIFICATION_SOUND_PERMISSIONS, pos);
                        } else {
                            requestWriteSettings(REQUEST_NOTIFICATION_SOUND_PERMISSIONS, pos);
                        }
                    }
                    break;
                }
                case 3: // alarm
                {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setMediaWhenPermitted(REQUEST_ALARM_SOUND_PERMISSIONS, pos);
                        } else {
                            requestWriteSettings(REQUEST_ALARM_SOUND_PERMISSIONS, pos);
                        }
                    }
                    break;
                }
                case 4: // share
                {
                    // Shares the selected track, not the playing one; a missing list or item shows
                    // an error toast instead.
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.itemAt(pos);
                            if (audioItem != null) {
                                String value = buildListeningText(audioItem);
                                if (value.length() == 0) {
                                    value = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, value);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                case 6: // track info
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(pos);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // Storing the item and then showing the dialog lets onPrepareDialog
                            // start the fetch.
                            pendingTrackItem = audioItem;
                            showDialog(Audio93060.DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case 11: // cache to file and play
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(pos);
                        // Live streams and items that are not cacheable are ignored; a bound
                        // service downloads directly, otherwise an intent starts it with AUTOPLAY
                        // so the cache receiver plays the file when it arrives.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                // The service is bound.
                                cacheService.download(audioItem.url, false, true);
                            } else {
                                // The service is not bound. Send an Intent to start it.
                                Intent intent = new Intent("com.pritetix.aghaniafra7islamiya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI", audioItem.url);
                                // Play the file when it's ready.
                                intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 12: // cache to file
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(pos);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                // The service is bound.
                                cacheService.download(audioItem.url, false, false);
                            } else {
                                // The service is not bound. Send an Intent to start it.
                                Intent intent = new Intent("com.pritetix.aghaniafra7islamiya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI", audioItem.url);
                                // Cache the file without playing it.
                                intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13:
                {
                    // Cancelling a download needs the bound service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.itemAt(pos);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                }
                case 14:
                {
                    // Groups 14 and 15 both play the selected track.
                    playTrack(pos);
                    break;
                }
                case 15:
                {
                    playTrack(pos);
                    break;
                }
                case 16: // pause
                {
                    // Pause and stop act only when the service plays this list and the selected
                    // row is its current track.
                    if (audioService != null && playlist != null) {
                        // Pause only if the service is playing this playlist and the track is its current one.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case 17: // stop
                {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case 18: // set playback position to 0
                {
                    if (audioService != null && playlist != null) {
                        boolean altered = false;
                        // For the playing track, the service seeks to 0 and the stored position is
                        // cleared; for any other track only the stored position is cleared, which
                        // needs the cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.urlAt(pos), 0);
                            }

                            altered = true;
                        } else {
                            // Clear the stored playback position.
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.urlAt(pos), 0);

                                altered = true;
                            }
                        }
                        if (altered) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: // delete cached file
                {
                    // Deletes through the bound service, or by an intent that starts it.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(pos);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.pritetix.aghaniafra7islamiya.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                {
                    // Unknown groups return the base class's answer directly.
                    return super.onContextItemSelected(item);
                }
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    private void refreshList() {
        if (this.trackList != null) {
            // The first call creates the adapter with the cache service, which may still be null
            // until the cache connection supplies it; later calls only swap in the current list.
            if (this.trackList.getAdapter() == null) {
                trackList.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio93060));
                ((AudioListAdapter)trackList.getAdapter()).setCache(cacheService);
            } else {
                AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restore the saved scroll position.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // The row saved by savePosition is scrolled to, or row 0 when none was saved.
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (pendingTrackSync && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // The sync plays track 0 when the service is stopped, or paused on another list,
                // and in every case marks the sync as done.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                // It has been synced with the Service.
                pendingTrackSync = false;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            // ONE_TRACK has its own icon; ALL_TRACKS uses the same icon as OFF and is told apart
            // only by the active tint.
            switch (mode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service, the local list, the indicator and the preferences, in that
     * order; commit writes synchronously, so loadRepeatMode sees the new value at once.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        // The menu passes null and gets no toast; the button passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The preference defaults to OFF; valueOf throws IllegalArgumentException if a stored name is
     * unknown. The list, service and OFF fallbacks apply only when the preferences cannot be
     * opened.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY, Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            // SHUFFLE only changes the tint and keeps whatever icon the view shows.
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The local list is reordered only when shuffling is turned on; choosing SEQUENTIAL sets the
     * mode without reordering here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // Example: after onServiceConnected both sides share one object, so matches holds and the
        // list is shuffled once; a separate service list is shuffled on its own.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Don't shuffle the same list a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.matches(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored with commit, so loadShuffleMode reads the new value at once.
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same lookup as loadRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY, Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private void savePosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved, or 0 when none is fully visible.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The play state name and current index are saved only when a list exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void showConfirmDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons use the same listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.pritetix.aghaniafra7islamiya.Audio93060.PlaylistManager.action.SAVE", null, this, Audio93060_PlaylistManager.class);
        // Only the file name goes in the intent; the list itself is handed over through the
        // manager's static setter just before starting it.
        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Hand the playlist to the manager to save.
        Audio93060_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
     * expansion.
     */
    private void loadPlaylistService(long maxAgeMillisecs) {
        Intent intent = new Intent("com.pritetix.aghaniafra7islamiya.Audio93060.PlaylistManager.action.LOAD", null, this, Audio93060_PlaylistManager.class);
        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Maximum age in milliseconds of a saved playlist file that may be used.
        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    // Bring the cache entries in line with the shown playlist and the service.
    private void startCacheSync() {
        // Cancelling the previous pass keeps only one running.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        // A new task each time, because an AsyncTask instance can be executed only once.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.audio = this;
        cacheSyncTask.execute();
    }

    private void startRefreshAnimation() {
        // With the item present the spinner replaces its icon and nothing stays pending.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            refreshAnimationPending = false;
        } else {
            // The menu is not built yet. refreshAnimationPending tells onCreateOptionsMenu to start the
            // spinner, and it survives rotation through the saved state.
            refreshAnimationPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            // Removing the action view brings back the item's normal icon.
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshAnimationPending = false;
    }

    private void expandPlaylist() {
        // Builds an empty list with the name and modes, hands it to the manager and asks it to
        // fill it from the four resource arrays and save it; the answer is PLAYLIST_EXPANDED, or
        // ERROR with ERROR_EXPANDING.
        Intent intent = new Intent("com.pritetix.aghaniafra7islamiya.Audio93060.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio93060_PlaylistManager.class);

        // Set the playlist the manager should expand.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio93060/playlist_523727_550641_93060";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();
        Playlist newPlaylist = builder.build();
        Audio93060_PlaylistManager.setPlaylist(newPlaylist);

        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93060_track_files);
        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93060_track_titles);
        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93060_track_descriptions);
        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93060_track_types);
        // The file where the expanded playlist is saved.
        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves after expanding, which is why the expanded handler does not save
        // again.
        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING",  true);
        startService(intent);

        // Start the refresh animation.
        startRefreshAnimation();
    }

    private void setAsMedia(int trackIndex, int type) {
        // Needs mounted external storage, a list and a valid track index; any failure shows a
        // toast naming the media kind.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.itemAt(trackIndex);
                }
                if (item != null) {
                    // Live streams and ringtones on devices without a phone radio are refused
                    // before the service is started.
                    if (item.source.isLive()) {
                        // Live streams can't be set as media.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Call a service that saves the media.
                        Intent localIntent = new Intent(this, SetRingtoneService.class);
                        // The item, the list's folder and the RingtoneManager type go to the
                        // service; its result comes back as a broadcast.
                        localIntent.putExtra("com.pritetix.aghaniafra7islamiya.SetRingtoneService.AUDIO_ITEM", item);
                        localIntent.putExtra("com.pritetix.aghaniafra7islamiya.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        localIntent.putExtra("com.pritetix.aghaniafra7islamiya.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(localIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage is not available.
            String extSDNotFound = getString(R.string.unable_to_set_no_external_storage, typeName(type));
            Toast.makeText(this, extSDNotFound, Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // Before Android M this access comes with the install, so it counts as granted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    private void requestWriteSettings(int type, int trackIndex) {
        // Remember the type and track index for later.
        pendingType = type;
        // The type and track are stored before the dialog shows, so onActivityResult can resume
        // them.
        pendingTrackIndex = trackIndex;

        // The user needs to enable the ability to write settings (where media is set).
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: // "No"
                            {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: // "Yes"
                            {
                                // Opens the system screen for this package; the answer arrives in
                                // onActivityResult with REQUEST_WRITE_SETTINGS.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.pritetix.aghaniafra7islamiya"));
                                // onActivityResult checks for this request code.
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            default: {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }

                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private boolean hasPhoneRadio() {
        boolean result;
        TelephonyManager tman = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tman != null) {
            // PHONE_TYPE_NONE means no phone radio, which hides the ringtone entry and blocks
            // setting a ringtone.
            result = tman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            // Assume this is a phone with a radio.
            result = true;
        }
        return result;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String typeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return name;
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The list's index is set even if nothing can be played, so the cursor still moves.
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
        // The item comes from the adapter; with no adapter or no item at that position nothing is
        // sent to the service.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // The list is handed over without autoplay, and the play intent carries the position
            // as track index.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the title view lets refreshProgress take the title from the service.
            this.trackTitleView = null;

            // Without a connection, the play intent is also used to bind, and bindRequested blocks
            // a second bind in onStart.
            if (!serviceConnected) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshProgress();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        // Views are looked up on first use; a missing view simply skips the update.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is kept even when no title view exists, so it can be saved and restored.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Example: isPlaying true but the service plays another list shows the play button; only
        // playback of this list shows pause.
        boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // A single Toast is reused, so quick repeated taps replace its text instead of
            // queueing new toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void refreshProgress() {
        // The seek bar is looked up again each call because onStop drops it; it is enabled only
        // while the service plays this list.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is the track's duration, matching the positions used for
                    // progress.
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is taken from the service only when no title view is cached, as
                    // after playTrack or onStop.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // The duration is read again for the total time; -1 shows 0:00.
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Progress updates run once per second only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Add a listener to seek to the selected position
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by the code also reaches this
                        // listener with fromUser false.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    // A drag always updates the time text but seeks only while the
                                    // service plays this list.
                                    audioService.seekTo(progress);
                                }
                                // Update the time display as the position changes.
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                // The buttons follow the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Carries the service's current track and play state into a new list and hands it to the
     * service; if the service plays a different list, nothing is handed over.
     */
    private void syncPlaylist(Playlist p) {
        if (audioService != null && p != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.logState();
                // When the service's list does not match the shown one but is the same playlist,
                // the current track is found again in the new list.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(p)) {
                        return;
                    }
                    // Keep the service's current track selected in the new list, if possible.
                    int index = currentPlaylist.currentIndex();
                    // Example: the service's index is 3 but its current item is not the item at 3,
                    // so the item is searched in the new list, then its URL; if neither is found,
                    // -1 leaves the new list's index unchanged.
                    if (index == -1 || !AudioItem.sameTrack(currentPlaylist.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            // Find the track in the new list.
                            index = p.indexOf(currentTrack);
                            if (index == -1) {
                                index = p.indexOfUrl(currentTrack.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied.
                    if (p.isValidIndex(index)) {
                        p.setCurrentIndex(index);
                    }
                }
                // Restore the playback state.
                p.playbackState = audioService.getState();
            }

            // Set the service's playlist and start index.
            audioService.setPlaylist(p);
            // Every hand-over in this class resets startIndex to 0.
            audioService.startIndex = 0;
        }
    }

    private void applyColors(int titleTextColor) {
        // -1 takes the active colour from the toolbar theme's text colour; otherwise the given
        // title colour is used.
        if (titleTextColor == -1) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            activeColor = titleTextColor;
        }
        // The inactive colour starts equal to the active one and is derived from it only when the
        // toolbar theme resolves.
        inactiveColor = activeColor;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }

        // Tint the controls and time displays.
        ImageView view;
        // Play, pause, previous, next and the texts take the active colour.
        view = findViewById(R.id.play);
        if (view != null) view.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        view = findViewById(R.id.pause);
        if (view != null) view.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(activeColor);
        textView = findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(activeColor);

        view = findViewById(R.id.prev);
        if (view != null) view.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        view = findViewById(R.id.next);
        if (view != null) view.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start with the inactive tint; the indicator methods switch them to
        // active for their modes.
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) view.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        view = findViewById(R.id.indicator_repeat);
        if (view != null) view.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);

        textView = findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(activeColor);
   }
}
