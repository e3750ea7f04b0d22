/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls and a seek bar, and hands playback to a bound AudioService and file caching to a bound
 * AudioCacheService. The playlist is either built at once from resource arrays or, when those
 * arrays are expandable, loaded or expanded by the Audio93053_PlaylistManager service, which
 * answers through broadcasts handled by PlaylistManagerReceiver. onStart binds both services and
 * registers four receivers, and onStop unbinds and unregisters them, so service and broadcast
 * callbacks only update the screen while it is started. Shuffle and repeat modes are stored in one
 * shared-preferences file and copied into both the local and the service playlist. Track info uses
 * a progress dialog (id 3) that starts a metadata task and then an info dialog (id 2); setting a
 * ringtone passes through a settings-write and a storage-permission step that carry their target
 * in pendingType and pendingPosition.
 */
package com.pritetix.aghaniafra7islamiya;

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
 * Listens to its own control buttons through onClick and to the list adapter's row clicks and row
 * context menus, because refreshList passes this activity three times to the AudioListAdapter
 * constructor.
 */
public class Audio93053 extends AndromoActivity implements android.view.View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.ContextMenuListener
{
    //------------------------------------------

    protected LinearLayoutManager layoutManager;

    /**
     * Static, so one checker is shared by every instance of this screen; only isParentReachable
     * uses it.
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

    private static boolean firstLaunch = true;

    //------------------------------------------

    private int primaryColor = -536870913;
    /**
     * primaryColor tints the play, pause, previous and next buttons, the time texts and an active
     * shuffle or repeat indicator; secondaryColor is the inactive-indicator tint, which
     * applyToolbarColors derives from primaryColor through the toolbar theme.
     */
    private int secondaryColor = -536870913;

    /**
     * Set only by onToolbarSwatchReady when a swatch other than -1 arrives; it becomes the
     * background of the music controls bar.
     */
    private int toolbarSwatchColor;

    //------------------------------------------

    private View trackInfoView;

    /**
     * True while the info dialog (id 2) is meant to be on screen; the dialog's OK and cancel
     * handlers clear it, and saving it lets a recreated activity show the same info again.
     */
    boolean showingTrackInfo;

    /**
     * Holds the URL of the last live item whose metadata fetch failed; isNewHtml returns false for
     * that URL, so asking again for the same live item shows empty info at once instead of
     * fetching again. A later successful fetch resets it to null.
     */
    volatile String lastBad7Html;

    /**
     * The item whose info is being fetched: the context menu's track-info entry sets it before
     * showDialog(3), onPrepareDialog(3) reads it, and showTrackInfo or a cancel clears it. It is
     * saved as a Parcelable, so a fetch interrupted by recreation is started again.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running info task, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The texts shown in the info dialog; onPrepareDialog hides a section whose text is null or
     * empty, and showTrackInfo sets artist, album and year to empty so those sections only appear
     * when the file-tag path fills them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Vertical scroll offset of the info dialog's scroll view; read in onSaveInstanceState,
     * reapplied through a posted scrollTo in onPrepareDialog, and set to 0 whenever new info is
     * shown.
     */
    int trackInfoScrollY;

    /**
     * Non-null only when onCreateOptionsMenu kept the refresh item; showProgressSpinner and
     * hideProgressSpinner swap its action view.
     */
    private MenuItem refreshMenuItem;

    //------------------------------------------

    protected RecyclerView recyclerView;
    /**
     * Null until it is built in onCreate or arrives from the playlist manager; onServiceConnected
     * can replace it with the service's own instance, after which screen and service share one
     * object.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored with the instance state.
     */
    private String statusText;

    /**
     * -1 until onCreate seeds it from AppInfo.getAppNameResId; sharing falls back to AppInfo.getAppName
     * with it.
     */
    int appNameResId = -1;

    //------------------------------------------

    private int pendingType = -1;
    /**
     * pendingType is 1 for ringtone, 2 for notification and 3 for alarm, the same values as the
     * context-menu groups and the permission request codes; with pendingPosition it names the
     * track to set while a permission step is in progress. Both are -1 when nothing is pending.
     */
    private int pendingPosition = -1;

    private int lastRotation = -1;

    //------------------------------------------

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it only when it is null, and onStop unregisters it and sets it back to null,
     * so a second onStart never registers twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    //------------------------------------------

    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set when cacheConnection connects and cleared in onStop and on disconnect; onStart only
     * binds the cache service while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private CacheHelper playlistAdapterCache = null;

    //------------------------------------------

    private Toast toast = null;

    /**
     * serviceBound is set by the connection callback, while bindRequested is set as soon as
     * bindService is called; onStop unbinds when either is set, so a bind still waiting for its
     * callback is released too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Switch the ringtone, notification, alarm and track-share context-menu entries and the share
     * action on; the ringtone entry also needs hasTelephony, and the handlers in
     * onContextItemSelected check the same flags again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * True when the resource arrays have to be expanded by the playlist manager; then the playlist
     * comes from the manager's JSON file or from an expansion, and onStop saves it back unless a
     * save is already running.
     */
    private boolean playlistIsExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; restored from the saved state
     * and set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;

    private boolean retainingInstance;

    /**
     * Remembers that the spinner was asked for before the options menu existed;
     * onCreateOptionsMenu shows the spinner once refreshMenuItem is found and the flag is cleared
     * by showProgressSpinner or hideProgressSpinner.
     */
    private boolean startProgressWhenActionReady;

    //------------------------------------------

	private SeekBar seekBar;
	/**
	 * The time and title views are looked up lazily by their setters; onStop and playTrack set
	 * trackTitleView back to null to force a new lookup.
	 */
	private TextView currentTimeView;
    private TextView totalTimeView;
	/**
	 * Flipped by the blink runnable on each tick, so the current time alternates between visible
	 * and invisible while paused.
	 */
	private boolean blinkVisible = false;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    //------------------------------------------

    private final Handler uiHandler = new Handler();
    /**
     * At most one cache sync runs: startCacheSync cancels the previous task before starting a new
     * one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    //------------------------------------------

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * A swatch of -1 means none arrived, so the controls bar keeps its background but the toolbar
     * colors are still applied; a primaryColor of -1 makes applyToolbarColors read the text color
     * from the toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor)
    {
        if (swatchColor != -1)
        {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(primaryColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the static helper, with the key "material", whether a parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable()
    {
        return sharedHelper.isReachable(this, "material");
    }

    /**
     * Builds the controls and the list, restores saved dialog and title state, then either builds
     * the playlist from resources, asks the playlist manager to load it, or waits for a load
     * already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio93053_activity_title);

        // The music controls start as a ViewStub; inflating it with the inflated id NO_ID lets the
        // inflated root keep the id from its own layout, and the stub is hidden if inflation
        // yields nothing.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields may already be set, so the lookup only runs when they are null; every
        // button that exists gets this activity as its click listener.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            indicatorRepeat.setOnClickListener(this);
        }

        // The recycler is not null-checked here, so the layout must contain R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Seeded once; the share actions pass it to AppInfo.getAppName when there is no track
        // text.
        if (appNameResId == -1)
        {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // needRefresh becomes true when the info dialog was showing or an info fetch was pending;
        // it makes the playlist load below ask for a max age of 0 instead of one day.
        boolean needRefresh = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needRefresh = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null)
            {
                needRefresh = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is shown again right away so the controls bar is not blank before
            // the service reports.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Starting with refreshPending false keeps refreshList and onServiceConnected from calling
        // playTrack(0) until something sets it.
        refreshPending = false;

        // Only when the manager is not already loading does this screen decide where the playlist
        // comes from; otherwise the running load will answer with a broadcast.
        if (!Audio93053_PlaylistManager.isLoading(this))
        {
            playlistIsExpandable =
                Playlist.isExpandable(this,
                    R.array.Audio93053_track_types,
                    R.array.Audio93053_track_files);

            // An expandable playlist is requested from the manager and the refresh action is kept.
            // Example: a fresh start with no dialog state passes 24 * 60 * 60 * 1000 = 86400000 ms
            // as max age, a restored info dialog passes 0.
            if (playlistIsExpandable)
            {
                needRefreshAction = true;

                long tolerate = 0;
                if (!showingTrackInfo && !needRefresh)
                {
                    tolerate = 24 * 60 * 60 * 1000;
                }
                startPlaylistLoad(tolerate);
            }
            else
            {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays, with the same name string that expandPlaylist uses and with shuffle and
                // repeat read from the saved preferences.
                Playlist.PlaylistBuilder builder =
                    new Playlist.PlaylistBuilder(this);
                builder.name = "Audio93053/playlist_523727_550641_93053";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                    R.array.Audio93053_track_files,
                    R.array.Audio93053_track_titles,
                    R.array.Audio93053_track_descriptions,
                    R.array.Audio93053_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();

                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();

                // Creates or updates the adapter for the new playlist and restores the saved
                // scroll position.
                refreshList();
            }
        }
        else
        {
            // A load is already running, for example after recreation: the playlist fields stay
            // empty until PLAYLIST_LOADED arrives. Expandability is only recomputed on a fresh
            // start, because a restore already brought back both flags.
            if (savedInstanceState == null)
            {
                playlistIsExpandable =
                    Playlist.isExpandable(this,
                        R.array.Audio93053_track_types,
                        R.array.Audio93053_track_files);

                needRefreshAction = playlistIsExpandable;
            }

            // If the manager is expanding, the spinner is shown now or, before the menu exists,
            // deferred through startProgressWhenActionReady.
            if (Audio93053_PlaylistManager.isExpanding(this))
            {
                showProgressSpinner();
            }
        }

        // Ensure the volume keys always control the media audio stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads a banner into the content ad container.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current display rotation at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Applies theme-derived colors at once; a later onToolbarSwatchReady may replace them.
        applyToolbarColors(-1);
    }

    /**
     * With -1 the primary color is the toolbar theme's text color, and if the theme attribute
     * resolves to 0 the previous primaryColor stays. The secondary color starts equal to the
     * primary and is replaced by the theme's inactive variant when the theme exists. Because -1 is
     * the marker, a caller cannot pass -1 as a real color.
     */
    @SuppressWarnings("deprecation")
    private void applyToolbarColors(int primaryColor)
    {
        if (primaryColor == -1)
        {
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
                this.primaryColor = ThemeUtils.getTextColor(toolbarContext);
            }
        }
        else
        {
            this.primaryColor = primaryColor;
        }
        secondaryColor = this.primaryColor;

        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
            secondaryColor = ThemeUtils.getInactiveColor(toolbarContext, this.primaryColor);
        }

        // Play, pause, previous, next and both time texts get the primary color, while shuffle and
        // repeat start with the inactive color; updateShuffleIndicator and updateRepeatIndicator
        // later recolor the active one.
        ImageView play = findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(this.primaryColor);
        }

        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(this.primaryColor);
        }

        ImageView prev = findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView next = findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Binds the playback and cache services, registers the four receivers and fills the seek bar;
     * onStop undoes each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Reads the default play mode from the podcast preferences on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds only when neither bound nor already waiting for a bind; the START intent carries
        // player type 0.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            Intent intent = new Intent("com.pritetix.aghaniafra7islamiya.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.PLAYER_TYPE", 0);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Bound with a plain intent; cacheConnection requests the cache file and starts a cache
        // sync once connected.
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pritetix.aghaniafra7islamiya.broadcast.STATE_CHANGED");

            filter.addAction("com.pritetix.aghaniafra7islamiya.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.broadcast.POSITION_CHANGED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.broadcast.TRACK_CHANGED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pritetix.aghaniafra7islamiya.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pritetix.aghaniafra7islamiya.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pritetix.aghaniafra7islamiya.Audio93053.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.Audio93053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.Audio93053.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.Audio93053.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.Audio93053.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.DELETED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, filter);
        }

        // audioService keeps its reference across onStop and is only cleared in onDestroy, so on a
        // restart the bar can be filled from the old reference before the new connection callback
        // arrives; on a first start it is null and the bar is disabled.
        updateSeekBar();
    }

    /**
     * Stores the list position and playback details each time the screen leaves the foreground, so
     * refreshList can scroll back to them.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePosition();

        retainingInstance = false;
    }

    /**
     * Releases everything onStart set up and saves an expandable playlist through the manager.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // A sync still running would otherwise keep touching the cache service after it is
        // unbound.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // If playlist is expandable, and not already being saved,
        // then save it.
        if (playlistIsExpandable &&
            !Audio93053_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // Unbinds also when only a bind was requested, and clears both flags so the next onStart
        // binds again.
        if (serviceBound || bindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioCacheServiceReceiver != null)
        {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Dropping these references forces fresh lookups; the next updateSeekBar sees
        // trackTitleView as null and takes the title from the service again.
        trackTitleView = null;
        seekBar = null;

        // Removes a spinner that may be showing, and clears any deferred request for one.
        hideProgressSpinner();
    }

    /**
     * Only for an expandable playlist: a manager status of EXPANDED starts a new expansion, SAVED
     * starts a load with a one-day max age, and any other status leaves things as they are.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistIsExpandable)
        {
            AdManager.resume();

            PlaylistStatus status = Audio93053_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Request codes 1 to 3 are the ringtone types that requestStoragePermissionAndSet passed as
     * request codes. Example: code 2 granted sets pendingPosition as the notification sound; a
     * denial or cancelled request (empty results) sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        boolean done = false;
        switch (requestCode)
        {
            case 1:
            case 2:
            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted.
                    switch (requestCode)
                    {
                        case 1:
                        {
                            setRingtoneOfType(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                            break;
                        }

                        case 2:
                        {
                            setRingtoneOfType(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                            break;
                        }

                        case 3:
                        {
                            setRingtoneOfType(pendingPosition, RingtoneManager.TYPE_ALARM);
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
                // Set even when the permission was denied, so codes 1 to 3 never reach the
                // superclass.
                done = true;
                break;
            }

            default:
            {
                break;
            }
        }

        if (!done)
        {
            // Let superclass to handle the event.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared after any request code, including ones handed to the superclass.
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Marks that a configuration change is retaining the instance; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, title, spinner and expandability state that onCreate reads back under the
     * same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Written only when a fetch is pending, so the restore reads null otherwise and does not
        // force a refresh.
        if (gettingTrackInfo != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Cancels a running info task and drops the pending item, so no callback reopens a dialog
     * after destruction.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The blinking of a paused time stops with the screen.
        blinkTask.stop();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        // Dropped here rather than in onStop, which is why a restart can still use the old
        // reference.
        audioService = null;
    }

    /**
     * For id 2 fills the info dialog from the trackInfo fields; for id 3 starts the fetch for
     * gettingTrackInfo, whose result later removes dialog 3 and shows dialog 2.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Runs only while showingTrackInfo is set and the view from onCreateDialog exists;
            // each section below shows its heading, divider and text when its value is non-empty
            // and hides all three otherwise.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // A null or empty title falls back to the no-title string instead of hiding
                    // the title.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView info = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (info != null)
                    {
                        info.setText(trackInfoArtist);
                        info.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (info != null)
                    {
                        info.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                info = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (info != null)
                    {
                        info.setText(trackInfoAlbum);
                        info.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (info != null)
                    {
                        info.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                info = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (info != null)
                    {
                        info.setText(trackInfoYear);
                        info.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (info != null)
                    {
                        info.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                info = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (info != null)
                    {
                        info.setText(trackInfoShoutcast);
                        info.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (info != null)
                    {
                        info.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                info = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (info != null)
                    {
                        info.setText(trackInfoDescription);
                        info.setVisibility(View.VISIBLE);

                        // The scroll is posted to run on a later pass of the message queue, after
                        // the new description text is set, and reapplies trackInfoScrollY saved
                        // before recreation or 0 for new info.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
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
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (info != null)
                    {
                        info.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            if (gettingTrackInfo != null)
            {
                // Live items are only fetched when isNewHtml allows it; otherwise the last failed
                // URL is the same and empty metadata is shown without a request.
                if (gettingTrackInfo.source.isLive())
                {
                    if (!isNewHtml(gettingTrackInfo.url))
                    {
                        showTrackInfo(gettingTrackInfo, TrackMetadata.empty());
                    }
                    else
                    {
                        final AudioItem outer = gettingTrackInfo;
                        gettingTrackInfo = null;

                        final AudioItem inner = outer;
                        gettingTrackInfo = inner;

                        MetadataTask metadataTask =
                            new MetadataTask(
                                new TrackInfoCallback()
                                {
                                    @Override
                                    public void onComplete(TrackMetadata metadata)
                                    {
                                        // A successful fetch forgets the failed URL, so a later
                                        // failure is recorded fresh.
                                        if (metadata != null)
                                        {
                                            lastBad7Html = null;

                                            showTrackInfo(outer, metadata);
                                        }
                                        else
                                        {
                                            // Remember the page, so it is not fetched again.
                                            lastBad7Html = inner.url;

                                            Toast.makeText(Audio93053.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                            showTrackInfo(outer, TrackMetadata.empty());
                                        }
                                    }
                                });

                        // Kept so the progress dialog's cancel and onDestroy can cancel it.
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{inner.url});
                    }
                }
                else
                {
                    // Non-live items read tags from the file itself; the shared callback below
                    // serves both the asset and the remote task.
                    final AudioItem outer = gettingTrackInfo;
                    gettingTrackInfo = null;

                    final AudioItem inner = outer;
                    gettingTrackInfo = inner;

                    TrackInfoCallback callback =
                        new TrackInfoCallback()
                        {
                            @Override
                            public void onComplete(TrackMetadata metadata)
                            {
                                // Success fills the fields inline rather than through
                                // showTrackInfo, because showTrackInfo sets artist, album and year
                                // to empty; failure shows a toast and falls back to title and
                                // description only.
                                if (metadata != null)
                                {
                                    // A file's own tags fill artist, album and year.
                                    trackInfoTask = null;
                                    gettingTrackInfo = null;
                                    removeDialog(3);
                                    hideProgressSpinner();
                                    trackInfoTitle = outer.title;
                                    trackInfoArtist = metadata.getArtist();
                                    trackInfoAlbum = metadata.getAlbum();
                                    trackInfoYear = metadata.getYearString();
                                    // An empty value hides the stream-status section for a file.
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = outer.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                                else
                                {
                                    Toast.makeText(Audio93053.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    showTrackInfo(outer, TrackMetadata.empty());
                                }
                            }
                        };

                    // Assets are opened by path relative to the playlist folder. Example: folder
                    // "songs" and url "a.mp3" open "songs/a.mp3"; a null or empty folder opens
                    // "a.mp3".
                    if (inner.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;

                        try
                        {
                            String filename = inner.url;
                            // A dialog restored after a turn can come before the list is loaded again.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                filename = folder + "/" + filename;
                            }

                            // openFd throws IOException for a missing asset, and the catch below
                            // then shows empty info posted to the handler.
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);

                            assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        }
                        catch (IOException ex)
                        {
                            ex.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(inner, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Items that are neither live nor assets are read from their URL in the
                        // background.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{inner.url});
                    }
                }
            }
            else
            {
                if (uiHandler != null)
                {
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    //------------------------------------------

    private boolean isNewHtml(String uri)
    {
        // True only for a non-null URL that differs from lastBad7Html. Example: with lastBad7Html
        // "u1", "u2" gives true, "u1" gives false, and null gives false, so an item without URL
        // never triggers a fetch.
        return
            uri != null && !(uri.equals(lastBad7Html));
    }

    /**
     * Clears the task fields at once, then posts the dialog switch to the handler, so dialog 3 is
     * removed and dialog 2 shown after the current callback returns.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    // Metadata is compared by reference with TrackMetadata.empty(); anything else
                    // adds the song title and a status block. Example: item title "Radio" and song
                    // "Hit" give "Radio", two line breaks, "Hit"; an empty song title leaves
                    // "Radio".
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = audioItem.title + newLine + newLine + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }

                        // Builds five lines: online or offline, current and unique listeners, peak
                        // listeners, max listeners and bitrate, each from a formatted string
                        // resource.
                        trackInfoShoutcast =
                            (metadata.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) +
                            newLine +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                            newLine +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                            newLine +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                            newLine +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(audioItem.url);
                }
            });
        }
    }

    //------------------------------------------

    private boolean refreshPending;

    //------------------------------------------

    private void refreshList()
    {
        // The first call creates the adapter with this activity as all three listeners and the
        // current cache service, which is null until cacheConnection passes it later; later calls
        // only swap in the new playlist.
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(
                    new AudioListAdapter(
                        this, this, this,
                        playlist, R.layout.audio_list_row_audio93053));
                ((AudioListAdapter)recyclerView.getAdapter()).setCache(audioCacheService);
            }
            else
            {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                // listIndex is written by savePosition into the activity's private preferences; 0
                // is used when it was never saved.
                int itemIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(itemIndex);
                }
            }

            // A pending refresh plays the first track when the service is stopped, or paused on a
            // different playlist; the flag is only cleared once both playlist and service exist,
            // so a missing service leaves it for onServiceConnected.
            if (refreshPending)
            {
                if (playlist != null && audioService != null)
                {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist)
                    {
                        playTrack(0);
                    }

                    refreshPending = false;
                }
            }
        }
    }

    //------------------------------------------

    // Options Menu.

    @SuppressWarnings("deprecation")
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // Inflates the full menu, then removes the share or refresh item when disabled.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled the share item is always shown in the toolbar with the share icon.
        if (shareMenuEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                menu.removeItem(R.id.share);
            }
        }

        // Have separate refresh button.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady)
            {
                showProgressSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;

            MenuItem refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshMenuItem != null)
            {
                menu.removeItem(R.id.refresh);
            }
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * False when the service or the playlist is missing; otherwise isSamePlaylist decides against
     * whatever playlist the service holds, which can be null.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean samePlaylist = false;
        if (audioService != null && playlist != null)
        {
            samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return samePlaylist;
    }

    //------------------------------------------

    private void savePosition()
    {
        // Stores the first fully visible row, or 0 when none is fully visible (the layout manager
        // returns -1), together with the playlist's playback state name and current index; commit
        // writes synchronously before onPause returns.
        if (layoutManager != null)
        {
            int uiVisibleItemIndex =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            if (uiVisibleItemIndex == -1)
            {
                uiVisibleItemIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", uiVisibleItemIndex);
                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.currentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    //------------------------------------------

	// Interface OnClickListener (used for buttons).

	@Override
	public void onClick(View view)
	{
	    // Dispatches by view id; play, pause and stop go to the service as intents and do nothing
	    // while the service is not connected.
	    if (view != null)
        {
            int id = view.getId();

            // Hands this playlist to the service and asks it to play the playlist's current index,
            // or 0 without a playlist.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass());

                    int trackIndex = 0;
                    if (playlist != null)
                    {
                        trackIndex = playlist.currentIndex();
                    }
                    intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.PLAYER_TYPE", 0);

                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Previous and next go to the service only while it plays this playlist; otherwise
                // they just move the local current index and redraw, so the next play starts from
                // there.
                if (audioService != null && isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(
                        audioService.getPrevAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (audioService != null && isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(
                        audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles against the saved mode: SEQUENTIAL becomes SHUFFLE and anything else
                // becomes SEQUENTIAL, each with a toast.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles the saved mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a
                // toast for the new mode.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
            }
        }
	}

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

	//------------------------------------------

	private void setTrackTitle(String title)
	{
		// statusText is stored even when the view cannot be found, so onSaveInstanceState keeps
		// it.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * The time setters look their view up once and silently skip when the layout has none.
	 */
	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

    //------------------------------------------

    private void updatePlayPauseButtons(boolean playing)
    {
        // Exactly one of the two buttons is visible: pause only when playing is true and the
        // service holds this playlist. Example: the service playing another playlist leaves play
        // visible.
        boolean playingThisPlaylist = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playingThisPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

   		if (pauseButton == null)
   		{
   			pauseButton = findViewById(R.id.pause);
   		}
   		if (pauseButton != null)
   		{
   			if (playingThisPlaylist)
   			{
   				pauseButton.setVisibility(View.VISIBLE);
   			}
   			else
   			{
   				pauseButton.setVisibility(View.GONE);
   			}
   		}
    }

	/**
	 * Looks the seek bar up on every call, since onStop drops it; the bar is only enabled while
	 * the service plays this playlist.
	 */
	private void updateSeekBar()
	{
        seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                // Max and progress use the service's duration and position units, and a position
                // or duration of -1 shows "0:00". The title is only taken from the service when
                // the title view was dropped.
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentTime = audioService.getPosition();
                    if (currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // The progress updater is only scheduled while playing; it reschedules itself
                    // every 1000 ms.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call; a user drag seeks the service only while
                // it plays this playlist, but the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            if (fromUser && audioService != null)
                            {
                                if (isPlayingThisPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar)
                        {
                            // Do nothing.
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar)
                        {
                            // Do nothing.
                        }
                    });

                // Sets the play and pause buttons from the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
	}

    /**
     * Advances the bar once a second; the chain ends when the service stops playing or seekBar
     * becomes null, which onStop causes.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                // Update the progress bar
                int currentTime = audioService.getPosition();

                if (currentTime != -1)
                {
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                }
                else
                {
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    //------------------------------------------

    private String buildNowPlayingText(AudioItem item)
    {
        // Title "Song", artist "A", no album and year "1999" give "Song (A, 1999)"; with hasUrl
        // the uri follows after a space. A track without a title uses its uri alone. The result is
        // wrapped in R.string.listening_to, unless it is empty.
        String text = "";

        if (item != null)
        {
            text = item.title;
            if (text != null && text.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    text += " (";
                    if (hasArtist)
                    {
                        text += artist;
                        if (hasAlbum)
                        {
                            text += ", " + album;
                        }
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        text += album;
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }
                    text += ")";
                }

                if (item.hasUrl())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += item.url;
                }
            }
            else
            {
                String uri = item.url;
                if (uri != null && uri.length() > 0)
                {
                    // If track has no title, then use its URI.
                    text = item.url;
                }
                else
                {
                    text = "";
                }
            }
        }

        if (text.length() > 0)
        {
            text = getString(R.string.listening_to, text);
        }
        return text;
    }

    /**
     * One Toast is created on first use and reused, so a new message replaces the shown text
     * instead of queuing a second toast. Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    //------------------------------------------

    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        // Takes the service from the binder, marks it bound, fills the seek bar and starts
        // blinking if playback is paused. The local and service playlists are then reconciled, and
        // the shuffle and repeat indicators are refreshed from the saved modes.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTask != null)
                {
                    blinkTask.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist() ;
                // An empty service receives this playlist without auto play.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        ((AudioListAdapter)adapter).setPlaylist(servicePlaylist);
                    }
                }

                // Plays the first track when a refresh was pending.
                if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Loads the cache file named for this screen, passes the service to the adapter if one
        // exists, and starts a cache sync so row states match the files.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            audioCacheService.requestFile(
                "Audio93053_cache.dat");

            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCache(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            playlistAdapterCache = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTask = new BlinkTimer(
        new Runnable()
        {
            @Override
            public void run()
            {
                // Each tick shows or hides the current time according to blinkVisible and then
                // flips it, so visibility alternates.
                if (currentTimeView != null)
                {
                    if (blinkVisible)
                    {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });

    //------------------------------------------

    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener positiveListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by the which argument; back or
        // tapping outside runs the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, positiveListener)
            .setNegativeButton(android.R.string.cancel, positiveListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Stores the target first, because a permission dialog answers later through
     * onRequestPermissionsResult. The ringtone type doubles as request code, so type 2 at position
     * 5 returns as code 2 and sets item 5 as notification sound. With the permission already
     * granted it sets the sound at once and clears the pending values.
     */
    private void requestStoragePermissionAndSet(int ringtoneType, int position)
    {
        pendingType = ringtoneType;
        pendingPosition = position;

        // Check if the Storage permission has been granted
        int permissionCheck =
            ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, the request is only made after the user confirms; OK
            // requests with pendingType as code, and cancel or any other button clears the pending
            // values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message =
                    getString(R.string.file_save_permission_request);

                showConfirmDialog(
                    message,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    ActivityCompat.requestPermissions(Audio93053.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                    break;
                                }

                                case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    pendingType = -1;
                                    pendingPosition = -1;
                                    break;
                                }

                                default:
                                {
                                    pendingType = -1;
                                    pendingPosition = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingType = -1;
                            pendingPosition = -1;
                        }
                    });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            }
        }
        else
        {
            // Permission has already been granted.
            switch (ringtoneType)
            {
                case 1:
                {
                    setRingtoneOfType(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setRingtoneOfType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setRingtoneOfType(position, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                {
                    break;
                }
            }

            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Records the target and asks for confirmation; OK opens the system screen for this package's
     * settings-write permission with request code 50, and onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(int ringtoneType, final int position)
    {
        pendingType = ringtoneType;
        pendingPosition = position;

        String message =
            getString(R.string.write_settings_permission_request);

        showConfirmDialog(
            message,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // Confirm that the app should be allowed to modify system settings.
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.pritetix.aghaniafra7islamiya"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            pendingType = -1;
                            pendingPosition = -1;
                            break;
                        }

                        default:
                        {
                            pendingType = -1;
                            pendingPosition = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingType = -1;
                    pendingPosition = -1;
                }
            });
    }

    /**
     * Before Android M writing system settings needs no user grant, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE returns false,
     * which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Code 50 comes back from the settings-write screen: if the grant is now present and a target
     * is pending, the storage step follows; otherwise the target is dropped. Every result also
     * reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Android M: Settings
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingType != -1 && pendingPosition != -1)
                {
                    requestStoragePermissionAndSet(pendingType, pendingPosition);
                }
            }
            else
            {
                pendingType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value.
     */
    private String ringtoneTypeName(int type)
    {
        String typeName;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return typeName;
    }

    /**
     * Needs mounted external storage, a playlist and a valid index, and refuses live streams and,
     * without telephony, the ringtone type, each with a toast. Otherwise SetRingtoneService gets
     * the item, the playlist folder and the type, and reports through the RINGTONE_SET or ERROR
     * broadcasts.
     */
    private void setRingtoneOfType(int position, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(position))
                {
                    item = playlist.itemAt(position);
                }

                if (item != null)
                {
                    if (item.source.isLive())
                    {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pritetix.aghaniafra7islamiya.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pritetix.aghaniafra7islamiya.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pritetix.aghaniafra7islamiya.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public void onTrackClick(int index)
    {
        if (index >= 0)
        {
            playTrack(index);
        }
    }

    /**
     * Makes the index current, then plays it through the service. The item comes from the adapter,
     * so without an adapter, or with the service unbound, only the current index changes.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            AudioListAdapter audioListAdapter = (AudioListAdapter) adapter;
            item = audioListAdapter.getItem(index);
        }

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // The play intent is sent even when the service already has the playlist; dropping
            // trackTitleView makes the next updateSeekBar fetch the new title.
            audioService.setAutoPlay(false);

            // Have to call startService(intent) anyway to get notification.
            Intent intent = new Intent(
                audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.TRACK_INDEX", index);

            startService(intent);

            trackTitleView = null;

            // If the service is not yet bound, it is bound with the same intent and the connection
            // callback fills the bar; otherwise the bar is refreshed now.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playbackConnection,
                    Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    //------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Ignores every broadcast unless the service plays this playlist. The STATE extra is
         * converted with valueOf, which throws for a missing or unknown name.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingThisPlaylist())
            {
                if ("com.pritetix.aghaniafra7islamiya.broadcast.STATE_CHANGED".equals(action))
                {
                    AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(
                            intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.STATE"));
                    intent.getIntExtra("com.pritetix.aghaniafra7islamiya.extra.PLAYER_TYPE", 0);
                    switch (state)
                    {
                        // Preparing shows the new title and the pause button, stops blinking and
                        // resets the time to "0:00".
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkTask != null && currentTimeView != null)
                            {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }

                        // Playing refills the bar, which also restarts the once-a-second progress
                        // updater.
                        case Playing:
                        {
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (blinkTask != null && currentTimeView != null)
                            {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }

                        // Paused shows the play button and starts the blinking current time.
                        case Paused:
                        {
                            updatePlayPauseButtons(false);

                            if (blinkTask != null)
                            {
                                blinkTask.start();
                            }
                            break;
                        }

                        case Stopped:
                        {
                            // Reset the time display, since no service
                            // connection callback will do so.
                            if (seekBar == null)
                            {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkTask != null && currentTimeView != null)
                            {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared unless it already shows the no-track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;
                        }

                        default:
                        {
                            // Do nothing.
                            break;
                        }
                    }

                    // Every state change redraws the rows and runs a cache sync, so row states
                    // follow playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    startCacheSync();
                }
                else if ("com.pritetix.aghaniafra7islamiya.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Position updates are skipped while no seek bar is known.
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.pritetix.aghaniafra7islamiya.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.pritetix.aghaniafra7islamiya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // An empty text becomes the no-track string. A non-empty text is blanked when
                    // the service is stopped and the title does not already show no-track, so a
                    // stopped player does not keep a stale title.
                    String nowPlayingText =
                        intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0)
                    {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                    else
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.pritetix.aghaniafra7islamiya.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Nothing to update for a track change.
                }
                else if ("com.pritetix.aghaniafra7islamiya.broadcast.ERROR".equals(action))
                {
                    // Errors replace the title; a broadcast without a message changes nothing.
                    String errorMessage = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Unlike the playback receiver, this one reacts whatever the service plays, and every
         * cache broadcast redraws the list.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A download asked to play on arrival starts once its file is in the cache.
            if (("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
                && intent.getBooleanExtra("com.pritetix.aghaniafra7islamiya.extra.AUTOPLAY", false) && playlist != null)
            {
                // indexOfUrl gives -1 for a URL not in this playlist, and such a download is not
                // played.
                int index = playlist.indexOfUrl(intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI"));
                if (index != -1)
                {
                    playTrack(index);
                }
            }

            // Show the entry's new state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sends LOAD with the JSON file name and the max age; the manager answers with PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED. Example: 24 * 60 * 60 * 1000 = 86400000 ms for a one-day max age.
     */
    private void startPlaylistLoad(long maxAgeMillisecs)
    {
        Context context = this;

        Intent intent =
            new Intent(
                "com.pritetix.aghaniafra7islamiya.Audio93053.PlaylistManager.action.LOAD",
                null, context, Audio93053_PlaylistManager.class);
        intent.putExtra(
            "com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME",
            "Audio93053_playlist.json");
        intent.putExtra(
            "com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillisecs);

        startService(intent);
    }

    /**
     * Hands the manager an empty playlist with this screen's name, class and saved modes, then
     * asks it to fill the playlist from the four resource arrays and save it to the JSON file
     * afterwards. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Context context = getApplicationContext();

        Intent intent =
            new Intent(
                "com.pritetix.aghaniafra7islamiya.Audio93053.PlaylistManager.action.EXPAND",
                null, context, Audio93053_PlaylistManager.class);

        Playlist.PlaylistBuilder builder =
            new Playlist.PlaylistBuilder(this);
        builder.name = "Audio93053/playlist_523727_550641_93053";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();

        builder.className = getClass().getName();
        Audio93053_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
            "com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio93053_track_files);
        intent.putExtra(
            "com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio93053_track_titles);
        intent.putExtra(
            "com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio93053_track_descriptions);
        intent.putExtra(
            "com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio93053_track_types);

        intent.putExtra(
            "com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME",
            "Audio93053_playlist.json");

        intent.putExtra(
            "com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(intent);

        showProgressSpinner();
    }

    /**
     * The manager saves whatever playlist it holds, so the current one is handed over just before
     * SAVE is sent.
     */
    private void savePlaylist()
    {
        Context context = this;

        Intent intent =
            new Intent(
                "com.pritetix.aghaniafra7islamiya.Audio93053.PlaylistManager.action.SAVE",
                null, context, Audio93053_PlaylistManager.class);

        intent.putExtra(
            "com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME",
            "Audio93053_playlist.json");

        Audio93053_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track.
    private void applyPlaylistToService(Playlist newPlaylist)
    {
        // Does nothing without a service or new playlist; with an empty service the new playlist
        // is simply set.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.logState();
                // When the service holds the playlist that matches() accepts, only the playback
                // state is copied. When it holds a playlist that matches neither the current nor
                // the new one, the service is left alone.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // Keeps the service's current track when its index no longer points at it.
                    // Example: the service's current item has url X at index 3 of its list, and X
                    // sits at index 5 of the new list, so the new list's current index becomes 5;
                    // an item found in neither way leaves the index unchanged.
                    int itemIndex = servicePlaylist.currentIndex();
                    if (itemIndex == -1 ||
                        !AudioItem.sameTrack(servicePlaylist.itemAt(itemIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            itemIndex = newPlaylist.indexOf(audioItem);
                            if (itemIndex == -1)
                            {
                                itemIndex = newPlaylist.indexOfUrl(audioItem.url);
                            }
                        }
                        else
                        {
                            itemIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(itemIndex))
                    {
                        newPlaylist.setCurrentIndex(itemIndex);
                    }
                }

                // The service's playback state is copied into the new playlist before it is set.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Answers the LOAD, EXPAND and SAVE requests sent by startPlaylistLoad, expandPlaylist and
         * savePlaylist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.pritetix.aghaniafra7islamiya.Audio93053.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service with the old
                // playlist; a service without a playlist counts as the same.
                boolean samePlaylists =
                    audioService != null &&
                        (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // The manager passes the result through its static current playlist; the saved
                // repeat and shuffle modes then override whatever the file held.
                Playlist loadedPlaylist = Audio93053_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // The loaded playlist is saved straight back with the current modes.
                    savePlaylist();

                    // When the service held the old playlist, it is given the new one again after
                    // applyPlaylistToService.
                    if (samePlaylists)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refreshes the bar and restarts blinking when the service is paused on this
                    // playlist.
                    updateSeekBar();

                    if (audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinkTask != null)
                                {
                                    blinkTask.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.pritetix.aghaniafra7islamiya.Audio93053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The JSON file was not present -- expand the playlist (slow).
                expandPlaylist();
            }
            else if ("com.pritetix.aghaniafra7islamiya.Audio93053.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The same steps as a load, without the save, since expandPlaylist already asked
                // the manager to save after expanding.
                boolean samePlaylists =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist expandedPlaylist = Audio93053_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (samePlaylists)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when no expanded playlist is available.
                hideProgressSpinner();
            }
            else if ("com.pritetix.aghaniafra7islamiya.Audio93053.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do once saved.
            }
            else if ("com.pritetix.aghaniafra7islamiya.Audio93053.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name is converted with valueOf, which throws for an unknown name;
                // only an expansion error hides the spinner.
                String extra = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.STATUS");
                if (extra != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideProgressSpinner();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // No feedback is shown for ringtone results.
            if ("com.pritetix.aghaniafra7islamiya.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.pritetix.aghaniafra7islamiya.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicatorShuffle =
            findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            switch (shuffleMode)
            {
                case SHUFFLE:
                {
                    indicatorShuffle.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SEQUENTIAL:
                {
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on the local playlist, reshuffling it for SHUFFLE, and on the service's
     * playlist. The service copy is only reshuffled when matches() does not accept the local
     * playlist, or there is none; the mode is then saved as PLAYLIST_MODE and a toast shown only
     * for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist() ;
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                !(playlist != null ? servicePlaylist.matches(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs =
            getSharedPreferences("com.pritetix.aghaniafra7islamiya.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(
                    "PLAYLIST_MODE",
                    shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    @SuppressWarnings("deprecation")
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicatorRepeat =
            findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator and saves it
     * as REPEAT_MODE; the menu path passes null and shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs =
            getSharedPreferences("com.pritetix.aghaniafra7islamiya.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(
                    "REPEAT_MODE",
                    repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        // Saved values take precedence.
        {
            SharedPreferences prefs =
                getSharedPreferences("com.pritetix.aghaniafra7islamiya.AudioActivity", MODE_PRIVATE);
            if (prefs != null)
            {
                // An unset key gives OFF; valueOf throws IllegalArgumentException if a stored name
                // is not a RepeatMode constant.
                repeatMode =
                    Playlist.RepeatMode.valueOf(
                        prefs.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
            }
        }

        // Then the playlist, then the service, then the default.
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        // Saved values take precedence.
        {
            SharedPreferences prefs =
                getSharedPreferences("com.pritetix.aghaniafra7islamiya.AudioActivity", MODE_PRIVATE);
            if (prefs != null)
            {
                // An unset key gives SEQUENTIAL; valueOf throws IllegalArgumentException if a
                // stored name is not a ShuffleMode constant.
                shuffleMode =
                    Playlist.ShuffleMode.valueOf(
                        prefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
            }
        }

        // Then the playlist, then the service, then the default.
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * With the refresh item present its action view becomes an indeterminate progress layout;
     * without it the request is remembered and onCreateOptionsMenu shows the spinner later.
     */
    private void showProgressSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);

            startProgressWhenActionReady = false;
        }
        else
        {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Clears both the spinner and any deferred request, so a menu created afterwards shows no
     * spinner.
     */
    private void hideProgressSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenActionReady = false;
    }

    //---------------------------------------------------

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        // Each entry's item id is the track index and its group id the action, so
        // onContextItemSelected recovers both; the info entry only appears when the item exists,
        // and invalid indexes add nothing.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem audioItem = playlist.itemAt(index);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled)
            {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // An item id of -1 carries no track index, so it goes to the superclass.
        int index = item.getItemId();
        boolean result = false;

        if (index == -1)
        {
            result = super.onContextItemSelected(item);
        }
        else
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                // Ringtone, notification and alarm all take the same path: the settings-write
                // grant first, then the storage permission. The item counts as handled even while
                // its flag is off.
                case 1:
                {
                    // Ringtone
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionAndSet(1, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    result = true;
                    break;
                }

                case 2:
                {
                    // Notification sound
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionAndSet(2, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    result = true;
                    break;
                }

                case 3:
                {
                    // Alarm sound
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionAndSet(3, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    result = true;
                    break;
                }

                // Shares the item's now-playing text, or "listening to" with the app name when
                // that text is empty, as plain text through the system chooser.
                case 4:
                {
                    // Share
                    if (shareTrackEnabled)
                    {
                        Intent sendIntent;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.itemAt(index);
                            if (audioItem != null)
                            {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0)
                                {
                                    nowPlaying =
                                        getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameResId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else
                            {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                                sendIntent = null;
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                            sendIntent = null;
                        }

                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    result = true;
                    break;
                }

                // Stores the item and shows dialog 3; onPrepareDialog then starts the fetch for
                // it.
                case 6:
                {
                    // Track info
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.itemAt(index);
                        if (audioItem != null)
                        {
                            audioItem.source.isLive();
                            gettingTrackInfo = audioItem;

                            showDialog(3);
                        }
                    }
                    result = true;
                    break;
                }

                // Downloads the item into the cache and plays it once it arrives; the third
                // download argument and the AUTOPLAY extra are true here and false in group 12.
                // Without a bound cache service the request is sent as a DOWNLOAD intent, whose
                // result reaches AudioCacheServiceReceiver.
                case 11:
                {
                    // Play and write to device cache
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.itemAt(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.url, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                    "com.pritetix.aghaniafra7islamiya.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                }

                // Downloads the item into the cache without playing it; live and non-cacheable
                // items are skipped.
                case 12:
                {
                    // Write to device cache
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.itemAt(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.url, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                    "com.pritetix.aghaniafra7islamiya.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                }

                case 13:
                {
                    // Cancelling a download needs the bound cache service; otherwise nothing
                    // happens.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.itemAt(index);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    result = true;
                    break;
                }

                // Both groups just play the track at this index.
                case 14:
                case 15:
                {
                    // Play track
                    playTrack(index);
                    result = true;
                    break;
                }

                // Pause and stop only act when the service plays this playlist and this index is
                // its current track.
                case 16:
                {
                    // Pause track
                    if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    result = true;
                    break;
                }

                case 17:
                {
                    // Stop track
                    if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    result = true;
                    break;
                }

                // The current track is sought to 0 and its cached position reset; any other track
                // only has its cached position reset, which needs the cache service. The rows are
                // redrawn only when something changed.
                case 18:
                {
                    // Restart track
                    if (audioService != null && playlist != null)
                    {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setPosition(playlist.urlAt(index), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setPosition(playlist.urlAt(index), 0);
                            changed = true;
                        }
                        else
                        {
                            changed = false;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                }

                // Deletes the cached file directly when the cache service is bound, otherwise
                // through a DELETE intent.
                case 19:
                {
                    // Delete from device cache
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.itemAt(index);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                    "com.pritetix.aghaniafra7islamiya.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                }

                default:
                {
                    result = super.onContextItemSelected(item);
                    break;
                }
            }
        }

        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                    inflater.inflate(R.layout.audio_track_info, null);

                dialog =
                    new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        // Both closing paths clear showingTrackInfo, so the dialog is not restored
                        // after recreation.
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case 3:
            {
                ProgressDialog progressDialog =
                    new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getResources().getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        // Cancelling stops the fetch and clears the pending item; without a
                        // running task the dialog is left as it is.
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                gettingTrackInfo = null;

                                removeDialog(3);
                            }
                        }
                    });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        int itemId =item.getItemId();

        // Share uses the service's track when it has one: the now-playing text, unless it is empty
        // or the no-track text, plus the current item's URL. Without a service track it uses the
        // playlist's current item, and with neither it names the app.
        boolean result = false;
        if (itemId == R.id.share)
        {
            result = true;

            String nowPlaying = "";
            if (audioService != null && audioService.hasTrack())
            {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null &&
                    trackTitle.length() > 0 &&
                    !trackTitle.equals(getString(R.string.no_track)))
                {
                    nowPlaying =
                        getString(R.string.listening_to,
                            trackTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null)
                {
                    if (currentItem.hasUrl())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.url;
                    }
                }
            }
            else
            {
                if (playlist != null)
                {
                    if (playlist.currentIndex() != -1)
                    {
                        nowPlaying =
                            buildNowPlayingText(playlist.currentItem());
                    }
                }
            }

            if (nowPlaying.length() == 0)
            {
                nowPlaying =
                    getString(R.string.listening_to,
                        AppInfo.getAppName(this, appNameResId));
            }

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(sendIntent);
        }
        else if (itemId == R.id.stop)
        {
            result = true;
            if (audioService != null)
            {
                Intent intent = new Intent(
                    audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (itemId == R.id.refresh)
        {
            result = true;
            savePosition();

            expandPlaylist();
        }
        else if (itemId == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (itemId == R.id.shuffle_mode_off)
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (itemId == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                result = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
        }
        else if (itemId == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                result = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
        }
        else if (itemId == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                result = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
        }
        else if (itemId == R.id.goto_current_track)
        {
            // Always answers with a no-current-track toast.
            result = true;
            String message = getString(R.string.no_current_track);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the saved shuffle and repeat modes each time the
        // menu is prepared.
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null)
        {
            SubMenu shuffleModeSubMenu = shuffleModeMenu.getSubMenu();
            if (shuffleModeSubMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int shuffleModeId;
                switch (shuffleMode)
                {
                    case SHUFFLE:
                    {
                        shuffleModeId = R.id.shuffle_mode_on;
                        break;
                    }

                    case SEQUENTIAL:
                    {
                        shuffleModeId = R.id.shuffle_mode_off;
                        break;
                    }

                    default:
                    {
                        shuffleModeId = R.id.shuffle_mode_on;
                        break;
                    }
                }

                MenuItem shuffleModeItem = shuffleModeSubMenu.findItem(shuffleModeId);
                if (shuffleModeItem != null)
                {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null)
        {
            SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();
            if (repeatModeSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int repeatModeId;
                switch (repeatMode)
                {
                    case OFF:
                    {
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK:
                    {
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                    {
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem repeatModeItem = repeatModeSubMenu.findItem(repeatModeId);
                if (repeatModeItem != null)
                {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Intentionally does not call the superclass.
    @Override
    protected void onUserLeaveHint()
    {
    }

    // Brings the cache entries in line with the shown playlist and the player.
    private void startCacheSync()
    {
        // Cancels the running sync with interruption before starting a new one, so at most one
        // runs and the newest sees the latest state.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private boolean isCachedFilePresent(String uri)
    {
        // False when the cache service is not bound or the URI is null or empty; otherwise true
        // when the file at the service's path for that URI exists.
        return audioCacheService != null && uri != null && uri.length() > 0
            && new File(audioCacheService.getFilePath(uri)).exists();
    }

    //------------------------------------------

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute; the task reads the playlist and both services
         * through it.
         */
        Audio93053 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // When the service plays another playlist, AudioItem.empty() stands in as
                    // current item, so no row counts as current.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // The loop stops early once cancelled; changed tells onPostExecute whether to
                    // redraw.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.itemAt(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.url;
                            boolean isCurrentItem = audioItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An entry marked downloaded whose file is gone, or while the cache
                                // is off, is marked not downloaded.
                                if (cacheItem.downloaded && !(cacheEnabled && activity.isCachedFilePresent(uri)))
                                {
                                    activity.audioCacheService.setSaved(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads are restarted only while auto download is on.
                                if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isCacheable() && !audioItem.source.isLive())
                                    {
                                        activity.audioCacheService.download(audioItem.url, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!playingThisPlaylist || !isCurrentItem))
                                {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry follows the service: playing and streaming
                            // gives STREAMING, playing from a file gives PLAYING, paused gives
                            // PAUSED, and a stopped service leaves the entry as it is.
                            if (playingThisPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service only the downloaded flags are checked against the
                    // files.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.itemAt(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.url;
                            if (activity.audioCacheService.contains(uri)
                                && activity.audioCacheService.getItem(uri).downloaded
                                && !(cacheEnabled && activity.isCachedFilePresent(uri)))
                            {
                                activity.audioCacheService.setSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the rows only when the task was not cancelled and at least one cache entry
         * changed.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
