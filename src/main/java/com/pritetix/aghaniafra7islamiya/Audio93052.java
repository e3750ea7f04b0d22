/*
 * Shows one audio playlist with player controls and relays every user action to a bound playback
 * service (AudioService) and a bound cache service (AudioCacheService). The list is built directly
 * from resource arrays, or, when Playlist.isExpandable says so, from a playlist manager service
 * that loads, expands and saves it and answers through broadcasts that PlaylistManagerReceiver
 * handles. onStart binds both services and registers four receivers, and onStop releases them.
 * Playback broadcasts drive the seek bar, the play and pause buttons and the blinking paused time,
 * while PlaylistCacheTask brings the per-row download states in line. Shuffle and repeat modes
 * live in shared preferences, so every path reads them back from there.
 */
package com.pritetix.aghaniafra7islamiya;

import android.Manifest;
import android.annotation.SuppressLint;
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

public class Audio93052 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.TrackClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Used by the LOAD, SAVE and EXPAND requests alike, so the file that an expansion or onStop
     * saves is the one that a later startPlaylistLoad asks for.
     */
    private static final String PLAYLIST_FILENAME = "Audio93052_playlist.json";
    /**
     * Passed to the cache service through requestFile as soon as the cache connection is made,
     * before the adapter gets the service and before the first cache sync starts.
     */
    private static final String CACHE_FILENAME = "Audio93052_cache.dat";
    /**
     * Static, so every instance of this activity shares the one checker; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet set. onCreate replaces it with AppInfo.getAppNameResId, and the app name found
     * with it is the fallback share text.
     */
    int appNameResId = -1;
    /**
     * Store the requested action while a media item is being set as ringtone,
     * notification or alarm sound while the user is granting storage access.
     */
    private int pendingRequestCode = -1;
    /**
     * Store the item index while a media item is being set as ringtone,
     * notification or alarm sound while the user is granting storage access.
     */
    private int pendingItemIndex = -1;
    /**
     * Overwritten in onStart with PodcastPreferences.getDefaultPlayMode each time the activity
     * becomes visible, so the initial STREAM value lasts only until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and then only re-texted, so a new shuffle or repeat message
     * replaces the toast on screen instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Color of the active controls and of the control texts; applyToolbarColors overwrites it in
     * onCreate and again when the toolbar swatch arrives, and the indicator updates read it
     * afterwards.
     */
    private int defaultIconColor = 0xdfffffff;
    /**
     * Set only when onToolbarSwatchReady receives a background other than -1; it then becomes the
     * background of the music controls layout.
     */
    private int toolbarColor;
    /**
     * Off color of the shuffle and repeat indicators; applyToolbarColors derives it from
     * defaultIconColor through the toolbar theme.
     */
    private int inactiveIconColor = 0xdfffffff;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so after onStop
     * it can still point to a service that is no longer bound.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop; onStop unbinds when this or
     * serviceBound is set, so a bind whose connection has not arrived yet is released as well.
     */
    private boolean bindRequested = false;
    /**
     * These four receivers are registered in onStart only while null and are unregistered and set
     * back to null in onStop, which keeps each registration paired with one unregistration.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private boolean cacheServiceBound;
    private CacheHelper cacheHelper;
    private AudioCacheService cacheService;
    /**
     * These five flags are private and never reassigned in this class, so every context menu entry
     * and share item they guard stays available.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Last text given to setTrackTitle; it is saved under StatusText and restored in onCreate, and
     * the receivers compare it with R.string.no_track to decide whether to clear the title.
     */
    private String statusText;
    /**
     * The list on screen; it can be null until the playlist manager answers, and it is replaced by
     * a loaded or expanded list or by the service's own copy when that is the same playlist.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * The showingTrackInfo flag and the trackInfo fields below hold what the track information
     * dialog shows; showTrackInfo or the file tag callback fills them, onPrepareDialog reads them,
     * and onSaveInstanceState keeps them so a recreated activity shows the same dialog.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The address of a stream that gave no status. Compared by isNewHtml against a stream
     * address, and restored from the bundle under the key LastBad7Html.
     */
    volatile String lastHtml;
    /**
     * Item whose information is being looked up; it is set before showDialog(3), cleared once the
     * result is shown or the lookup is cancelled, and saved under GettingTrackInfo so the lookup
     * restarts after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * The cache sync pass in progress; startCacheSync cancels it before starting a new one, and
     * onStop cancels and drops it.
     */
    private PlaylistCacheTask cleanupTask;
    /**
     * True when the resource arrays describe a list that the playlist manager has to expand; only
     * then does the activity load, save and re-expand through that service.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh entry in the options menu; onCreateOptionsMenu removes the entry when this
     * is false.
     */
    private boolean refreshNeeded;
    /**
     * When true, the next refreshList or service connection starts playback at track 0 and then
     * clears the flag; onCreate sets it to false.
     */
    private boolean refreshPending;
    /**
     * Records that the refresh spinner should show while the menu item does not exist yet, so
     * onCreateOptionsMenu can show it later; it is also saved across recreation.
     */
    private boolean progressVisible;
    private MenuItem refreshMenuItem;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    private boolean timeVisible = false;
    /**
     * Created when the activity object is constructed, on the main thread, so runnables posted to
     * it by the lookup callbacks run where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * While paused, each tick flips the visibility of the elapsed time. timeVisible is read
     * before it is flipped, so a tick with timeVisible false hides the text and the next tick
     * shows it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and elapsed time from the service and reposts itself every 1000
     * milliseconds; the chain ends at the first tick on which the service is not playing. A
     * position of -1 shows the text "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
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
     * Rotation of the default display read in onCreate; it stays -1 when no display is available.
     */
    private int displayRotation = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public final void onTrackClick(final int position) {
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio93052_activity_title);

        // The controls are inflated into the stub here, before any of the button lookups below,
        // because those views do not exist until the stub is inflated.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id of its own root.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Fields are null on a fresh instance; the same lazy lookup in updatePlayPauseButtons
        // relies on these fields once they are set.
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

        // Every control that exists gets this activity as its listener, and onClick tells them
        // apart by view id.
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is expected to be in the layout, since it is used without a null check
        // here and in the receivers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name found through this id is the fallback text for sharing when no item can be
        // described.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // True when a lookup was running or the information dialog was open at save time; onCreate
        // then passes a maximum age of 0 to startPlaylistLoad instead of one day.
        boolean trackInfoPending;

        // These keys match the ones written in onSaveInstanceState, so renaming one on either side
        // loses that value on recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = (pendingTrackItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Shows the saved title at once, before the service sends any now-playing text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restoring these three flags means a recreated activity keeps its refresh entry and
            // spinner without asking the playlist manager again.
            progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        refreshPending = false;

        // When the manager is busy loading or expanding, its broadcast will bring the playlist, so
        // nothing is started here.
        if (!Audio93052_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio93052_track_types,
                    R.array.Audio93052_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // Reuse a saved playlist up to one day old, unless track information is being restored.
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A list that needs no expansion is built at once from the files, titles,
                // descriptions and types arrays.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                // expandPlaylist gives its list the same name, so both ways of building the
                // playlist label it alike.
                builder.name = "Audio93052/playlist_523727_550641_93052";

                final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio93052_track_files,
                        R.array.Audio93052_track_titles,
                        R.array.Audio93052_track_descriptions,
                        R.array.Audio93052_track_types);

                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from the shared preferences, so the list opens in the user's last
                // shuffle and repeat settings.
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                // Creates the adapter on first use and restores the saved scroll position.
                refreshList();
            }
        } else {
            // With a saved bundle, the flags restored above are kept; on a fresh start they are
            // derived from the resource arrays.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio93052_track_types, R.array.Audio93052_track_files);
            }

            // Shows the spinner, or marks it for onCreateOptionsMenu, while an expansion runs.
            if (Audio93052_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // Colors the controls from the toolbar theme until onToolbarSwatchReady supplies real
        // colors.
        applyToolbarColors(-1);
    }

    /**
     * Builds the share text for one item. For example, title "Song", album "Best", year "1999" and
     * no artist give "Song (Best, 1999)". Null or empty parts are left out along with their comma,
     * and with none left the parentheses go too. For a URL item, a space and the file name follow.
     * Without a title the file name alone is used, or an empty string. A non-empty result is then
     * wrapped in R.string.listening_to; an empty one is returned as it is, so the callers fall back
     * to the app name.
     */
    private String describeItem(final AudioItem item) {
        String result;
        String itemText = item != null ? item.title : null;

        if ((itemText != null) && (itemText.length() > 0)) {
            String albumText = item.album;
            String artistText = item.artist;
            String yearText = item.year;
            boolean albumAvailable = (albumText != null) && (albumText.length() > 0);
            boolean artistAvailable = (artistText != null) && (artistText.length() > 0);
            boolean yearAvailable = (yearText != null) && (yearText.length() > 0);

            if (albumAvailable || artistAvailable || yearAvailable) {
                result = itemText + " (";

                if (albumAvailable) {
                    result += albumText;

                    if (artistAvailable) {
                        result += ", " + artistText;
                    }

                    if (yearAvailable) {
                        result += ", " + yearText;
                    }
                } else if (artistAvailable) {
                    result += artistText;

                    if (yearAvailable) {
                        result += ", " + yearText;
                    }
                } else if (yearAvailable) {
                    result += yearText;
                }

                result += ")";
            } else {
                result = itemText;
            }

            if (item.hasUrl()) {
                if (result.length() > 0) {
                    result += " ";
                }

                result += item.url;
            }
        } else {
            String fileName = item != null ? item.url : null;

            if ((fileName != null) && (fileName.length() > 0)) {
                result = item.url;
            } else {
                result = "";
            }
        }

        return (result.length() > 0) ? getString(R.string.listening_to, result) : "";
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    /**
     * Colors the player controls. A color of -1 takes the color from the toolbar theme.
     */
    private void applyToolbarColors(final int color) {
        // resolveAttr returning 0 means the attribute has no theme; defaultIconColor then keeps
        // its previous value.
        if (color == -1) {
            final int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                defaultIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            defaultIconColor = color;
        }

        // inactiveIconColor only differs from defaultIconColor when the toolbar theme exists.
        inactiveIconColor = defaultIconColor;

        final int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId),
                    defaultIconColor);
        }

        // Buttons and texts take defaultIconColor. Shuffle and repeat below take inactiveIconColor,
        // their off color, until the indicator updates recolor them.
        final ImageView play = findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView title = findViewById(R.id.track_title);

        if (title != null) {
            title.setTextColor(defaultIconColor);
        }

        final TextView currentTime = findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(defaultIconColor);
        }

        final ImageView prev = findViewById(R.id.prev);

        if (prev != null) {
            prev.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView next = findViewById(R.id.next);

        if (next != null) {
            next.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffle = findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeat = findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTime = findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(defaultIconColor);
        }
    }

    /**
     * From API 23 on, changing a system sound needs the write settings grant; older versions grant
     * it at install, so true is returned there.
     */
    private boolean canWriteSettings() {
        final boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Asks the user to allow the app to modify the system settings, remembering
     * the action and item so that they can be performed afterwards.
     */
    private void ensureSettingsPermission(final int action, final int itemIndex) {
        pendingRequestCode = action;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @SuppressLint({"InlinedApi", "NewApi"})
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Clear the pending request.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;

                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The package URI opens this app's own page of the write settings
                                // screen.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse(
                                        "package:com.pritetix.aghaniafra7islamiya"));
                                startActivityForResult(intent, 50);

                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Clear the pending request.
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Requests the storage permission if it has not been granted yet, explaining
     * the request first where needed. If the permission is already granted, the
     * item is set as the requested sound right away.
     *
     * @param action    specifies the action that needs the storage permission.
     * @param itemIndex specifies the location of the item that is being
     *                  acted upon.
     */
    @SuppressLint("InlinedApi")
    private void ensureWritePermission(final int action, final int itemIndex) {
        // The action doubles as the permission request code (1 ringtone, 2 notification, 3 alarm),
        // which onRequestPermissionsResult switches on. The item index waits in
        // pendingItemIndex until then. Only one request is remembered, and a newer one
        // overwrites an older one.
        pendingRequestCode = action;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested
                // once the user accepts it.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Clear the pending request.
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;

                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode still holds the action here, so
                                        // onRequestPermissionsResult receives 1, 2 or 3 as its
                                        // request code.
                                        ActivityCompat.requestPermissions(Audio93052.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);

                                        break;

                                    default:
                                        // Clear the pending request.
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                // Clear the pending request.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        } else {
            // Already granted.  Perform the action normally.
            switch (action) {
                case 1: // ringtone
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2: // notification sound
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3: // alarm sound
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Clear the pending request.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Called as a result of a user coming back to the activity, having granted
     * a special permission to do something. This function executes the pending
     * action, if an authorization has been granted to perform that action.
     */
    @SuppressLint("InlinedApi")
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Returning from the screen that allows modifying the system settings.
        if (requestCode == 50) {
            // With the settings grant in place, the chain continues with the storage check. For
            // example, a ringtone request on row 4 is kept as (1, 4); ensureWritePermission(1, 4)
            // then calls setAsSound(4, TYPE_RINGTONE) at once or asks for storage with request
            // code 1.
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                    ensureWritePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                // Clear the pending request. The user did not grant the
                // permission.
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called as a result of the Storage permission being granted (or rejected.)
     * This function executes the pending action if the permission to
     * write to the storage has been granted.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[],
                                           final int[] grantResults) {
        // The request codes are the actions passed by ensureWritePermission. pendingItemIndex
        // must be read here, before it is cleared below.
        switch (requestCode) {
            case 1: {
                // If the request was cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                // If the request was cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                // If the request was cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            // Other 'catch-all' cases.
            default:
                // Codes other than 1, 2 and 3 go to the base class, and the pending request is
                // cleared after that just the same.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the pending request.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Set a media item as a ringtone, notification sound or alarm sound.
     *
     * @param itemIndex specifies the location of the item in the playlist.
     * @param itemType  specifies the type of item: ringtone, notification,
     *                  alarm, etc.
     */
    private void setAsSound(final int itemIndex, final int itemType) {
        // Check to see if external storage is available on this device.
        final String state = Environment.getExternalStorageState();

        // The storage check comes first, so with no mounted storage the item and the playlist are
        // not even looked up; the message names the sound type through getSoundTypeName.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // External storage appears to be available.
            if (playlist != null) {
                AudioItem selectedTrack = null;

                // An index outside the playlist leaves selectedTrack null, which ends in the
                // could-not-get-item toast below.
                if (playlist.isValidIndex(itemIndex)) {
                    selectedTrack = playlist.itemAt(itemIndex);
                }

                if (selectedTrack != null) {
                    if (selectedTrack.source.isLive()) {
                        // We can't set a live stream to be a sound.
                        Toast.makeText(
                                Audio93052.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(itemType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // A ringtone can't be set on a device without telephony.
                        if (!hasTelephony() && (itemType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(
                                    Audio93052.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            // SetRingtoneService does the work; its outcome comes back as a
                            // RINGTONE_SET or ERROR broadcast, which SetRingtoneReceiver receives.
                            final Intent intent = new Intent(Audio93052.this, SetRingtoneService.class);

                            intent.putExtra("com.pritetix.aghaniafra7islamiya.SetRingtoneService.AUDIO_ITEM",
                                    selectedTrack);
                            intent.putExtra("com.pritetix.aghaniafra7islamiya.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.pritetix.aghaniafra7islamiya.SetRingtoneService.RINGTONE_TYPE",
                                    itemType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio93052.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(Audio93052.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // Display an error message to the user.
            Toast.makeText(
                    Audio93052.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(itemType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Only the three RingtoneManager types used by setAsSound are named; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        final String name;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return name;
    }

    /**
     * Starts playback of the track at the given position.
     *
     * @param position identifies the location of the item in the playlist.
     */
    private void playTrackAt(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            // startIndex is reset and auto play turned off before every explicit play request.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The play intent carries the row as TRACK_INDEX; startService delivers it whether or
            // not the service is bound yet.
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio93052.this,
                    audioService.getClass());

            playIntent
                    .putExtra("com.pritetix.aghaniafra7islamiya.extra.TRACK_INDEX", position);

            startService(playIntent);

            // Clearing the cached view makes the next updateSeekBar fetch the now-playing text
            // again, since that method only sets the title while trackTitleView is null.
            trackTitleView = null;

            // When the service is not bound yet, bindService is called with the same intent and
            // onServiceConnected later updates the seek bar; otherwise the seek bar is updated at
            // once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * On connection, the service is taken from the binder and the seek bar, blinking time,
     * playlist and mode indicators are brought in line with it.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Read the current position of the service.
            updateSeekBar();

            // A service that is already paused starts the blinking of the elapsed time, just as a
            // Paused broadcast would.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist copy = audioService.getPlaylist();

                if ((copy != null) && (copy.size() != 0)) {
                    // The service already has a playlist; use its copy if it is the same playlist.
                    if (playlist.isSamePlaylist(copy)) {
                        // Adopting the service's copy makes the activity and the service share one
                        // object, so the current row and modes shown follow playback.
                        playlist = copy;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(copy);
                        }
                    }
                } else {
                    // The service has no playlist yet. Give it this activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending refresh starts playback at the first track once a service exists.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // The indicators are recolored from the stored modes after the connection, overriding
            // the default off colors set by applyToolbarColors.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Asks for the cache file first, then gives the service to the adapter so rows can
            // show their cache state.
            cacheService.requestFile(CACHE_FILENAME);

            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCache(cacheService);
            }

            // A sync pass runs once the cache service exists, since PlaylistCacheTask does nothing
            // without it.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheServiceBound = false;
            // cacheHelper is dropped together with the connection.
            cacheHelper = null;
        }
    };

    /**
     * Fills in the track information fields from the item and its stream
     * metadata, then shows the track information dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        currentTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String propertyLineFeed = System.getProperty("line.separator");
                    TrackMetadata tags = metadata;

                    // Closes the progress dialog before the result dialog opens. A failed lookup
                    // (null) is also reported by a toast.
                    removeDialog(3);

                    if (tags == null) {
                        Toast.makeText(Audio93052.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }

                    // TrackMetadata.empty() is compared by identity; this value and null both
                    // leave the stream details out and show the item's own title.
                    if ((tags == null) || (tags == TrackMetadata.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A song title is appended after a blank line, for example "Radio" then
                        // two line separators then "Song".
                        if (tags.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + propertyLineFeed
                                    + propertyLineFeed + tags.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero online value counts as online. Lines with listener counts,
                        // peak, maximum and bitrate follow.
                        trackInfoShoutcast = ((tags.online != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline))
                                + propertyLineFeed
                                + getString(R.string.metadata_current_listeners,
                                tags.currentListeners, tags.uniqueListeners)
                                + propertyLineFeed
                                + getString(R.string.metadata_peak_listeners,
                                tags.peakListeners)
                                + propertyLineFeed
                                + getString(R.string.metadata_max_listeners,
                                tags.maxListeners)
                                + propertyLineFeed
                                + getString(R.string.metadata_bitrate, tags.bitrate);
                    }

                    // Stream metadata carries no artist, album or year, so these are blanked and
                    // onPrepareDialog hides their sections; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Opens dialog 2, whose onPrepareDialog fills the views from the fields set
                    // above.
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Makes the service use the given playlist, keeping the track that the
     * service is currently on.
     */
    private void syncWithService(final Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.logState();

                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.currentIndex();

                    if ((index == -1) || !AudioItem.sameTrack(servicePlaylist.itemAt(index),
                            audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();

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

                // The playback state is copied across even when the two lists match, and only when
                // the service had a playlist.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached also when the service had no playlist, in which case the new list is handed
            // over with no index search.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.itemAt(position);

            if (item != null) {
                // Set the header to the item's name.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check setAsSound makes before
            // setting a ringtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position,
                        0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A switch on a null enum throws NullPointerException, so mode must be non-null; SHUFFLE is
     * drawn in the active color, and any other mode resets the icon and uses the off color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE     		: shuffleButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL  		:
                default         		: shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

            }
        }
    }

    /**
     * valueOf never returns null and throws IllegalArgumentException for a stored name that is not
     * a mode, so the fallbacks below only apply when getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences preferences = getSharedPreferences(
                "com.pritetix.aghaniafra7islamiya.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Updates the visual indicator of the repeat mode.
     *
     * @param mode specifies the <code>RepeatMode</code> to be displayed.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView r = (ImageView) findViewById(R.id.indicator_repeat);

        if (r != null) {
            // ONE_TRACK and ALL_TRACKS are drawn in defaultIconColor and OFF in inactiveIconColor.
            // mode must not be null.
            switch (mode) {
                case ONE_TRACK: {
                    r.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    r.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                case ALL_TRACKS: {
                    r.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    r.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    r.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case OFF: {
                    r.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    r.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                default: {
                    r.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    r.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Retrieves the repeat mode from the shared preferences, or else from the
     * playlist or player, depending on which one is available.
     *
     * @return a <code>RepeatMode</code> instance describing the repeat mode.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences preferences = getSharedPreferences(
                "com.pritetix.aghaniafra7islamiya.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Changes the repeat mode.
     *
     * @param mode    specifies the <code>RepeatMode</code> to use.
     * @param message specifies the toast message to display.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        final SharedPreferences preferences = getSharedPreferences(
                "com.pritetix.aghaniafra7islamiya.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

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
     * Changes the playlist mode (sequential or shuffle).
     *
     * @param mode    specifies the mode of the playlist.
     * @param message specifies the toast message to display.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;

        if (serviceList != null) {
            serviceList.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when matches reports a different
                // order from the activity's list, or when the activity has no list.
                final boolean newShuffle = (playlist != null) ? !serviceList.matches(playlist) : true;

                if (newShuffle) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        final SharedPreferences preferences = getSharedPreferences(
                "com.pritetix.aghaniafra7islamiya.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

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
     * Displays a dialog box to the user with the message parameter as the
     * message; the same listener handles both buttons.
     *
     * @param message        the text of the message to display.
     * @param listener       listens to the user's response to the dialog box.
     * @param cancelListener called when the dialog box is cancelled.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Pause shows only when the argument is true and the service plays this playlist; exactly one
     * of the two buttons is visible afterwards. Callers pass the service's isPlaying result, or
     * true while preparing.
     */
    private void updatePlayPauseButtons(final boolean isLocalTransition) {
        final boolean isPlaying = isLocalTransition && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks if the target String is not null and different from the last
     * stored html address for this activity.
     *
     * @param target the address to check
     * @return true if the target is not null and differs from the stored
     * address; false otherwise.
     */
    private boolean isNewHtml(final String target) {
        if ((target != null) && (!target.equals(lastHtml))) {
            return true;
        }

        return false;
    }

    /**
     * Returns true if the file of the given item is in the cache on the device.
     */
    private boolean isFileCached(final String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * The text is stored even when the view is missing, so it can still be saved and restored.
     */
    private void setTrackTitle(final String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Shows a short toast message, reusing the same toast.
     *
     * @param message the message to display.
     */
    private void showToast(final String message) {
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

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The first call creates the adapter, with this activity as the first three constructor
     * arguments; later calls only swap in the current playlist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            AudioListAdapter adapter = null;

            if (recyclerView.getAdapter() == null) {
                adapter = new AudioListAdapter(Audio93052.this, Audio93052.this,
                        Audio93052.this, playlist,
                        R.layout.audio_list_row_audio93052);
                recyclerView.setAdapter(adapter);
                adapter.setCache(cacheService);
            } else {
                adapter = (AudioListAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scrolls to the row that savePosition stored under listIndex, or to row 0 when
            // nothing was stored.
            final SharedPreferences data = getPreferences(MODE_PRIVATE);

            if (data != null) {
                int position = data.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            // A pending refresh starts track 0 only when the service is stopped, or paused on
            // another playlist; playback of this playlist is left running.
            if (refreshPending && (playlist != null) && (audioService != null)) {
                boolean serviceMatches = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !serviceMatches)) {
                    playTrackAt(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * Stores the position of the list and the state of the playlist.
     */
    private void savePosition() {
        int listIndex = -1;

        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // playbackState must be non-null here, since name() is called on it.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true if the service is available and uses the playlist that
     * this activity displays.
     * <p/>
     * If the playlist being played is different from the one currently being
     * displayed, this function returns false.
     */
    private boolean isPlayingPlaylist() {
        final Playlist sPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        return audioService != null
                && (playlist != null)
                && playlist.isSamePlaylist(sPlaylist);
    }

    /**
     * The list built here carries only name, source, modes and class name; it is handed to the
     * manager through the static setCurrentPlaylist before the intent is sent, and the resource
     * ids let the manager fill it. The manager answers with PLAYLIST_EXPANDED, and
     * SAVE_AFTER_EXPANDING asks it to save the result too.
     */
    private void expandPlaylist() {
        // Launch the background service for expanding the playlist.
        final Intent intent = new Intent("com.pritetix.aghaniafra7islamiya.Audio93052.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio93052_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio93052.this);

        builder.name = "Audio93052/playlist_523727_550641_93052";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();

        Audio93052_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio93052_track_files);
        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio93052_track_titles);
        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio93052_track_descriptions);
        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio93052_track_types);
        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * The list is handed over through the static setCurrentPlaylist before the service is started,
     * so it is in place when the manager handles SAVE.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.pritetix.aghaniafra7islamiya.Audio93052.PlaylistManager.action.SAVE",
                null, this, Audio93052_PlaylistManager.class);

        saveIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio93052_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param limit specifies the maximum age of the saved playlist, in milliseconds.
     */
    private void startPlaylistLoad(final long limit) {
        final Intent intent = new Intent("com.pritetix.aghaniafra7islamiya.Audio93052.PlaylistManager.action.LOAD",
                null, this, Audio93052_PlaylistManager.class);

        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.MAX_AGE_MILLISECS",
                limit);

        startService(intent);
    }

    /**
     * With no menu item yet, progressVisible keeps the request and onCreateOptionsMenu shows the
     * spinner once the menu exists.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            // Use a ProgressBar as the action view here. This
            // technique works to create a spinning progress
            // animation, provided that the XML layout is defined
            // as an indeterminate progress bar.
            MenuItemCompat.setActionView(refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);

            progressVisible = false;
        } else {
            progressVisible = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressVisible = false;
    }

    /**
     * Brings the cache entries in line with the shown playlist and the service, replacing a pass
     * still running.
     */
    private void startCacheSync() {
        // The new task gets this activity through its field before execute, since doInBackground
        // reads the playlist and both services from it.
        if (cleanupTask != null) {
            cleanupTask.cancel(true);
        }

        cleanupTask = new PlaylistCacheTask();
        cleanupTask.activity = this;
        cleanupTask.execute();
    }

    /**
     * Enables and updates the seek bar, depending on the current state.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The bar is enabled only while the service plays this playlist, so dragging it cannot
            // move playback of another list.
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                // The range comes from the service's duration, so progress values are positions in
                // the service's own units, which TimeFormatter turns into text.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Update the track name being played.
                    if (trackTitleView == null) {
                        // Only runs when the cached view was cleared, as playTrackAt and onStop
                        // do, so the title is refreshed after a new track or a restart.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int servicePosition = audioService.getPosition();

                    if (servicePosition != -1) {
                        seekBar.setProgress(servicePosition);
                        setCurrentTimeText(TimeFormatter.format(servicePosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows "0:00" as the total time.
                    int serviceDuration = audioService.getDuration();

                    if (serviceDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(serviceDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on every call and replaces the previous one; only
                // moves made by the user seek, and only while this playlist plays, though the time
                // text follows the drag in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress,
                                                        final boolean fromUser) {
                        if (fromUser && (Audio93052.this.audioService != null)) {
                            // We have moved the seek bar, tell the player to
                            // skip to that location.
                            if (isPlayingPlaylist()) {
                                Audio93052.this.audioService.seekTo(progress);
                            }

                            // Update the text field that keeps track
                            // of the current playback time.
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service receives the shown list and the current row, or row 0 when there
                    // is no list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());

                    intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.TRACK_INDEX",
                            playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist it moves to the previous track itself;
                // otherwise only the selection in the shown list moves and the rows are redrawn.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles from the stored mode rather than from the list, so the button agrees
                // with what loadShuffleMode reports elsewhere.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode mode = loadRepeatMode();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming each
                // new mode.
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
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position is stored on every pause, so refreshList can restore it on the next
        // creation.
        savePosition();
        retainingInstance = false;
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void onDestroy() {
        // The service binding and the receivers were already released in onStop; here the lookup
        // task is cancelled and the references are dropped.
        super.onDestroy();
        // The blinking of a paused time stops with the screen.
        blinkTimer.stop();

        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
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
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Audio93052_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cleanupTask != null) {
            cleanupTask.cancel(true);
            cleanupTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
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

        // The cached views are cleared, so the next start looks them up again and updateSeekBar
        // refreshes the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu m = item.getSubMenu();

            if (m != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem child = m.findItem(id);

                if (child != null) {
                    child.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu m = item.getSubMenu();

            if (m != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int id;

                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem child = m.findItem(id);

                if (child != null) {
                    child.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {
            case 2: // track information
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialogInterface, final int which) {
                                // Clearing the flag on OK or cancel stops a recreated activity
                                // from reopening the dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3: { // getting track information
                final ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog, so the next showDialog(3)
                // builds a fresh one and runs onPrepareDialog again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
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
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View underline = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                underline = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                underline = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                underline = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                underline = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text is laid out;
                        // trackInfoScrollY is 0 for a new lookup and the saved offset after
                        // recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                if (item.source.isLive()) {
                    // A stream whose address is already in lastHtml is not asked again; the dialog
                    // then shows with TrackMetadata.empty(), which showTrackInfo treats like a
                    // failed lookup but without the toast.
                    if (isNewHtml(item.url)) {
                        pendingTrackItem = item;

                        final TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public final void onComplete(final TrackMetadata tags) {
                                // Valid metadata shows it. A station that gives no valid status
                                // (null) is kept in lastHtml, so it is not asked again, and the item
                                // is shown without stream details. A cancelled request reports
                                // nothing; cancelling the progress dialog already closed it.
                                if (tags != null) {
                                    showTrackInfo(item, tags);
                                } else {
                                    lastHtml = item.url;
                                    showTrackInfo(item, null);
                                }
                            }
                        };

                        final MetadataTask metadataTask = new MetadataTask(listener);

                        currentTask = metadataTask;
                        metadataTask.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // Files and assets get no stream metadata: their own tags fill artist, album
                    // and year. Without tags, or when they cannot be read, showTrackInfo shows
                    // the item alone.
                    pendingTrackItem = item;

                    final TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public final void onComplete(final TrackMetadata tags) {
                            if ((tags == null) || (tags == TrackMetadata.empty())) {
                                showTrackInfo(item, tags);
                                return;
                            }

                            // This mirrors the cleanup in showTrackInfo but keeps the file's
                            // artist, album and year, which showTrackInfo would blank.
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                            hideRefreshProgress();
                            trackInfoTitle = item.title;
                            trackInfoArtist = tags.getArtist();
                            trackInfoAlbum = tags.getAlbum();
                            trackInfoYear = tags.getYearString();
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    // Assets are read through a file descriptor from the asset manager, while any
                    // other item is looked up from its URL.
                    if (item.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(listener);

                        currentTask = assetTask;

                        try {
                            String fileName = item.url;
                            // Asset paths are joined with the playlist folder when it is set;
                            // folder "a" and file "b.mp3" give "a/b.mp3".
                            // A dialog restored after a turn can come before the list is loaded again.
                            String subFolder = playlist != null ? playlist.folder : null;

                            if ((subFolder != null) && (!"".equals(subFolder))) {
                                fileName = subFolder + "/" + fileName;
                            }

                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor, which lands in the catch below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets()
                                    .openFd(fileName)});
                        } catch (IOException e) {
                            // The task is forgotten first, and the dialog removal and toast are
                            // posted so they run after the current onPrepareDialog call returns.
                            e.printStackTrace();

                            currentTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showToast(getString(R.string.metadata_failed_header, item.title));
                                    }
                                });
                            }
                        }
                    } else {
                        final RemoteInfoTask remoteTask = new RemoteInfoTask(listener);

                        currentTask = remoteTask;
                        remoteTask.execute(new String[]{item.url});
                    }
                }
            } else {
                // With no pending item, for example when the dialog is restored without one, the
                // progress dialog is closed and an unknown-failure toast is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            showToast(getString(R.string.metadata_failed_unknown));
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            final PlaylistStatus state = Audio93052_PlaylistManager.readStatus(this);

            if (state == PlaylistStatus.EXPANDED) {
                // Attempt to expand the playlist again.
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is not older than one day.
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The preference is read again on every start, so a change made elsewhere takes effect on
        // return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the playback service, if one is not already bound to this activity.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // The bind uses the START action; binding alone does not run a play request, which
            // playTrackAt and onClick send separately.
            final Intent intent = new Intent("com.pritetix.aghaniafra7islamiya.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound too, so the rows can show and change their download state.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pritetix.aghaniafra7islamiya.broadcast.STATE_CHANGED");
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
            final IntentFilter filter = new IntentFilter("com.pritetix.aghaniafra7islamiya.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pritetix.aghaniafra7islamiya.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.DELETED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pritetix.aghaniafra7islamiya.Audio93052.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.Audio93052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.Audio93052.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.Audio93052.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.Audio93052.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // With no service connected yet this disables the seek bar; onServiceConnected calls it
        // again once the service arrives.
        updateSeekBar();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressVisible) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        final int id = item.getItemId();

        switch (id) {
            case R.id.share: {
                String metadata = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    final String nowPlaying = audioService.getNowPlayingText();

                    // The no_track text is skipped, so sharing never announces that nothing is
                    // playing.
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
                        metadata = getString(R.string.listening_to, nowPlaying);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.hasUrl()) {
                        if (metadata.length() > 0) {
                            metadata += " ";
                        }

                        metadata += currentItem.url;
                    }
                } else if ((playlist != null) && (playlist.currentIndex() != -1)) {
                    metadata = describeItem(playlist.currentItem());
                }

                if (metadata.length() == 0) {
                    metadata = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, metadata);
                startActivity(sendIntent);

                handled = true;

                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio93052.this, audioService.getClass()));
                }

                handled = true;

                break;
            }

            case R.id.refresh: {
                // The position is stored before the expansion so refreshList can scroll back to it
                // when the new list arrives.
                savePosition();
                expandPlaylist();
                handled = true;

                break;
            }

            // The shuffle entries leave handled false, so the base class also receives these
            // selections.
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;

                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        // The item id is the row position and the group id the action, as set in
        // onCreateTrackContextMenu; -1 goes to the base class.
        final int itemPosition = menuItem.getItemId();

        if (itemPosition != -1) {
            final int action = menuItem.getGroupId();

            // Actions 1 to 3 ask for the write settings grant first and the storage permission
            // second, then set the sound; 4 shares, 6 opens information, 11 to 19 act on playback
            // or the cache.
            switch (action) {
                case 1: { // ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureWritePermission(action, itemPosition);
                        } else {
                            ensureSettingsPermission(action, itemPosition);
                        }
                    }

                    break;
                }

                case 2: { // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureWritePermission(action, itemPosition);
                        } else {
                            ensureSettingsPermission(action, itemPosition);
                        }
                    }

                    break;
                }

                case 3: { // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureWritePermission(action, itemPosition);
                        } else {
                            ensureSettingsPermission(action, itemPosition);
                        }
                    }

                    break;
                }

                case 4: { // share
                    if (shareEnabled) {
                        String metadata = "";
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem item = playlist.itemAt(itemPosition);

                            if (item != null) {
                                // An item that describes to an empty string is shared with the app
                                // name instead.
                                metadata = describeItem(item);

                                if (metadata.length() == 0) {
                                    metadata = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, metadata);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;
                }

                case 6: { // track information
                    final AudioItem item;

                    if (playlist != null) {
                        item = playlist.itemAt(itemPosition);

                        if (item != null) {
                            item.source.isLive();

                            pendingTrackItem = item;

                            // showDialog(3) runs onPrepareDialog, which starts the lookup for
                            // pendingTrackItem.
                            showDialog(3);
                        }
                    }

                    break;
                }

                case 14: {
                    playTrackAt(itemPosition);
                    break;
                }

                case 15: {
                    playTrackAt(itemPosition);
                    break;
                }

                case 16: { // pause
                    if ((audioService != null) && (playlist != null)) {
                        boolean serviceMatches = playlist.isSamePlaylist(audioService.getPlaylist());

                        // Pause and stop act only when the service plays this playlist and the row
                        // is the current one, so a menu on another row does nothing.
                        if (serviceMatches && playlist.isCurrentIndex(itemPosition)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass()));
                        }
                    }

                    break;
                }

                case 17: { // stop
                    if ((audioService != null) && (playlist != null)) {
                        boolean serviceMatches = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (serviceMatches && playlist.isCurrentIndex(itemPosition)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass()));
                        }
                    }

                    break;
                }

                case 18: { // rewind
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed;
                        boolean serviceMatches = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (serviceMatches && playlist.isCurrentIndex(itemPosition)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            // The cached resume position is reset to 0 as well, so the row does
                            // not resume from its old position when played again.
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setPosition(playlist.urlAt(itemPosition), 0);
                            }

                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.urlAt(itemPosition), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                case 11: { // download and play
                    if (playlist != null) {
                        final AudioItem item = playlist.itemAt(itemPosition);

                        if (item != null) {
                            // Live streams and uncacheable items are not downloaded. With no bound
                            // cache service the request goes through an intent; AUTOPLAY true
                            // makes AudioCacheServiceReceiver play the row once it is in the
                            // cache.
                            if (item.isCacheable() && !item.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(item.url, false, true);
                                } else {
                                    final Intent intent = new Intent("com.pritetix.aghaniafra7islamiya.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI", item.url);
                                    intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }

                    break;
                }

                case 12: { // download to device
                    if (playlist != null) {
                        final AudioItem item = playlist.itemAt(itemPosition);

                        if (item != null) {
                            if (item.isCacheable() && !item.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(item.url, false, false);
                                } else {
                                    final Intent intent = new Intent("com.pritetix.aghaniafra7islamiya.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI", item.url);
                                    intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }

                    break;
                }

                case 13: {
                    // Cancelling a download needs the bound cache service; without it nothing happens.
                    if ((playlist != null) && (cacheService != null)) {
                        final AudioItem item = playlist.itemAt(itemPosition);

                        if (item != null) {
                            cacheService.cancelDownload(item.url);
                        }
                    }

                    break;
                }

                case 19: { // delete
                    if (playlist != null) {
                        final AudioItem item = playlist.itemAt(itemPosition);

                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.url);
                            } else {
                                final Intent intent = new Intent("com.pritetix.aghaniafra7islamiya.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI", item.url);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                default: {
                    // Unknown groups return the base class result directly, skipping the handled
                    // assignment below.
                    return super.onContextItemSelected(menuItem);
                }
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Returns true unless the device reports that it has no phone.
     */
    private boolean hasTelephony() {
        final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(final Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        state.putString("LastBad7Html", lastHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressVisible);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Monitors when playback progresses. Changes the display according to the
     * current stage.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String name = intent.getAction();

            // Only process broadcasts if the service plays this activity's playlist.
            if (isPlayingPlaylist()) {
                if ("com.pritetix.aghaniafra7islamiya.broadcast.STATE_CHANGED".equals(name)) {
                    final String text = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.STATE");
                    intent.getIntExtra("com.pritetix.aghaniafra7islamiya.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state name: NullPointerException for
                    // null, IllegalArgumentException otherwise.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(text);

                    switch (state) {
                        case Stopped: {
                            // Reset the seek bar.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // A stop clears the title, unless it is the no_track text, which is
                            // left showing.
                            if ((statusText != null) && !statusText
                                    .equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        }

                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        }

                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        }

                        case Paused: {
                            updatePlayPauseButtons(false);

                            // Paused starts the blinking of the elapsed time, and every other
                            // handled state stops it and leaves the text visible.
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }

                            break;
                        }

                        default:
                            break;
                    }

                    // Every state change redraws the rows and runs a cache sync, so the per-row
                    // playing, streaming or paused marks follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    startCacheSync();
                } else if ("com.pritetix.aghaniafra7islamiya.broadcast.POSITION_CHANGED".equals(name)) {
                    if (seekBar != null) {
                        final int position = intent.getIntExtra(
                                "com.pritetix.aghaniafra7islamiya.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.pritetix.aghaniafra7islamiya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(name)) {
                    String metadata = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.NOW_PLAYING_TEXT");
                    String metadataToSet = null;

                    // An empty text shows no_track. A non-empty text arriving while the service is
                    // stopped and the title holds something else clears the title instead, so a
                    // stopped player shows no stale track.
                    if ((metadata != null) && (metadata.length() != 0)) {
                        metadataToSet = metadata;

                        if ((audioService != null)
                                && (audioService.getState() == AudioService.PlaybackState.Stopped)
                                && (statusText != null)
                                && (!statusText.equals(getString(R.string.no_track)))) {
                            metadataToSet = "";
                        }
                    } else {
                        metadataToSet = getString(R.string.no_track);
                    }

                    setTrackTitle(metadataToSet);
                } else if ("com.pritetix.aghaniafra7islamiya.broadcast.TRACK_CHANGED".equals(name)) {
                    // Handled through the change of state to Preparing.
                } else if ("com.pritetix.aghaniafra7islamiya.broadcast.ERROR".equals(name)) {
                    String errorMessage = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Either the playlist has been loaded or it has expanded itself.
     * Now, it is time to retrieve that list and display it (on either case.)
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.pritetix.aghaniafra7islamiya.Audio93052.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist is replaced: the service gets the new list only when
                // it exists and has no list or the same playlist as the old shown one.
                boolean refreshService = true;

                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    refreshService = false;
                }

                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                final Playlist loadedPlaylist = Audio93052_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The loaded list takes the stored modes, so it obeys the user's settings
                    // rather than those saved with the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // Saving again here keeps the stored file current for the next load.
                    savePlaylist();

                    if (refreshService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A service that is paused on this playlist makes the elapsed time blink after
                    // the load, as it would after a connection.
                    if ((audioService != null) && isPlayingPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.pritetix.aghaniafra7islamiya.Audio93052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list could be loaded, so it is built by expansion instead.
                expandPlaylist();
            } else if ("com.pritetix.aghaniafra7islamiya.Audio93052.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Set the expanded playlist in the same way a PLAYLIST_LOADED event does.
                boolean refreshService = true;

                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    refreshService = false;
                }

                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                final Playlist loadedPlaylist = Audio93052_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (refreshService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Update the UI to hide the progress spinners.
                hideRefreshProgress();
            } else if ("com.pritetix.aghaniafra7islamiya.Audio93052.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.pritetix.aghaniafra7islamiya.Audio93052.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                final String s = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.STATUS");

                if (s != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name; only
                    // ERROR_EXPANDING hides the spinner here.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the results of the service that sets ringtones, notification
     * sounds and alarm sounds.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.pritetix.aghaniafra7islamiya.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pritetix.aghaniafra7islamiya.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives broadcasts of the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // A download asked to play on arrival starts once its file is in the cache.
            if (("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
                    && intent.getBooleanExtra("com.pritetix.aghaniafra7islamiya.extra.AUTOPLAY", false)
                    && (playlist != null)) {
                // A URL not in the list gives -1 and nothing plays; the rows are still redrawn
                // below.
                final int index = playlist.indexOfUrl(intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI"));

                if (index != -1) {
                    playTrackAt(index);
                }
            }

            // Show the entry's new state.
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Brings cache entries in line with the shown list and the service, reading the activity's
     * fields from a background thread; it returns true when any entry changed, and the rows are
     * then redrawn.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio93052 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean repaintList = false;

            // Without a list or a bound cache service the pass does nothing and returns false.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean downloadFiles = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    final boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands for the current
                    // track, and the playingPlaylist guard below keeps every row from being
                    // treated as playing.
                    final AudioItem currentTrack = playingPlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int n = activity.playlist.size();

                    // The loop checks isCancelled on every row, so a replaced or stopped pass ends
                    // early.
                    for (int i = 0; (i < n) && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.itemAt(i);

                        if (item != null) {
                            final String fileName = item.url;
                            final boolean isCurrentItem = item.isSameTrack(currentTrack);

                            if (activity.cacheService.contains(fileName)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(fileName);

                                if (cacheItem.downloaded) {
                                    // With the cache disabled every downloaded entry fails this
                                    // check, so all of them are marked not saved.
                                    boolean fileOk = cacheEnabled && activity.isFileCached(fileName);

                                    if (!fileOk) {
                                        // The file is gone, so the item is no longer downloaded.
                                        activity.cacheService.setSaved(fileName, false);
                                        repaintList = true;
                                    }
                                }

                                final CacheItem.CacheState itemState = cacheItem.state;

                                // Queued entries are downloaded only when automatic download is
                                // on; playing or streaming marks are reset to STOPPED on any row
                                // that is not the current one.
                                if (downloadFiles && (itemState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING) ||
                                        (itemState == CacheItem.CacheState.STREAMING)) {
                                    if (playingPlaylist && isCurrentItem) {
                                        // Do nothing. The item is still being played.
                                    } else {
                                        activity.cacheService.setState(fileName, CacheItem.CacheState.STOPPED);
                                        repaintList = true;
                                    }
                                }
                            }

                            // The current row of the playing list is marked STREAMING or PLAYING
                            // while playback runs, and PAUSED when the service is paused.
                            if (playingPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(fileName, CacheItem.CacheState.STREAMING);
                                        repaintList = true;
                                    } else {
                                        activity.cacheService.setState(fileName, CacheItem.CacheState.PLAYING);
                                        repaintList = true;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.cacheService.setState(fileName, CacheItem.CacheState.PAUSED);
                                        repaintList = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service only the downloaded-file check runs, and no
                    // playback states change.
                    final int n = activity.playlist.size();

                    for (int i = 0; (i < n) && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.itemAt(i);

                        if (item != null) {
                            final String fileName = item.url;

                            if (activity.cacheService.contains(fileName)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(fileName);

                                if (cacheItem.downloaded) {
                                    boolean fileOk = cacheEnabled && activity.isFileCached(fileName);

                                    if (!fileOk) {
                                        // The file is gone, so the item is no longer downloaded.
                                        activity.cacheService.setSaved(fileName, false);
                                        repaintList = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(repaintList);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean repaintList = (Boolean) result;

            // Repaints only when the pass changed something and was not cancelled, and only if the
            // list view still exists.
            if (!isCancelled() && repaintList && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
