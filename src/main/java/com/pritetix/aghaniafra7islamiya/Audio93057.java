/*
 * Shows one fixed playlist of audio tracks in a list, with play, pause, previous, next, shuffle
 * and repeat controls that drive a bound AudioService, while a bound AudioCacheService tracks each
 * row's cached file. On create the playlist is either built straight from array resources or, when
 * it can be expanded, loaded or expanded through Audio93057_PlaylistManager, whose broadcasts
 * later replace currentPlaylist and hand it to the service through syncServicePlaylist. Four
 * broadcast receivers registered in onStart and dropped in onStop keep the seek bar, title,
 * play/pause buttons, blinking paused time and list rows in step with the service, the cache and
 * the manager. Shuffle and repeat modes persist in one shared preferences file and are pushed to
 * both the shown playlist and the service's playlist. A per-row context menu handles track info
 * dialogs, sharing, cache and playback actions, and setting a track as ringtone, notification or
 * alarm sound once the needed permissions are granted.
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
import android.text.format.DateUtils;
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

import com.pritetix.aghaniafra7islamiya.CacheItem.CacheState;
import com.pritetix.aghaniafra7islamiya.Playlist.RepeatMode;
import com.pritetix.aghaniafra7islamiya.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio93057 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.TrackClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * under the "material" key can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * -1 until onCreate looks the resource up through AppInfo; the share actions use it for their
     * app-name fallback text.
     */
    int             appNameResId           = -1;

    /**
     * Sound type waiting on a permission: 1 ringtone, 2 notification, 3 alarm, the same numbers as
     * the context menu groups and the permission request codes; -1 when nothing is pending.
     */
    private int     pendingRequestCode     = -1;
    /**
     * Playlist row the pending sound type will be applied to; reset to -1 together with
     * pendingRequestCode whenever a request finishes or is declined.
     */
    private int     pendingItemIndex = -1;

    private static boolean enabled = true;
    /**
     * Replaced in onStart by the stored default play mode.
     */
    private PlayerType playerType          = PlayerType.STREAM;
    private Toast   toast                  = null;
    private int     toolbarColor;

    /**
     * Tint for the play, pause, previous and next icons and for the title and time texts;
     * applyToolbarColor replaces this starting value.
     */
    private int     accentColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators while they are off; applyToolbarColor derives it
     * from accentColor.
     */
    private int     iconColor = 0xDFFFFFFF;

    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects; playTrack
     * binds again when it is false.
     */
    private boolean serviceBound        = false;
    /**
     * Marks a bindService call whose connection has not arrived yet, so onStart does not bind a
     * second time and onStop still unbinds it.
     */
    private boolean bindPending         = false;
    /**
     * Same role as serviceBound for the cache service connection.
     */
    private boolean cacheBound;

    /**
     * These flags decide which context menu entries exist and where the share action sits; each
     * starts true and no method in this class assigns them.
     */
    private boolean ringtoneEnabled       = true;
    private boolean notificationEnabled   = true;
    private boolean alarmEnabled          = true;
    private boolean shareEnabled          = true;
    private boolean shareInActionBar      = true;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Content view of the track info dialog (id 2), created in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View infoView;
    /**
     * The info fields hold the info dialog's content and state; onSaveInstanceState stores them
     * and onCreate reads them back, so the dialog can be shown again after a configuration change.
     */
    boolean infoShowing;
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info the progress dialog (id 3) is fetching; null when no lookup is under way.
     */
    AudioItem gettingInfoItem;
    /**
     * Running lookup; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last live stream whose metadata lookup returned null, compared by isNewHtml.
     * Being volatile, a write made on one thread is seen by reads on another.
     */
    volatile String infoBad7Html;
    /**
     * Flipped by each blinkTimer tick to alternate the current time between visible and invisible.
     */
    private boolean blinkOn = false;

    /**
     * Playlist shown in the list; replaced by the manager's playlist when a load or expand
     * finishes, or by the service's own instance when both are the same playlist.
     */
    private Playlist currentPlaylist;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private CacheHelper cacheHelper;
    /**
     * Pass that reconciles cache entries with the list; startCacheSync cancels the previous pass
     * before starting a new one.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Created with the activity, so runnables posted to it run on the activity's thread, where
     * dialogs and toasts are shown.
     */
    private final Handler handler = new Handler();

    /**
     * Last text given to setTrackTitle, kept even while the title view is missing and saved across
     * configuration changes.
     */
    private String statusText;

    /**
     * Display rotation read in onCreate; stays -1 when no display was returned.
     */
    private int rotation = -1;

    @SuppressWarnings("ResourceType")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio93057_activity_title);

		// The playback controls come from a stub; setInflatedId(View.NO_ID) lets the inflated root
		// keep whatever id its own layout gives it.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        // Initialize the music service controls
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        
        // Both fields start null on a new instance; the same lazy lookup is used by
        // updatePlayPauseButtons, which caches these views.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Every control is optional in the layout, so each listener is attached only when its view
        // was found; onClick dispatches on the view id.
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

        // The list's adapter is created by refreshList once a playlist exists; until then the list
        // stays empty.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the app ID
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // True when the saved state shows the info dialog open or a lookup still running; such a
        // restore asks the manager with a maximum age of 0 instead of one day.
        boolean restoringTrackInfo = false;

        // Keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            infoShowing       = savedInstanceState.getBoolean  ("ShowingTrackInfo");
            infoBad7Html       = savedInstanceState.getString   ("LastBad7Html");
            gettingInfoItem   = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = infoShowing || gettingInfoItem != null;
            infoTitle         = savedInstanceState.getString   ("TrackInfoTitle");
            infoAlbum         = savedInstanceState.getString   ("TrackInfoAlbum");
            infoArtist        = savedInstanceState.getString   ("TrackInfoArtist");
            infoYear          = savedInstanceState.getString   ("TrackInfoYear");
            infoShoutcast     = savedInstanceState.getString   ("TrackInfoShoutcast");
            infoDescription   = savedInstanceState.getString   ("TrackInfoDescription");
            infoScrollY       = savedInstanceState.getInt      ("TrackInfoScrollY", 0);
            statusText        = savedInstanceState.getString   ("StatusText");
            // Restores the title at once, so it shows before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // A spinner that was due before the menu existed, whether the menu keeps the refresh
            // action, and expandability all survive the restart.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshIcon       = savedInstanceState.getBoolean  ("NeedRefreshAction");
            expandable        = savedInstanceState.getBoolean  ("PlaylistIsExpandable");
        }

        // Cleared so that neither refreshList nor onServiceConnected starts track 0 as a side
        // effect of creation.
        resumePlayback = false;

        // When the manager is idle, expandability is decided from the track type and file arrays.
        // An expandable list is loaded from its saved file, accepting one up to a day old;
        // otherwise the playlist is built directly from the four resource arrays with the stored
        // shuffle and repeat modes and shown at once.
        if (!Audio93057_PlaylistManager.isLoadingOrExpanding(this)) {
            expandable = Playlist.isExpandable(this, R.array.Audio93057_track_types, R.array.Audio93057_track_files);
            if (expandable) {
                refreshIcon = true;
                loadPlaylist(!infoShowing && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio93057/playlist_523727_550641_93057";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio93057_track_files, R.array.Audio93057_track_titles,
                        R.array.Audio93057_track_descriptions, R.array.Audio93057_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                currentPlaylist = resourceBuilder.build();
                refreshList();
            }
        } else { /* Loading and/or expanding */
            // The manager is still busy, and its broadcast will deliver the playlist; a fresh
            // start recomputes expandability, while a restore keeps the saved flags.
            if (savedInstanceState == null) {
                refreshIcon = expandable =Playlist.isExpandable(this, R.array.Audio93057_track_types, R.array.Audio93057_track_files);
            }
            // While expanding, the spinner is shown, or deferred by showRefreshProgress until the
            // menu exists.
            if (Audio93057_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        /* Make sure that when this application is running on a phone, pressing the volume/silence key
          * adjusts the music volume, not the ringtone volume! */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner is placed into the contentAdLayout container of the main layout.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display ds = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (ds != null) {
            rotation = ds.getRotation();
        }

        // -1 is 0xFFFFFFFF as an int, so applyToolbarColor takes its accent from the toolbar
        // theme's text color.
        applyToolbarColor(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null lookup item is stored; onCreate reads a missing key back as null.
        if (gettingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingInfoItem);
        }
        outState.putString ("LastBad7Html", infoBad7Html);
        outState.putBoolean("ShowingTrackInfo", infoShowing);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is left out and onCreate falls back to 0.
        if ((infoShowing) && infoView != null) {
            View infoScroll = infoView.findViewById(R.id.scrollview);
            if (infoScroll != null) {
               infoScrollY = infoScroll.getScrollY();
               outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString ("TrackInfoTitle", infoTitle);
        outState.putString ("TrackInfoAlbum", infoAlbum);
        outState.putString ("TrackInfoArtist", infoArtist);
        outState.putString ("TrackInfoYear", infoYear);
        outState.putString ("TrackInfoShoutcast", infoShoutcast);
        outState.putString ("TrackInfoDescription", infoDescription);
        // The spinner and refresh flags are kept so the next instance's onCreateOptionsMenu can
        // restore the refresh action and its spinner.
        outState.putBoolean("StartProgressWhenActionReady",   startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction",      refreshIcon);
        outState.putBoolean("PlaylistIsExpandable",    expandable);
        outState.putString ("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored mode: SEQUENTIAL checks shuffle off,
        // any other mode checks shuffle on.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // The repeat submenu follows the stored repeat mode, with the off entry as the
                // fallback.
                Playlist.RepeatMode mode = getRepeatMode();
                int resId;
				switch (mode) {
					case OFF: resId = R.id.repeat_mode_off; break;
					case ONE_TRACK: resId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: resId = R.id.repeat_mode_all; break;
					default: resId = R.id.repeat_mode_off; break;
				}
                MenuItem modeItem = subMenu.findItem(resId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareInActionBar the share action is forced into the bar with its icon; otherwise
        // it is removed from the menu.
        if (shareInActionBar) {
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

        // refreshItem is kept only when the refresh action is wanted, and a spinner requested
        // before the menu existed is shown now; otherwise the action is removed and refreshItem
        // cleared, so spinner calls only record a deferral.
        if (refreshIcon) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            // Share text is chosen in this order: the service's current title plus, if hasUrl()
            // allows, its URI. Failing that, the playlist's current item. As a last resort, the
            // app name.
            case R.id.share:
                String text = "";
                if (audioService == null || !audioService.hasTrack()) {
                    if (currentPlaylist != null) {
                        int index = currentPlaylist.currentIndex();
                        if (index != -1) {
                            text = buildListeningText(currentPlaylist.currentItem());
                        }
                    }
                } else {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if ((item != null) && item.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item.url;
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            // Stop reaches the service as a start intent carrying its stop action; nothing happens
            // until the service is known.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // Saves the scroll position first, so refreshList can scroll back after the expanded
            // playlist arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                handled = true;
                break;
            // The shuffle entries leave handled false, so the item is passed on to the superclass
            // as well.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat entries count as handled only when a playlist exists; without one the item
            // goes to the superclass.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        return handled ? handled : super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and playback state go to the activity's preferences on every pause;
        // retainingInstance stays false until the next configuration change sets it.
        saveListState();
        retainingInstance = false;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists resync here: a stored EXPANDED status expands again and SAVED
        // reloads the file if it is at most a day old; other statuses leave the list as it is.
        if (expandable) {
            AdManager.resume();

            PlaylistStatus status = Audio93057_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The blinking of a paused time stops with the screen.
        blinkTimer.stop();
        // The lookup is cancelled and its item and the service reference dropped, since the screen
        // is going away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingInfoItem  = null;
        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reads the default play mode, binds the player and cache services once, and registers the four
     * receivers that onStop unregisters.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // bindPending is set before bindService, so a second onStart before the connection arrives
        // does not bind again; the bind intent carries the START action and player type 0.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent playIntent = new Intent("com.pritetix.aghaniafra7islamiya.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.pritetix.aghaniafra7islamiya.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start while not bound; onStop unbinds it.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field, so the two calls pair up.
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
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritetix.aghaniafra7islamiya.Audio93057.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.Audio93057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.Audio93057.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.Audio93057.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.Audio93057.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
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
        // Disables the seek bar unless a known service already holds this playlist;
        // onServiceConnected calls updateSeekBar again once bound.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are written to their JSON file on every stop, unless the manager is
        // already saving or expanding.
        if (expandable && !Audio93057_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // The cache pass reads this activity's fields in the background, so it is cancelled with
        // the screen.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds also while a bind is still pending, since bindService was already called for it.
        if (serviceBound || bindPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending  = false;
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
        // Dropping these views makes later calls look them up again; a null seekBar also ends the
        // progressUpdater chain at its next tick.
        trackTitleView  = null;
        seekBar          = null;
        hideRefreshProgress();
    }

    /**
     * A color of 0xFFFFFFFF (-1) means no color was given, so the accent comes from the toolbar
     * theme's text color when the theme attribute resolves. iconColor equals the accent unless a
     * toolbar theme exists, in which case getInactiveColor derives it; the playback icons and
     * texts then get the accent and the shuffle and repeat indicators the inactive color.
     */
    private void applyToolbarColor(final int color) {

        if (color == 0xFFFFFFFF) {
            final int toolbarThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
            }
         } else {
            accentColor = color;
        }
        iconColor = accentColor;
        final int toolbarThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), accentColor);
        }
        ImageView iconView = (ImageView) findViewById(R.id.play);
		if (iconView != null) {
			iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
        iconView = (ImageView) findViewById(R.id.pause);
		if (iconView != null) {
			iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
        TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
        textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
        iconView = (ImageView) findViewById(R.id.prev);
		if (iconView != null) {
			iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) findViewById(R.id.next);
		if (iconView != null) {
			iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
		iconView = (ImageView) findViewById(R.id.indicator_repeat);
		if (iconView != null) {
			iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
        textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
    }

    /**
     * Stores the text in statusText first, so it survives even when the title view is absent; the
     * view is looked up once and cached until onStop or playTrack clears it.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the view up on first use and caches it; does nothing when the layout has no such view.
     */
    private void setCurrentTimeText(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total time view.
     */
    private void setTotalTimeText(final String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * True only when a service is known and its playlist is the same playlist as the shown one;
     * seeking, previous and next, the pause button and every AudioServiceReceiver action depend on
     * it.
     */
    private boolean serviceIsOurs() {
        return (audioService != null) && (currentPlaylist != null) &&
                currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Looks the seek bar up again on each call. When the service holds this playlist, the bar is
     * enabled and set to the duration and position, a value of -1 showing as 0:00, and while
     * playing progressUpdater is posted one second later; otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && serviceIsOurs()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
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
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only while the service still holds this
                // playlist; the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (serviceIsOurs()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Shows pause only when the service is playing this playlist, play otherwise.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Updates the bar and time once a second while the service plays, reposting itself; the chain
     * ends once playback stops or seekBar is null, which onStop sets.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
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
     * Asks the manager service to read the saved playlist file, passing maxAgeMillis as the
     * accepted age; the outcome returns as PLAYLIST_LOADED, which adopts the result, or
     * PLAYLIST_NOT_LOADED, which starts an expand.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent intent = new Intent("com.pritetix.aghaniafra7islamiya.Audio93057.PlaylistManager.action.LOAD",
                null, this, Audio93057_PlaylistManager.class);
        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME",
                "Audio93057_playlist.json");
        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Hands the manager, through its static current playlist, a playlist holding only the name,
     * source, modes and class name, plus the four array resource ids, and asks it to expand and
     * then save to the same JSON file. The spinner shows until PLAYLIST_EXPANDED, or an ERROR with
     * ERROR_EXPANDING, arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pritetix.aghaniafra7islamiya.Audio93057.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio93057_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio93057/playlist_523727_550641_93057";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio93057_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio93057_track_files);
        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio93057_track_titles);
        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio93057_track_descriptions);
        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio93057_track_types);
        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME",
                "Audio93057_playlist.json");
        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * The manager reads the playlist to save from its static current playlist, so that is set
     * before the SAVE request is sent.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.pritetix.aghaniafra7islamiya.Audio93057.PlaylistManager.action.SAVE",
                null, this, Audio93057_PlaylistManager.class);
        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME",
                "Audio93057_playlist.json");
        Audio93057_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's
     * playback state name and current index; commit writes synchronously, so the values are stored
     * before the method returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The first call creates the adapter with the cache service, which may still be null then;
     * cacheConnection attaches it later. Later calls only swap the playlist, after which the list
     * scrolls to the row saved by saveListState.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio93057);
                adapter.setCache(cacheService);
                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(currentPlaylist);
				}
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
			    if (layoutManager != null) {
				    layoutManager.scrollToPosition(listIndex);
			    }
            }
            // With resumePlayback set, track 0 starts when the service is stopped, or paused on
            // another playlist; a service paused on this playlist is left as it is.
            if (resumePlayback && (currentPlaylist != null) && (audioService != null)) {
                boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
				resumePlayback = false;
            }
        }
    }

    /**
     * Reads the REPEAT_MODE name from the preferences file shared with the shuffle setting, OFF
     * when nothing was stored; setRepeatMode writes it.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.pritetix.aghaniafra7islamiya.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else
            if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service and the shown playlist, repaints the indicator, stores the
     * mode's name and then shows message if it is non-empty; menu callers pass null, so they show
     * no toast.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.pritetix.aghaniafra7islamiya.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Same lookup as getRepeatMode for the PLAYLIST_MODE key, SEQUENTIAL when nothing was stored.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.pritetix.aghaniafra7islamiya.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else
            if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void setShuffleMode(ShuffleMode mode, String message) {
        // Choosing SHUFFLE calls shuffle() on the shown playlist every time it is chosen;
        // SEQUENTIAL only changes the flag.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        // The service's playlist gets the same mode whenever the service has one.
        Playlist playlist = (audioService != null) ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled on its own only when it is not
                // currentPlaylist, which was already shuffled above.
                if ((currentPlaylist == null) || !playlist.matches(currentPlaylist)) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.pritetix.aghaniafra7islamiya.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE tints the current drawable with the accent color; SEQUENTIAL and any other value
     * restore the plain shuffle icon in the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public void onTrackClick(int index) {
        // Negative positions from the adapter are ignored.
        if (index >= 0) {
            playTrack(index);
        }
    }
    /**
     * Marks the row current in the shown playlist, then, when the adapter has an item there and a
     * service is known, gives the service this playlist and sends its play action with the row
     * index. Clearing trackTitleView makes the next updateSeekBar take the title from the service;
     * when not bound, the same intent is used to bind and onServiceConnected refreshes the bar
     * instead.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent runIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            runIntent.putExtra("com.pritetix.aghaniafra7islamiya.extra.TRACK_INDEX", index);
            startService(runIntent);
            trackTitleView = null;

            if (!serviceBound) {
                bindPending = true;
                bindService(runIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            // Play resends the shown playlist and its current index, 0 when there is no playlist,
            // so the service plays what the list shows.
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = (currentPlaylist != null) ? currentPlaylist.currentIndex() : 0;
                intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.TRACK_INDEX", index);
                intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else
        if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else
        if (id == R.id.prev) {
            // With the service on this playlist it moves to the previous track; otherwise only the
            // shown playlist's current row moves and the list redraws, without playing anything.
            if (serviceIsOurs()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else
            if (currentPlaylist != null) {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if (id == R.id.next) {
            // Next works the same way, advancing the shown playlist in MANUAL mode when the
            // service holds another list.
            if (serviceIsOurs()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else
            if (currentPlaylist != null) {
                currentPlaylist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else
        if (id == R.id.indicator_repeat) {
            // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for
            // example ONE_TRACK becomes ALL_TRACKS with the repeating-all toast.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        // Id 2 is the track info dialog and id 3 the progress shown while info is fetched; other
        // ids go to the superclass.
        switch (id) {

            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                infoView = factory.inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear infoShowing, so a later restore does not reopen the
                // dialog.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                infoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                infoShowing = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog infoProgress = new ProgressDialog(this);
                dialog = infoProgress;
                infoProgress.setMessage(getString(R.string.getting_track_info));
                infoProgress.setIndeterminate(true);
                // When a lookup runs, cancelling stops it and removes the dialog, so the next
                // showDialog(3) builds a fresh one.
                infoProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingInfoItem = null;
                            removeDialog(3);
                        }
                    }
            });
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every show: for id 2 it copies the info fields into the rows, for id 3 it starts
        // the lookup for gettingInfoItem.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (infoShowing && (infoView != null)) {
                TextView view = (TextView) infoView.findViewById(R.id.title_text);
			    if (view != null) {
				    if ((infoTitle != null) && (infoTitle.length() > 0)) {
                        view.setText(infoTitle);
				    } else {
                        view.setText(getString(R.string.track_has_no_title));
				    }
			    }
                // Each optional field shows its heading, divider and text only when non-empty; an
                // empty field hides all three.
                View infoHeading = infoView.findViewById(R.id.artist_heading);
                View infoLine = infoView.findViewById(R.id.artist_line);

                view = (TextView) infoView.findViewById(R.id.artist_text);
                if ( (infoArtist != null) && (infoArtist.length() > 0) ) {
                    if (infoHeading != null) infoHeading.setVisibility(View.VISIBLE);
                    if (infoLine   != null) infoLine  .setVisibility(View.VISIBLE);
                    if (view       != null) { view.setText(infoArtist); view.setVisibility(View.VISIBLE); }
                } else {
                    if (infoHeading != null) infoHeading.setVisibility(View.GONE);
                    if (infoLine   != null) infoLine  .setVisibility(View.GONE);
                    if (view       != null) view.setVisibility(View.GONE);
                }
                infoHeading = infoView.findViewById(R.id.album_heading);
                infoLine = infoView.findViewById(R.id.album_line);

                view = (TextView) infoView.findViewById(R.id.album_text);
                if ( (infoAlbum != null) && (infoAlbum.length() > 0) ) {
                    if (infoHeading != null) infoHeading.setVisibility(View.VISIBLE);
                    if (infoLine   != null) infoLine  .setVisibility(View.VISIBLE);
                    if (view       != null) { view.setText(infoAlbum); view.setVisibility(View.VISIBLE); }
                } else {
                    if (infoHeading != null) infoHeading.setVisibility(View.GONE);
                    if (infoLine   != null) infoLine  .setVisibility(View.GONE);
                    if (view       != null) view.setVisibility(View.GONE);
                }
                infoHeading = infoView.findViewById(R.id.year_heading);
                infoLine = infoView.findViewById(R.id.year_line);

                view = (TextView) infoView.findViewById(R.id.year_text);
                if ( (infoYear != null) && (infoYear.length() > 0) ) {
                    if (infoHeading != null) infoHeading.setVisibility(View.VISIBLE);
                    if (infoLine   != null) infoLine  .setVisibility(View.VISIBLE);
                    if (view       != null) { view.setText(infoYear); view.setVisibility(View.VISIBLE); }
                } else {
                    if (infoHeading != null) infoHeading.setVisibility(View.GONE);
                    if (infoLine   != null) infoLine  .setVisibility(View.GONE);
                    if (view       != null) view.setVisibility(View.GONE);
                }
                infoHeading = infoView.findViewById(R.id.shoutcast_heading);
                infoLine = infoView.findViewById(R.id.shoutcast_line);

                view = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if ( (infoShoutcast != null) && (infoShoutcast.length() > 0) ) {
                    if (infoHeading != null) infoHeading.setVisibility(View.VISIBLE);
                    if (infoLine   != null) infoLine  .setVisibility(View.VISIBLE);
                    if (view       != null) { view.setText(infoShoutcast); view.setVisibility(View.VISIBLE); }
                } else {
                    if (infoHeading != null) infoHeading.setVisibility(View.GONE);
                    if (infoLine   != null) infoLine  .setVisibility(View.GONE);
                    if (view       != null) view.setVisibility(View.GONE);
                }
                infoHeading = infoView.findViewById(R.id.description_heading);
                infoLine = infoView.findViewById(R.id.description_line);

                view = (TextView) infoView.findViewById(R.id.description_text);
                if ( (infoDescription != null) && (infoDescription.length() > 0) ) {
                    if (infoHeading != null) infoHeading.setVisibility(View.VISIBLE);
                    if (infoLine   != null) infoLine  .setVisibility(View.VISIBLE);
                    if (view       != null) {
                        view.setText(infoDescription);
                        view.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // infoScrollY is 0 for a fresh dialog and the saved offset after a
                        // restore.
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                 scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (infoHeading != null) infoHeading.setVisibility(View.GONE);
                    if (infoLine   != null) infoLine  .setVisibility(View.GONE);
                    if (view       != null) view.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Live streams go to MetadataTask unless their URL is the one whose last lookup gave
            // nothing, in which case the info shows at once with TrackMetadata.empty().
            final AudioItem openingItem = gettingInfoItem;
            if (openingItem != null) {
                if (openingItem.source.isLive()) {
                    if (isNewHtml(openingItem.url)) {
                        gettingInfoItem       = openingItem;
                        TrackInfoCallback metadataListener = new TrackInfoCallback() {
                            @Override
                            public void onComplete(TrackMetadata metadata) {
                                // A stream that gave no status is not asked again
                                if (metadata == null) {
                                    infoBad7Html = openingItem.url;
                                }
                                showTrackInfo(openingItem, metadata);
                            }
                        };
                        MetadataTask metaTask = new MetadataTask(metadataListener);
                        infoTask = metaTask;
                        metaTask.execute(new String[]{openingItem.url});
                    } else {
                        showTrackInfo(openingItem, TrackMetadata.empty());
                    }
                } else { /* not live */
                    // Non-live tracks are read for tags instead: assets through AssetInfoTask,
                    // anything else through RemoteInfoTask.
                    gettingInfoItem = openingItem;
                    // Runs when the tag lookup ends. A null result leaves title, artist, album and
                    // year empty, so those rows are hidden and the title reads "no title".
                    final TrackInfoCallback infoCallback = new TrackInfoCallback() {
                        @Override
                        public void onComplete(TrackMetadata metadata) {
                            infoTask = null;
                            gettingInfoItem = null;
                            infoTitle  = "";
                            infoArtist = "";
                            infoAlbum  = "";
                            infoYear   = "";
                            if (metadata != null) {
                                infoTitle  = metadata.getSongTitle();
                                infoArtist = metadata.getArtist();
                                infoAlbum  = metadata.getAlbum();
                                infoYear   = metadata.getYearString();
                            }
                            // The progress dialog is removed before the info dialog opens, and
                            // infoShowing is set so a restore reopens it.
                            removeDialog(3);

                            infoShowing       = true;
                            infoShoutcast     = "";
                            infoDescription   = openingItem.description;
                            infoScrollY       = 0;
                            showDialog(2);
                            isNewHtml(openingItem.url);
                        }
                    };
                    // Asset paths are prefixed with the playlist's folder when it has one; for
                    // folder "songs" and url "a.mp3" the task opens "songs/a.mp3".
                    if (openingItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                        infoTask = assetTask;
                        String assetFile;
                        try {
                            assetFile = openingItem.url;
                            // A dialog restored after a turn can come before the list is loaded again.
                            String playlistFolder = currentPlaylist != null ? currentPlaylist.folder : null;
                            if ((playlistFolder != null) && !"".equals(playlistFolder)) {
                                assetFile = playlistFolder + "/" + assetFile;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetFile);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // A missing asset still ends the flow: the callback runs with null
                            // through the handler, so the info dialog opens with no tag rows.
                            e.printStackTrace();
                            infoTask = null;
                            gettingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        infoCallback.onComplete(null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(infoCallback);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{openingItem.url});
                    }
                }
            } else { /* gettingInfoItem == null */
                // Dialog 3 was shown with no item to look up, so it is removed and a failure
                // toast is posted.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio93057.this, R.string.get_track_info_failed, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the lookup state at once, then posts the dialog work to the handler, so it runs on
     * the activity's thread whichever thread calls this method.
     */
    private void showTrackInfo(final AudioItem openingItem, final TrackMetadata metadata) {
        infoTask        = null;
        gettingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // A null result shows an error toast and falls back to the item's title;
                    // TrackMetadata.empty(), compared by identity, falls back the same way without
                    // the toast.
                    if (metadata == null) {
                        Toast.makeText(Audio93057.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }

                    if ((metadata == null) || (metadata == TrackMetadata.empty())) {
                        infoTitle         = openingItem.title;
                        infoShoutcast     = "";
                    } else {
                        // With a stream song title, the title becomes "<title>", two line
                        // separators, then "<song title>".
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            infoTitle     = openingItem.title + lineSeparator + lineSeparator +
                                            metadata.getSongTitle();
                        } else {
                            infoTitle     = openingItem.title;
                        }
                        // Status lines: online or offline from the non-zero online flag, then
                        // current and unique listeners, peak, maximum and bitrate, each on its own
                        // line.
                        infoShoutcast     = ((metadata.online != 0) ?
                            getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))   + lineSeparator +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners)                          + lineSeparator +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners)                            + lineSeparator +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are cleared, because this path fills none of them.
                    infoArtist        = "";
                    infoAlbum         = "";
                    infoYear          = "";
                    infoDescription   = openingItem.description;
                    infoScrollY       = 0;
                    infoShowing       = true;
                    showDialog(2);
                    isNewHtml(openingItem.url);
                }
            });
        }
    }

    /**
     * Reuses a single Toast, created on first use, changing its text for each message; a null or
     * empty message shows nothing.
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
     * Both buttons get the same listener, which tells them apart by its which argument; dismissing
     * by back goes to cancelHandler.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, handler)
         .setNegativeButton(android.R.string.cancel, handler)
         .setOnCancelListener(cancelHandler)
         .create()
         .show();
    }

    /**
     * Pause shows and play hides only when playing is true and the service holds this playlist; in
     * every other case play shows and pause hides.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean ours = playing && serviceIsOurs();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (ours) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (ours) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is the app's ServiceBinder, whose serviceReference yields the
            // AudioService instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;
            updateSeekBar();

            // When the service is already paused, the current-time blink is started.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // A service with no playlist or an empty one gets the shown playlist without autoplay.
            // When both are the same playlist, the service's instance becomes currentPlaylist and
            // the adapter's, so the current row and state are shared; a service on another
            // playlist keeps it.
            if (currentPlaylist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null  || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                    currentPlaylist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (resumePlayback) {
                    playTrack(0);
                    resumePlayback = false;
                }
            }

            // Indicators are repainted from the stored modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the activities this one may return to, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Activity type reported to the analytics layer.
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // On connection the cache service is told which data file to use, the adapter gets the
            // cache, and a sync pass brings the rows' cache states up to date.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.requestFile("Audio93057_cache.dat");
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            startCacheSync();
        }     

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Each tick toggles the current-time text between visible and invisible. It is started on
     * Paused and stopped in the Stopped, Preparing and Playing states.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // blinkOn starts false, so the first tick hides the time and the second shows it
                // again.
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Brings the cache entries in line with the shown playlist and the service, replacing a pass
     * still running.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads currentPlaylist, cacheService and audioService through this reference
        // from its background thread.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /* Hands the freshly loaded playlist to the service, keeping its current track. */
    private void syncServicePlaylist(Playlist playlist) {
        // Callers assign currentPlaylist first, so matches(currentPlaylist) asks whether the
        // service already holds this very list; a service on a playlist that is not the same
        // playlist is left untouched by the early return. Otherwise the service's current index is
        // kept when its item is the service's current item, else that item is looked up in the new
        // list by item, then by URL: a service on index 3 whose current item sits at 5 in the new
        // list gives index 5.
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                if (!servicePlaylist.matches(currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.currentIndex();
                    if ((index == -1) || !AudioItem.sameTrack(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUrl(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a playlist, then the
                // service receives the new list with startIndex 0.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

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
     * Applies the manager's results: a loaded or expanded playlist replaces currentPlaylist, a
     * missing file starts an expand, and an expand error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pritetix.aghaniafra7islamiya.Audio93057.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	            // Taken before currentPlaylist is replaced: true when the service has no playlist
	            // or holds the old shown one, so it should be handed the new list.
	            boolean samePlaylist = (audioService != null) &&
		            ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                RepeatMode repeatMode     = getRepeatMode();
                ShuffleMode shuffleMode   = getShuffleMode();
                // The stored modes override whatever the loaded file carried.
                Playlist managerPlaylist = Audio93057_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
		            currentPlaylist = managerPlaylist;
		            currentPlaylist.repeatMode = repeatMode;
		            currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded list is written straight back to its file.
                    savePlaylistToFile();
                    if (samePlaylist) {
                      audioService.setPlaylist(currentPlaylist);
                      audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) && serviceIsOurs()) {
                       if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else
            if ("com.pritetix.aghaniafra7islamiya.Audio93057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is built again from resources.
                expandPlaylist();
            } else
            if ("com.pritetix.aghaniafra7islamiya.Audio93057.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = (audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode   = getShuffleMode();
                Playlist managerPlaylist = Audio93057_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    currentPlaylist = managerPlaylist;
		            currentPlaylist.repeatMode = repeatMode;
		            currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist) {
                      audioService.setPlaylist(currentPlaylist);
                      audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            } else if (!"com.pritetix.aghaniafra7islamiya.Audio93057.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pritetix.aghaniafra7islamiya.Audio93057.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status hides the spinner; other statuses, and
                // PLAYLIST_SAVED, change nothing.
                String status = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
            // A download asked to play on arrival starts once its file is in the cache.
            if (("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
                    && intent.getBooleanExtra("com.pritetix.aghaniafra7islamiya.extra.AUTOPLAY", false) && (currentPlaylist != null)) {
                // Rows are matched by URL; a URL not in the shown playlist starts nothing.
                int index = currentPlaylist.indexOfUrl(intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI"));
                if (index != -1) {
                    playTrack(index);
                }
            }
            // Shows the entry's new state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this playlist, so a service
            // playing another list does not disturb this screen.
            if (serviceIsOurs()) {
                if ("com.pritetix.aghaniafra7islamiya.broadcast.STATE_CHANGED".equals(action)) {
                    String s      = intent.getStringExtra ("com.pritetix.aghaniafra7islamiya.extra.STATE");
                    intent.getIntExtra("com.pritetix.aghaniafra7islamiya.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(s)) {
                        // Stopped resets the bar and time, shows play, stops the blink with the
                        // time left visible, and blanks the title unless it already reads
                        // no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Preparing shows the new track's text and the pause button, with the bar
                        // back at 0.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if ( seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Paused keeps the position and starts the blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        // Playing refreshes the whole bar, which also restarts the one-second
                        // progress updates.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;

                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // Each state change reruns the cache pass, so rows follow the playing,
                    // streaming and paused states.
                    startCacheSync();
                } else if ("com.pritetix.aghaniafra7islamiya.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPos = intent.getIntExtra("com.pritetix.aghaniafra7islamiya.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                } else if ("com.pritetix.aghaniafra7islamiya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows no_track; while stopped, a non-empty text becomes an
                    // empty title unless the title currently reads no_track.
                    String text = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.pritetix.aghaniafra7islamiya.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.pritetix.aghaniafra7islamiya.broadcast.ERROR".equals(action)) {
                    // Service errors are shown in the title slot.
                    String error = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }
	
    /**
     * Walks the shown playlist in the background, comparing each row with the cache service's
     * entry, and returns whether any entry changed so onPostExecute can redraw; the loop checks
     * isCancelled before each row.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio93057 activity;

        @Override
        protected Object doInBackground(Object[] args) {

            boolean updateUI = false;

            // Nothing to reconcile without both a playlist and a cache service, so the result is
            // false.
            if ((activity.currentPlaylist == null) || (activity.cacheService == null)) {
                return new Boolean(updateUI);
            }
            boolean cacheEnabled  = CacheSettings.isCacheEnabled();
            boolean autoDownload  = CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService != null) {

                boolean samePlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service plays another playlist the comparison item is
                // AudioItem.empty(), and the samePlaylist checks below keep any row from being
                // marked as playing.
                AudioItem currentItem = (samePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.currentPlaylist.size();
                for (int i = 0; (i < count) && !isCancelled(); ++i) {
                    AudioItem item = activity.currentPlaylist.itemAt(i);
                    if (item != null) {
                        String uri = item.url;
                        boolean matched = item.isSameTrack(currentItem);
                        if (activity.cacheService.contains(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A downloaded entry is marked unsaved when caching is off, its URL is
                            // empty, or its file no longer exists.
                            if (cacheItem.downloaded) {
                                if (cacheEnabled && (activity.cacheService != null) && (uri != null) && (uri.length() > 0) &&
                                    new File(activity.cacheService.getFilePath(uri)).exists())
                                {
                                } else {
                                    activity.cacheService.setSaved(uri, false);
                                    updateUI = true;
                                }
                            }
                            CacheState state = cacheItem.state;
                            // Queued entries start downloading only with auto download on, and
                            // only for cacheable, non-live items.
                            if (autoDownload && (state == CacheState.QUEUED)) {
                                if (item.isCacheable() && !item.source.isLive()) {
                                    activity.cacheService.download(item.url, false, false);
                                }
                            } else
                            if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) &&
                                (!samePlaylist || !matched))
                            {
                                // A row still marked playing or streaming that is not the
                                // service's current track is set to STOPPED.
                                activity.cacheService.setState(uri, CacheState.STOPPED);
                                updateUI = true;
                            } 
                        }
                        // The service's current track gets STREAMING or PLAYING while it plays and
                        // PAUSED while paused; these set updateUI even when the state was already
                        // the same.
                        if (samePlaylist && matched) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(uri, CacheState.STREAMING);
                                    updateUI = true;
                                } else {
                                   activity.cacheService.setState(uri, CacheState.PLAYING);
                                   updateUI = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                   activity.cacheService.setState(uri, CacheState.PAUSED);
                                   updateUI = true;
                            }
                        }
                    }
                }
            } else { /* audioService == null */
                // Without a service only the saved-file check runs.
                int count = activity.currentPlaylist.size();
                for (int i = 0; (i < count) && !isCancelled(); ++i) {
                    AudioItem item = activity.currentPlaylist.itemAt(i);
                    if (item != null) {
                        String uri = item.url;
                        if (activity.cacheService.contains(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (cacheEnabled && (activity.cacheService != null) && (uri != null) && (uri.length() > 0) &&
                                    new File(activity.cacheService.getFilePath(uri)).exists()) {
                                } else {
                                    activity.cacheService.setSaved(uri, false);
                                    updateUI = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(updateUI);
        }

        @Override
        protected void onPostExecute(Object args) {
            Boolean updateUI = (Boolean) args;
            // The list redraws only when the pass finished without cancellation and changed
            // something.
            if (!isCancelled() && updateUI && (activity.recyclerView != null )) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
	
    /**
     * Group ids name the action and item ids carry the row position, which onContextItemSelected
     * reads back: 6 info, 1 ringtone, 2 notification sound, 3 alarm, 4 share. An invalid position
     * adds nothing; the info entry needs an item at the row and the ringtone entry needs
     * telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((currentPlaylist == null) ||!currentPlaylist.isValidIndex(position)) {
            return;
        }
        AudioItem item = currentPlaylist.itemAt(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id with the row position from the item id; an id of -1 and unknown
     * groups go to the superclass, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
	    int itemId = menuItem.getItemId();
	    if  (itemId == -1) return super.onContextItemSelected(menuItem);
	    switch (menuItem.getGroupId()) {
            // Sound entries need system settings write access first; when it is missing,
            // requestWriteSettings asks for it and onActivityResult resumes with the storage step.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
		        }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
		        }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
		        }
                break;

            // Share builds the same listening text as the menu share, with the app name when the
            // text is empty.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (currentPlaylist != null) {
                        AudioItem item = currentPlaylist.itemAt(itemId);
                        if (item != null) {
                            String text = buildListeningText(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                if (currentPlaylist != null) {
                    AudioItem item = currentPlaylist.itemAt(itemId);
                    if (item != null) {
                        item.source.isLive();
                        // Storing the item before showDialog(3) is what lets onPrepareDialog start
                        // the lookup for it.
                        gettingInfoItem = item;
                        showDialog(3);
                    }
                }
                break;

            // Download and play: with the cache service bound, download gets true as its third
            // argument; unbound, a DOWNLOAD intent with AUTOPLAY true is sent, and
            // AudioCacheServiceReceiver plays the row when DOWNLOADED or ALREADY_IN_CACHE returns
            // with that flag.
            case 11:
                if (currentPlaylist != null) {
                    AudioItem item = currentPlaylist.itemAt(itemId);
                    if ((item != null) && item.isCacheable() && !item.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(item.url, false, true);
                        } else {
                            Intent intent        = new Intent("com.pritetix.aghaniafra7islamiya.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI", item.url);
                            intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                break;

            // Plain download, the same as group 11 with false in place of true.
            case 12:
                if (currentPlaylist != null) {
                    AudioItem item = currentPlaylist.itemAt(itemId);
                    if ((item != null) && item.isCacheable() && !item.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(item.url, false, false);
                        } else {
                            Intent intent = new Intent("com.pritetix.aghaniafra7islamiya.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI", item.url);
                            intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; otherwise nothing happens.
                if ((currentPlaylist != null) && (cacheService != null)) {
                    AudioItem item = currentPlaylist.itemAt(itemId);
                    if (item != null) {
                        cacheService.cancelDownload(item.url);
                    }
                }
                break;

            // Groups 14 and 15 both play the row.
            case 14:
                /* Fall through */
            case 15:
                playTrack(itemId);
                break;

            // Pause (16) and stop (17) act only when the service plays this playlist and the row
            // is its current one.
            case 16:
                if ((audioService != null) && (currentPlaylist != null)) {
                    boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && currentPlaylist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,audioService.getClass());
                        startService(intent);
                    }
                }
                break;

             case 17:
                if ((audioService != null) && (currentPlaylist != null)) {
                    boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && currentPlaylist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Rewinds the current track to 0 and resets the row's cache position. When the row is
            // not the service's current track, only its cache position is reset.
            case 18:
                if ((audioService != null) && (currentPlaylist != null)) {
                    boolean changed = false;
                    boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && currentPlaylist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(currentPlaylist.urlAt(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(currentPlaylist.urlAt(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

             // Deletes the row's cached file, through the bound service when there is one, else
             // through a DELETE intent.
             case 19:
                if (currentPlaylist != null) {
                    AudioItem item = currentPlaylist.itemAt(itemId);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.url);
                        } else {
                            Intent intent        = new Intent("com.pritetix.aghaniafra7islamiya.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI", item.url);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Returns the listening_to text for an item. For title "T", artist "A", album "B", year "Y"
     * the inner text is "T (A, B, Y)"; with only an album it is "T (B)". If hasUrl() allows, the
     * URI follows after a space.
     */
    private String buildListeningText(AudioItem item) {

        String title = "";
        if (item != null) {
            title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album  = item.album;
                String year   = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum  = (album  !=  null) && (album .length() > 0);
                boolean hasYear   = (year   != null) && (year  .length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
            } else {
                // An untitled item falls back to its URL alone, or an empty string, without the
                // parentheses.
                title = item.url;
                if ((title == null) || (title.length() == 0)) {
                    title = "";
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Needs mounted external storage and a valid row. Live streams are refused with a toast, as is
     * the ringtone type on a device without telephony; otherwise SetRingtoneService receives the
     * item, the playlist folder and the RingtoneManager type, and answers with RINGTONE_SET or
     * ERROR broadcasts.
     */
    private void setRingtone(final int position, final int soundTypeMask) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem selectedItem = currentPlaylist.isValidIndex(position) ?
                    currentPlaylist.itemAt(position) : null;
                if (selectedItem != null) {
                    if (selectedItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(soundTypeMask)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (soundTypeMask == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pritetix.aghaniafra7islamiya.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.pritetix.aghaniafra7islamiya.SetRingtoneService.AUDIO_FOLDER",
                                currentPlaylist.folder);
                        intent.putExtra("com.pritetix.aghaniafra7islamiya.SetRingtoneService.RINGTONE_TYPE",
                                soundTypeMask);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
                getSoundTypeName(soundTypeMask)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Settings.System.canWrite exists from API 23; on older versions this returns true.
     */
    private boolean canWriteSettings() {
        return ((Build.VERSION.SDK_INT >=  Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true);
    }

    /**
     * Second step for the sound entries, after write settings access: it records the pending type
     * and row, then needs WRITE_EXTERNAL_STORAGE. When that is missing it asks through a rationale
     * dialog or directly, with the sound type as request code, so group 2 on row 4 returns to
     * onRequestPermissionsResult as code 2 and sets row 4 as notification sound; when granted it
     * calls setRingtone at once.
     */
    private void setSoundWithPermission(int soundType, final int itemId) {
        pendingRequestCode = soundType;
        pendingItemIndex = itemId;

        int storagePermission = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio93057.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemIndex   = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
            // Returns without clearing the pending values, since the permission result still needs
            // the row.
            return;
        } else {
            switch (soundType) {
                case 1:
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * True for a non-null URL other than infoBad7Html; after a stream at URL u gave no metadata,
     * isNewHtml(u) is false, so its next info request skips the lookup.
     */
    private boolean isNewHtml(String url) {
        boolean  showIt = false;
        if (url != null && !url.equals(infoBad7Html)) {
            showIt = true;
        }
        return showIt;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettings. If access is now granted and a
        // sound is pending, the storage step resumes; otherwise the pending sound is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex    = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the pending sound, then on OK opens the system screen for this package's write
     * settings access, expecting the result under code 50; declining or cancelling clears the
     * pending values.
     */
    private void requestWriteSettings(int soundType, int itemId) {
        pendingRequestCode   = soundType;
        pendingItemIndex      = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					        Uri uri = Uri.parse("package:com.pritetix.aghaniafra7islamiya");
                            intent.setData(uri);
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex   = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex    = -1;
                }
            }
        );
    }

    /**
     * Only the three RingtoneManager types used by the sound entries are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundTypeMask) {
        String soundTypeName;
        switch (soundTypeMask) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundTypeMask);
        }
        return soundTypeName;
    }

    /**
     * Counts a missing TelephonyManager as having telephony; only a manager reporting
     * PHONE_TYPE_NONE yields false.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound types passed by setSoundWithPermission, and each sets the
        // sound only when the first result is granted; the pending values are cleared whatever the
        // outcome, also for codes handed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex    = -1;
    }

    /**
     * The refresh action while the menu has it; null before the menu is created or when refresh
     * was removed, in which case spinner requests are deferred.
     */
    private MenuItem refreshItem;
    /**
     * Set when a spinner was asked for before the menu existed; onCreateOptionsMenu shows it then.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; set whenever the playlist is expandable.
     */
    private boolean refreshIcon;
    /**
     * Whether the playlist comes through the manager rather than straight from resources; decides
     * loading in onCreate and onRestart and saving in onStop.
     */
    private boolean expandable;
    /**
     * When true, refreshList or onServiceConnected starts track 0; onCreate clears it.
     */
    private boolean resumePlayback;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Swaps the refresh action's view for the indeterminate progress layout and clears any
     * deferred request.
     */
    @SuppressWarnings("ResourceType")
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
        } else {
            // This will happen when we haven't yet created the options menu
            startProgressWhenReady = true;
        }
    }

    /**
     * A null action view restores the plain refresh icon; a deferred request is dropped as well.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * 0xFFFFFFFF means no swatch color, so the controls keep their background; the accent is
     * passed on, where the same value makes applyToolbarColor use the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int accentColor) {
        if (color != 0xFFFFFFFF) {
            toolbarColor = color;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(accentColor);
    }
}
