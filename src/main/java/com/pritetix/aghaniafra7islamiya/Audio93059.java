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

/**
 * The activity is also the adapter's track click and context menu listener, so row taps arrive in
 * onTrackClick and row menus are built in onCreateTrackContextMenu, with each added item carrying
 * the track index as its item id.
 */
public class Audio93059 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.ContextMenuListener {

    protected RecyclerView recyclerView;
    /**
     * Kept so refreshList can scroll to the saved "listIndex" and savePlaylistState can read the
     * first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected void onToolbarSwatchReady(int actionBarColor, int statusBarColor) {
        // -1 means no swatch color came back, so the controls keep their background;
        // applyToolbarColors then falls back to the toolbar theme when statusBarColor is also -1.
        if(actionBarColor != -1) {
            toolbarSwatchColor = actionBarColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(statusBarColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to one static checker shared by all instances, passing the string "material"
        // as it stands.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource, so changing the parent screen
        // means editing that array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The body is empty and super is not called, so any leave-hint handling in the superclass does
     * not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio93059_activity_title);

        // Inflate the music controls into their placeholder.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // With no stub found, inflation is skipped and the findViewById calls below return
        // whatever the layout holds, each guarded by a null check.
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id set in its own layout instead of taking
            // one from the stub.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflatedStub = stub.inflate();
            // inflate returns the inflated root; a null result hides the stub instead.
            if(inflatedStub == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached in their fields, so each is looked up only when null;
        // the same lazy lookup is repeated in updatePlayPauseButtons.
        if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) playButton.setOnClickListener(this);
        if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) pauseButton.setOnClickListener(this);
        // Prev, next, shuffle and repeat all route to onClick, which tells them apart by view id.
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null) repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Fixed size helps optimization since the contents of one item can't change the
        // layout size of the full recycler view.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an app name resource id that has not been looked up yet.
        if(appNameResId == -1) appNameResId = AppInfo.getAppNameResId(this);

        // Becomes true when the restored state shows the info dialog open or a lookup in progress;
        // in that case loadPlaylist below is given a max age of 0 instead of 86400000.
        boolean trackInfoPending = false;

        // The keys read here are the ones written in onSaveInstanceState, so a key renamed in one
        // place must be renamed in the other.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null parcelable means the activity went away while the wait dialog was looking
            // up info, so the lookup is treated as pending.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when the key is missing, which is the case when the info dialog was
            // not showing at save time.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                // setTrackTitle both stores the text back into statusText and shows it, so the
                // title survives further recreations.
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // The restored flags decide whether the refresh menu item and its spinner come back in
            // onCreateOptionsMenu.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // refreshPending is read by refreshList and the player connection to start track 0;
        // clearing it here means a new instance starts without that request.
        refreshPending = false;

        // When the manager is idle, the playlist is either loaded through it or built here; when
        // it is busy, no new request is sent and the screen waits for its broadcast.
        if(!Audio93059_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                this, R.array.Audio93059_track_types, R.array.Audio93059_track_files);
            // Expandable playlists are read asynchronously: the manager answers with
            // PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
            if(playlistExpandable) {
                needRefreshAction = true;
                // With nothing to restore, 86400000 is sent as the max age; a shown or pending
                // info lookup sends 0.
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            }
            else {
                // A fixed playlist is built synchronously from four parallel resource arrays
                // (files, titles, descriptions, types) and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same name, source, modes and class name are set in expandPlaylist, so both
                // paths describe the same playlist.
                builder.name = "Audio93059/playlist_523727_550641_93059";
                builder = builder.fromResources(
                    this, R.array.Audio93059_track_files, R.array.Audio93059_track_titles,
                    R.array.Audio93059_track_descriptions, R.array.Audio93059_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from shared preferences, so the user's last choice applies to a
                // freshly built list.
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else {
            // Only a fresh start recomputes expandability here; after recreation the restored
            // value is kept.
            if(savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio93059_track_types, R.array.Audio93059_track_files);
            }
            // An expansion already running gets its spinner back; it is hidden again when
            // PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
            if(Audio93059_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager)getSystemService(
            Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null, in which case displayRotation stays at -1.
        if(d != null) {
            displayRotation = d.getRotation();
        }

        // Passing -1 makes the colors come from the toolbar theme until onToolbarSwatchReady
        // supplies a swatch.
        applyToolbarColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on every start so a changed preference applies after returning to this screen.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // serviceBindRequested blocks a second bind while the first is waiting for
        // onServiceConnected; onStop clears both flags after unbinding.
        if(!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The bind intent carries the START action and PLAYER_TYPE 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent playerChangeIntent = new Intent(
                "com.pritetix.aghaniafra7islamiya.audio.action.START", null, this, AudioService.class);
            playerChangeIntent.putExtra("com.pritetix.aghaniafra7islamiya.extra.PLAYER_TYPE", 0);
            bindService(playerChangeIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheServiceBound) {
            // The cache connection's callback sets cacheServiceBound, points the service at its
            // file and starts a cache sync.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and sets the field back to null, so start and stop stay paired.
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.pritetix.aghaniafra7islamiya.broadcast.STATE_CHANGED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.broadcast.POSITION_CHANGED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.broadcast.TRACK_CHANGED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.broadcast.ERROR");
            // The filters add CATEGORY_DEFAULT; a broadcast matches only if each of its own
            // categories is in the filter, and one with no categories matches.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.pritetix.aghaniafra7islamiya.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pritetix.aghaniafra7islamiya.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Cache broadcasts drive autoplay after a download and a redraw of the list rows.
        if(cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.DELETED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        // The manager's five broadcasts carry the results of the load, save and expand requests
        // this activity sends.
        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.pritetix.aghaniafra7islamiya.Audio93059.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.Audio93059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.Audio93059.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.Audio93059.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.Audio93059.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // audioService may still be null here, which leaves the seek bar disabled until the
        // connection callback calls setupSeekBar again.
        setupSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written through the manager on stop, unless the manager
        // reports that it is already saving or expanding.
        if(playlistExpandable && !Audio93059_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // A running sync holds this activity and redraws its adapter on completion, so it is
        // cancelled; onPostExecute checks isCancelled before redrawing.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind that was requested but never connected, since bindService
        // already registered the connection.
        if(serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if(cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if(cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Both views are dropped so setTrackTitle and setupSeekBar look them up again after the
        // next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The blinking of a paused time stops with the screen.
        blinkTask.stop();
        // A running lookup is cancelled and the pending item cleared so no result is handled for a
        // destroyed activity.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // audioService is only cleared here; onServiceDisconnected resets serviceBound but keeps
        // the reference.
        audioService = null;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are re-synced on restart, from the status the manager
        // recorded.
        if(playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio93059_PlaylistManager.readStatus(this);
            // EXPANDED status runs the expansion again, while SAVED reloads the saved file with
            // the 86400000 max age.
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled the item is pinned to the toolbar with its icon; otherwise it is
        // removed from the menu.
        if(shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept only while the refresh action is wanted; showRefreshProgress
        // tests it for null.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed set progressPending, and is shown now
            // that the item exists.
            if(progressPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            // The shared text prefers the service's now playing text, unless it is the no-track
            // placeholder, followed by the current item's url. It falls back to the playlist's
            // current item, and finally to a line with the app name, so the text is never empty.
            case R.id.share: {
                String currentText = "";
                String trackName;
                if(audioService != null && audioService.hasTrack()) {
                    trackName = audioService.getNowPlayingText();
                    if(trackName != null && trackName.length() > 0 &&
                        !trackName.equals(getString(R.string.no_track))) {
                        currentText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasUrl()) {
                        // A space separates the title text from the url; with no usable title the
                        // url alone is shared.
                        if(currentText.length() > 0) currentText += " ";
                        currentText += currentItem.url;
                    }
                }
                else if(playlist != null && playlist.currentIndex() != -1) {
                    currentText = buildNowPlayingText(playlist.currentItem());
                }
                if(currentText.length() == 0) {
                    // Make sure there's some text to share.
                    currentText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, currentText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop: {
                // The stop action and service class are taken from the bound service; with no
                // service nothing is sent.
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position and player state are saved before the playlist is replaced
                // by the expansion result.
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            }

            // handled stays false in both shuffle cases, so after setting the mode the item also
            // goes to super.onOptionsItemSelected.
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                // The repeat items count as handled only with a playlist; without one they go to
                // super and the mode is left unchanged.
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.goto_current_track: {
                // This item only shows a toast; it does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marked true when the instance is kept across a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving in onPause records the scroll position and current track even if the activity is
        // then killed.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Written only when a lookup is pending, so getParcelable in onCreate returns null
        // otherwise.
        if(pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise
        // TrackInfoScrollY is not written and onCreate reads 0.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if(scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // This flag lets a spinner requested before the menu existed survive recreation and
        // reappear in onCreateOptionsMenu.
        state.putBoolean("StartProgressWhenActionReady", progressPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onActivityResult(
        int requestCode, int resultCode, Intent data) {

        // The result code is not used; the grant is checked again with canWriteSettings.
        if(requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if(canWriteSettings()) {
                // pendingPermissionRequest holds the request code and pendingPermissionIndex holds
                // the track index. Both are -1 when nothing is pending.
                if(pendingPermissionRequest != -1 && pendingPermissionIndex != -1) {
                    // The flow continues to the storage permission step with the saved code and
                    // index.
                    checkStoragePermissionThenSet(pendingPermissionRequest, pendingPermissionIndex);
                }
            }
            else {
                // Permission was not granted, so drop the pending request.
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The three request codes map to RingtoneManager types, and on a grant setAsSound runs for the
     * track index kept in pendingPermissionIndex. The pending pair is cleared afterwards in every
     * case, including denial and codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults) {

        // A denial is ignored; on success the pending action is carried out.
        switch(requestCode) {
            case REQUEST_CODE_SET_AS_RINGTONE:
            case REQUEST_CODE_SET_AS_NOTIFICATION_SOUND:
            case REQUEST_CODE_SET_AS_ALARM_SOUND: {
                // An empty grantResults array, which the platform delivers when the request is
                // interrupted, is treated like a denial.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int type;
                    switch(requestCode) {
                        // default is stacked on the ringtone case, which keeps type definitely
                        // assigned before setAsSound; the outer switch already limits requestCode
                        // to the three codes.
                        default:
                        case REQUEST_CODE_SET_AS_RINGTONE: {
                            type = RingtoneManager.TYPE_RINGTONE;
                            break;
                        }
                        case REQUEST_CODE_SET_AS_NOTIFICATION_SOUND: {
                            type = RingtoneManager.TYPE_NOTIFICATION;
                            break;
                        }
                        case REQUEST_CODE_SET_AS_ALARM_SOUND: {
                            type = RingtoneManager.TYPE_ALARM;
                            break;
                        }
                    }
                    // pendingPermissionIndex still holds the index recorded by
                    // checkStoragePermissionThenSet when the request began.
                    setAsSound(pendingPermissionIndex, type);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                             public void onClick(
                                 DialogInterface dialog, int which) {
                                 // OK and cancel both clear showingTrackInfo, so a later
                                 // recreation does not reopen the dialog.
                                 showingTrackInfo = false;
                             }
                         }
                ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }
                ).create();
                break;
            }

            case DIALOG_WAIT_FOR_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog, so the next
                        // showDialog builds and prepares a new one; with no task running, the
                        // dialog is only dismissed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(Audio93059.DIALOG_WAIT_FOR_TRACK_INFO);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Preparation fills the dialog from the trackInfo fields each time it is shown, not once
        // when it is created.
        if(id == Audio93059.DIALOG_TRACK_INFO) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(textView != null) {
                    // A null or empty title shows the track_has_no_title string.
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each of the artist, album, year, shoutcast and description sections has a
                // heading, a line view and a text view, all shown when its string is non-empty and
                // all hidden otherwise; any view missing from the layout is skipped.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView contentView = (TextView)trackInfoView.findViewById(
                    R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(heading != null) heading.setVisibility(View.VISIBLE);
                    if(line != null) line.setVisibility(View.VISIBLE);
                    if(contentView != null) {
                        contentView.setText(trackInfoArtist);
                        contentView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading != null) heading.setVisibility(View.GONE);
                    if(line != null) line.setVisibility(View.GONE);
                    if(contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                contentView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(heading != null) heading.setVisibility(View.VISIBLE);
                    if(line != null) line.setVisibility(View.VISIBLE);
                    if(contentView != null) {
                        contentView.setText(trackInfoAlbum);
                        contentView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading != null) heading.setVisibility(View.GONE);
                    if(line != null) line.setVisibility(View.GONE);
                    if(contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                contentView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(heading != null) heading.setVisibility(View.VISIBLE);
                    if(line != null) line.setVisibility(View.VISIBLE);
                    if(contentView != null) {
                        contentView.setText(trackInfoYear);
                        contentView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading != null) heading.setVisibility(View.GONE);
                    if(line != null) line.setVisibility(View.GONE);
                    if(contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                contentView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(heading != null) heading.setVisibility(View.VISIBLE);
                    if(line != null) line.setVisibility(View.VISIBLE);
                    if(contentView != null) {
                        contentView.setText(trackInfoShoutcast);
                        contentView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading != null) heading.setVisibility(View.GONE);
                    if(line != null) line.setVisibility(View.GONE);
                    if(contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionView = (TextView)trackInfoView.findViewById(
                    R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(heading != null) heading.setVisibility(View.VISIBLE);
                    if(line != null) line.setVisibility(View.VISIBLE);
                    if(descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posted so the scroll runs after the dialog content is laid out;
                            // trackInfoScrollY is the offset saved in onSaveInstanceState, or 0
                            // after showTrackInfo opens a new result.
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
                    if(heading != null) heading.setVisibility(View.GONE);
                    if(line != null) line.setVisibility(View.GONE);
                    if(descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }

        else if(id == Audio93059.DIALOG_WAIT_FOR_TRACK_INFO) {
            // Preparing the wait dialog is what starts the lookup for pendingTrackItem; the result
            // is delivered through callbacks that clear the task fields.
            if(pendingTrackItem != null) {
                // Live streams get their info from the stream's metadata.
                if (pendingTrackItem.source.isLive()) {
                    // A null url, or one equal to lastBadHtml, skips the network lookup and opens
                    // the info dialog with empty metadata.
                    if(hasNewHtml(pendingTrackItem.url)) {
                        final AudioItem item = pendingTrackItem;
                        final TrackResultCallback listener = new TrackResultCallback(this, item);
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            public void onComplete(TrackMetadata metadata) {
                                // A failed lookup is reported, and its url is kept in lastBadHtml.
                                if(metadata == null) {
                                    listener.onError(item.url, -1);
                                    handler.post(new TrackInfoErrorTask(Audio93059.this));
                                }
                                // onResult receives the metadata in both cases, so a null result
                                // is passed to it after the error is reported.
                                listener.onResult(metadata);
                            }
                        };
                        trackInfoTask = new MetadataTask(callback);
                        // Through the base-typed field the argument array is passed as it is, so it
                        // must already be of the task's own type.
                        trackInfoTask.execute(new String[]{pendingTrackItem.url});
                    }
                    else {
                        showTrackInfo(pendingTrackItem, TrackMetadata.empty());
                    }
                }

                else {
                    final AudioItem item = pendingTrackItem;
                    // A file's own tags fill artist, album and year. A failed lookup is reported
                    // and still opens the info dialog, with the item's own fields only. Dialog
                    // calls are posted to handler, which was created on the main thread.
                    final TrackInfoCallback callback = new TrackInfoCallback() {
                        public void onComplete(TrackMetadata metadata) {
                            // Clearing both fields first lets a new lookup start and keeps
                            // onSaveInstanceState from saving a finished request.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if(metadata != null) {
                                // Only artist, album and year are copied from the tags into the
                                // TrackInfo.
                                TrackInfo info = new TrackInfo();
                                info.artist = metadata.getArtist();
                                info.album = metadata.getAlbum();
                                info.year = metadata.getYearString();
                                new TrackInfoLoadedCallback(Audio93059.this, item).onTrackInfo(info);
                            }
                            else if(handler != null) {
                                handler.post(new TrackInfoErrorTask(Audio93059.this));
                                handler.post(new TrackInfoReadyTask(Audio93059.this, item));
                            }
                        }
                    };

                    // Assets are read through a file descriptor, while any other url is looked up
                    // by RemoteInfoTask from the url string.
                    if(item.isAsset()) {
                        trackInfoTask = new AssetInfoTask(callback);
                        try {
                            String path = item.url;
                            // Asset urls are relative to the playlist folder. For example, folder
                            // "music" and url "a.mp3" open "music/a.mp3"; a null or empty folder
                            // leaves the url as it is.
                            // A dialog restored after a turn can come before the list is loaded again.
                            if(playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                path = playlist.folder + "/" + path;
                            }
                            // openFd throws IOException when the path does not exist, and also for
                            // an asset stored compressed in the package.
                            AssetFileDescriptor assetDescriptor = getAssets().openFd(path);
                            trackInfoTask.execute(new AssetFileDescriptor[]{assetDescriptor});
                        }
                        catch(IOException e) {
                            e.printStackTrace();

                            // This failure clears the fields and posts the error task and
                            // TrackInfoReadyTask for the item, in that order, just as a null
                            // callback result does.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if(handler != null) {
                                handler.post(new TrackInfoErrorTask(this));
                                handler.post(new TrackInfoReadyTask(this, item));
                            }
                        }
                    }
                    else {
                        trackInfoTask = new RemoteInfoTask(callback);
                        trackInfoTask.execute(new String[]{item.url});
                    }
                }
            }

            else {
                // With no item to look up, the wait dialog is removed and the error shown in a
                // posted call after this prepare step returns.
                if(handler != null) {
                    handler.post(new TrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entry that matches the stored mode. Unknown modes fall back to sequential
     * and repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem sub = menu.findItem(R.id.shuffle_mode);
        if(sub != null) {
            SubMenu shuffleMenu = sub.getSubMenu();
            if(shuffleMenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                int checkedItemId;
                switch(mode) {
                    default:
                    case SEQUENTIAL: {
                        checkedItemId = R.id.shuffle_mode_off;
                        break;
                    }

                    case SHUFFLE: {
                        checkedItemId = R.id.shuffle_mode_on;
                        break;
                    }
                }

                MenuItem theItem = shuffleMenu.findItem(checkedItemId);
                if(theItem != null) {
                    theItem.setChecked(true);
                }
            }
        }

        sub = menu.findItem(R.id.repeat_mode);
        if(sub != null) {
            SubMenu repeatMenu = sub.getSubMenu();
            if(repeatMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int checkedItemId;
                switch(mode) {
                    default:
                    case OFF: {
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                    }

                    case ALL_TRACKS: {
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    }

                    case ONE_TRACK: {
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    }
                }

                MenuItem theItem = repeatMenu.findItem(checkedItemId);
                if(theItem != null) {
                    theItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private boolean serviceHoldsCurrentPlaylist() {
        // Many controls act on the service only through this check: seeking, prev and next, the
        // play and pause buttons, and every broadcast handled by AudioServiceReceiver.
        return audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The reply comes as a manager broadcast: PLAYLIST_LOADED hands over the file's playlist,
        // and PLAYLIST_NOT_LOADED starts expandPlaylist.
        Intent loadIntent = new Intent(
            "com.pritetix.aghaniafra7islamiya.Audio93059.PlaylistManager.action.LOAD", null, this,
            Audio93059_PlaylistManager.class);
        loadIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME",
            "Audio93059_playlist.json");
        // The max age travels as a long extra; callers pass 86400000 or 0.
        loadIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(loadIntent);
    }

    private void expandPlaylist() {
        // The application context is used for the intent, and the manager also receives the
        // resource array ids needed to fill the list.
        Intent expandIntent = new Intent(
            "com.pritetix.aghaniafra7islamiya.Audio93059.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio93059_PlaylistManager.class);
        // The builder gives the manager a playlist with only its name, source, modes and class;
        // the tracks come from the resource arrays named in the extras.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio93059/playlist_523727_550641_93059";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();
        // The playlist is placed in the manager's static current playlist before the service
        // starts; PlaylistManagerReceiver later reads the finished list from that same static
        // field.
        Audio93059_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio93059_track_files);
        expandIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio93059_track_titles);
        expandIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio93059_track_descriptions);
        expandIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio93059_track_types);
        expandIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME",
            "Audio93059_playlist.json");
        // SAVE_AFTER_EXPANDING is set to true; the EXPANDED handler, unlike the LOADED one, does
        // not call savePlaylist itself.
        expandIntent.putExtra(
            "com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR broadcast with ERROR_EXPANDING
        // status arrives.
        showRefreshProgress();
    }

    /**
     * Both callers assign the loaded list to playlist before calling this, so playlist and loaded
     * are the same object here; with no bound service or a null list nothing happens.
     */
    private void applyLoadedPlaylist(Playlist loaded) {
        if(audioService != null && loaded != null) {
            Playlist current = audioService.getPlaylist();
            if(current != null) {
                Playlist.logState();
                // A service list that already matches keeps the loaded index as it is; a different
                // playlist makes the method return before the service's list is replaced.
                if(!current.matches(playlist)) {
                    if(!current.isSamePlaylist(loaded)) {
                        // The service is playing another playlist; leave it alone.
                        return;
                    }
                    int currentIndex = current.currentIndex();
                    // The service's own index can be stale (-1, or pointing at a different item
                    // than the one it reports as current), so the playing item is searched for in
                    // the loaded list instead: first by item, then by indexOfUrl with the item's
                    // url. An index that is still -1 or out of range leaves the loaded playlist's
                    // index as it was.
                    if (currentIndex == -1 ||
                        !AudioItem.sameTrack(current.itemAt(currentIndex), audioService.getCurrentItem())) {
                        // Find the track the service is playing in the loaded playlist.
                        AudioItem playing = audioService.getCurrentItem();
                        // Example: the service's index 3 points at an item other than the one it
                        // is playing, which sits at position 5 of the loaded list; indexOf returns
                        // 5 and the loaded list's current index becomes 5.
                        if (playing != null) {
                            currentIndex = loaded.indexOf(playing);
                            if (currentIndex == -1) {
                                currentIndex = loaded.indexOfUrl(
                                    playing.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (loaded.isValidIndex(currentIndex)) {
                        loaded.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied over so savePlaylistState stores the service's real
                // state for this list.
                loaded.playbackState = audioService.getState();
            }

            // The service takes the loaded list when it had none, matched it, or held the same
            // playlist; startIndex is reset to 0, as every hand-over in this activity does.
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    private void setupSeekBar() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if(seekBar != null) {
            // The bar is live only while the bound service holds this same playlist; otherwise it
            // is disabled.
            boolean enabled = audioService != null && serviceHoldsCurrentPlaylist();
            if(enabled) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed from the service only when trackTitleView has been
                    // dropped, as onStop and playTrackAt do.
                    if(trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    // -1 from getPosition or getDuration means no value, and the text shows 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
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
                        // progressUpdater then reposts itself every 1000 ms while the service
                        // keeps playing.
                        seekBar.postDelayed(
                            progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; setProgress calls from the updater and
                        // broadcasts also reach this listener, with fromUser false.
                        if(fromUser && audioService != null) {
                            // The service check is repeated because the service may have switched
                            // playlists since the listener was set; the time text still follows
                            // the thumb.
                            if (serviceHoldsCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                // The buttons are synced here as well, so each connection or Playing broadcast
                // brings them in line.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void setCurrentTimeText(String s) {
        // Views are found on first use and cached in fields; onStop does not clear these two.
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private void setTrackTitle(String s) {
        // statusText is set even when the view is missing, so the text is still saved and restored
        // across recreation.
        statusText = s;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The play button shows unless the service is playing this very playlist. Example: playing
        // is true but the service holds another playlist, so play stays visible and pause hidden.
        final boolean playbutton = !playing || !serviceHoldsCurrentPlaylist();
        if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) {
            if(playbutton) playButton.setVisibility(View.VISIBLE);
            else playButton.setVisibility(View.GONE);
        }
        if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) {
            if(playbutton) pauseButton.setVisibility(View.GONE);
            else pauseButton.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekAndTime() {
        if(seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        // Used when playback stops, returning the bar to 0 and the time to 0:00.
        if(seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    @Override
    public void onClick(View v) {
        if(v != null) {
            final int id = v.getId();
            if(id == R.id.play) {
                // Play hands the activity's playlist to the service and asks it to start at the
                // playlist's current index, or 0 without a playlist.
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    playIntent.putExtra("com.pritetix.aghaniafra7islamiya.extra.TRACK_INDEX",
                        playlist != null ? playlist.currentIndex() : 0);
                    playIntent.putExtra("com.pritetix.aghaniafra7islamiya.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            }
            else if(id == R.id.pause) {
                if(audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
                }
            }
            else if(id == R.id.stop) {
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
            }
            else if(id == R.id.prev) {
                // When the service plays this list the move is sent to it; otherwise only the
                // local playlist index changes and the rows are redrawn.
                if (serviceHoldsCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass()));
                } else {
                    if(playlist != null) {
                        // Move the index back so it's ready when the user taps play.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(id == R.id.next) {
                if (serviceHoldsCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
                } else {
                    if(playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes and shows a toast naming the new one.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = loadRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
                switch(mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onTrackClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1) for a row no longer bound, are
        // ignored.
        if(index >= 0) {
            playTrackAt(index);
        }
    }

    private void playTrackAt(int index) {
        if(playlist != null) {
            // The index is set even when no service is bound, so a later play starts from it.
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        // The adapter item is only used to confirm that the row exists before the service is told
        // to play.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            // TRACK_INDEX carries the tapped row's index, the same index just set on the playlist.
            intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the title view makes setupSeekBar fetch the now playing text again.
            trackTitleView = null;
            // Without a bound service the play intent is also used to bind it, and setupSeekBar
            // then runs from onServiceConnected.
            if(!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                setupSeekBar();
            }
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Each added item uses the track index as its item id and a GROUP constant as its group,
        // which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.itemAt(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item, whose title then heads the
                // menu.
                menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also needs telephony; the other entries depend only on their enabled flags.
            if(ringtoneMenuEnabled && hasTelephony()) {
                menu.add(GROUP_SET_AS_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationMenuEnabled) {
                menu.add(GROUP_SET_AS_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmMenuEnabled) {
                menu.add(GROUP_SET_AS_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareMenuEnabled) {
                menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem forItem) {
        boolean handled = false;
        // The item id is the track index; -1 goes straight to super.
        int index = forItem.getItemId();
        if(index != -1) {
            // Each group marks the item handled even when its action is skipped, so super sees
            // only unknown groups.
            switch(forItem.getGroupId()) {
                case GROUP_SET_AS_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        // Setting a sound passes two gates: write settings first, asked for
                        // through requestWriteSettingsPermission when missing, then storage
                        // permission in checkStoragePermissionThenSet.
                        if(canWriteSettings()) {
                            checkStoragePermissionThenSet(
                                REQUEST_CODE_SET_AS_RINGTONE, index);
                        }

                        else {
                            requestWriteSettingsPermission(
                                REQUEST_CODE_SET_AS_RINGTONE, index);
                        }
                    }
                    handled = true;
                    break;
                }

                case GROUP_SET_AS_NOTIFICATION_SOUND: {
                    if (notificationMenuEnabled) {
                        if(canWriteSettings()) {
                            checkStoragePermissionThenSet(
                                REQUEST_CODE_SET_AS_NOTIFICATION_SOUND, index);
                        }
                        else {
                            requestWriteSettingsPermission(
                                REQUEST_CODE_SET_AS_NOTIFICATION_SOUND, index);
                        }
                    }
                    handled = true;
                    break;
                }

                case GROUP_SET_AS_ALARM_SOUND: {
                    if (alarmMenuEnabled) {
                        if(canWriteSettings()) {
                            checkStoragePermissionThenSet(
                                REQUEST_CODE_SET_AS_ALARM_SOUND, index);
                        }
                        else {
                            requestWriteSettingsPermission(
                                REQUEST_CODE_SET_AS_ALARM_SOUND, index);
                        }
                    }
                    handled = true;
                    break;
                }

                case GROUP_DOWNLOAD: {
                    if(playlist != null) {
                        final AudioItem playlistItem = playlist.itemAt(index);
                        // Only cacheable, non-live items can be downloaded.
                        if(playlistItem != null && playlistItem.isCacheable() && !playlistItem.source.isLive()) {
                            // The bound service is called directly; otherwise a DOWNLOAD intent
                            // with AUTOPLAY true starts it, and AudioCacheServiceReceiver plays
                            // the track when DOWNLOADED or ALREADY_IN_CACHE comes back with that
                            // flag.
                            if(cacheService != null) {
                                cacheService.download(playlistItem.url, false, true);
                            }
                            else {
                                Intent intent = new Intent(
                                    "com.pritetix.aghaniafra7islamiya.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI",
                                    playlistItem.url);
                                intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                case GROUP_BACKGROUND_DOWNLOAD: {
                    if(playlist != null) {
                        final AudioItem playlistItem = playlist.itemAt(index);
                        if(playlistItem != null && playlistItem.isCacheable() && !playlistItem.source.isLive()) {
                            if(cacheService != null) {
                                // Same as GROUP_DOWNLOAD, but the bound call passes false where
                                // that case passes true and the intent's AUTOPLAY is false, so
                                // nothing plays on arrival.
                                cacheService.download(playlistItem.url, false, false);
                            }
                            else {
                                Intent intent = new Intent(
                                    "com.pritetix.aghaniafra7islamiya.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI",
                                    playlistItem.url);
                                intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                case GROUP_SHARE: {
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if(playlist != null) {
                            AudioItem playlistItem = playlist.itemAt(index);
                            if(playlistItem != null) {
                                String currentText = buildNowPlayingText(playlistItem);
                                if(currentText.length() == 0) {
                                    // Make sure there's some text to share.
                                    currentText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, currentText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                }

                case GROUP_TRACK_INFO: {
                    if(playlist != null) {
                        final AudioItem playlistItem = playlist.itemAt(index);
                        if (playlistItem != null) {
                            playlistItem.source.isLive();
                            // The item is parked in pendingTrackItem and the wait dialog shown;
                            // onPrepareDialog then starts the lookup for it.
                            pendingTrackItem = playlistItem;
                            showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                }

                case GROUP_CANCEL_DOWNLOAD: {
                    if (playlist != null && cacheService != null) {
                        final AudioItem playlistItem = playlist.itemAt(index);
                        if (playlistItem != null) {
                            cacheService.cancelDownload(playlistItem.url);
                        }
                    }
                    handled = true;
                    break;
                }

                case GROUP_EXPLICIT_PLAY: {
                    playTrackAt(index);
                    handled = true;
                    break;
                }

                case GROUP_IMPLICIT_PLAY: {
                    playTrackAt(index);
                    handled = true;
                    break;
                }

                case GROUP_PAUSE: {
                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current track.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                    }
                    handled = true;
                    break;
                }

                case GROUP_STOP: {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                    }
                    handled = true;
                    break;
                }

                case GROUP_RESET_STATE: {
                    boolean updated = false;
                    if (audioService != null && playlist != null) {
                        // For the current track of the service's list the player seeks to 0 and
                        // the cache position is reset; for any other row only the saved cache
                        // position is reset, which needs the cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.urlAt(index), 0);
                            }
                            updated = true;
                        }
                        else if(cacheService != null) {
                            cacheService.setPosition(playlist.urlAt(index), 0);
                            updated = true;
                        }
                        // The rows are redrawn only when a position was actually reset.
                        if(updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                case GROUP_DELETE: {
                    if(playlist != null) {
                        final AudioItem playlistItem = playlist.itemAt(index);
                        if (playlistItem != null) {
                            // Deletes through the bound cache service, or sends a DELETE intent
                            // when it is not bound; the DELETED broadcast then redraws the rows.
                            if(cacheService != null) {
                                cacheService.deleteCachedFile(playlistItem.url);
                            }
                            else {
                                Intent intent = new Intent(
                                    "com.pritetix.aghaniafra7islamiya.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI",
                                    playlistItem.url);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                default: {
                    handled = super.onContextItemSelected(forItem);
                    break;
                }
            }
        }
        else {
            handled = super.onContextItemSelected(forItem);
        }
        return handled;
    }

    private void showToast(String msg) {
        if(msg != null && msg.length() > 0) {
            // One Toast is created and reused, so a new message replaces the shown text instead of
            // queuing another toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.pritetix.aghaniafra7islamiya.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pritetix.aghaniafra7islamiya.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.pritetix.aghaniafra7islamiya.Audio93059.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
                // Hand the loaded playlist to the service only if it has none or the same one.
                boolean syncServiceAndActivity = true;
                // Decided before playlist is replaced: sync is off without a service, or when the
                // service holds a list that is not the same as the one currently shown.
                if (audioService == null || (audioService.getPlaylist() != null
                    && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    syncServiceAndActivity = false;
                }

                // Modes from preferences override those stored with the loaded list.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loaded = Audio93059_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The loaded list, with the stored modes applied, is written back through the
                    // manager.
                    savePlaylist();
                    if(syncServiceAndActivity) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    setupSeekBar();
                    // A service left paused on this list restarts the blinking time after the
                    // reload.
                    if (audioService != null && serviceHoldsCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }

            else if("com.pritetix.aghaniafra7islamiya.Audio93059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                // No saved list was usable, so the tracks are built through the manager, which
                // answers with PLAYLIST_EXPANDED.
                expandPlaylist();
            }

            else if("com.pritetix.aghaniafra7islamiya.Audio93059.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
                boolean syncServiceAndActivity = true;
                if (audioService == null || (audioService.getPlaylist() != null
                    && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    syncServiceAndActivity = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loaded = Audio93059_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if(syncServiceAndActivity) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshProgress();
            }

            else if(!"com.pritetix.aghaniafra7islamiya.Audio93059.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)
                && "com.pritetix.aghaniafra7islamiya.Audio93059.PlaylistManager.broadcast.ERROR"
                .equals(action)) {
                // PLAYLIST_SAVED needs no handling; for ERROR the STATUS extra holds a
                // PlaylistStatus name, and valueOf throws IllegalArgumentException for a name that
                // is not a constant.
                String encoded = intent.getStringExtra(
                    "com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.STATUS");
                if(encoded != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(encoded);
                    switch(status) {
                        // Only ERROR_EXPANDING is acted on, by hiding the refresh spinner; other
                        // statuses are ignored.
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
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
            if(("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
                && intent.getBooleanExtra("com.pritetix.aghaniafra7islamiya.extra.AUTOPLAY", false) && playlist != null) {
                // indexOfUrl returns -1 when the url is no longer in the list, and then nothing is
                // played.
                int index = playlist.indexOfUrl(intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI"));
                if(index != -1) {
                    playTrackAt(index);
                }
            }
            // Show the entry's new state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the bound service holds this playlist, so a different
            // list playing does not change this screen.
            if(serviceHoldsCurrentPlaylist()) {
                if("com.pritetix.aghaniafra7islamiya.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.STATE");
                    intent.getIntExtra("com.pritetix.aghaniafra7islamiya.extra.PLAYER_TYPE", 0);
                    // The state extra must be the name of an AudioService.PlaybackState constant.
                    switch(AudioService.PlaybackState.valueOf(state)) {
                        case Preparing: {
                            if(audioService != null) {
                                // Preparing shows the pause button, ends any blinking and resets
                                // the bar and time for the new track.
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Stopped: {
                            // Stopped clears the title, except when it shows the no_track string,
                            // which is left in place.
                            resetSeekAndTime();
                            updatePlayPauseButtons(false);
                            stopBlink();
                            if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        case Playing: {
                            // setupSeekBar sets the new duration and starts the once-a-second
                            // progress updater.
                            setupSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            // Paused blinks the time text until a later state stops it.
                            startBlink();
                            break;
                        }
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // Every state change also redraws the rows and restarts the cache sync, which
                    // cancels any sync still running.
                    startCacheSync();
                }
                else if("com.pritetix.aghaniafra7islamiya.broadcast.POSITION_CHANGED".equals(action)) {
                    if(seekBar != null) {
                        // The bar and time follow the position sent by the service, with 0 when
                        // the extra is missing.
                        int position = intent.getIntExtra(
                            "com.pritetix.aghaniafra7islamiya.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if("com.pritetix.aghaniafra7islamiya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra(
                        "com.pritetix.aghaniafra7islamiya.extra.NOW_PLAYING_TEXT");
                    // Null or empty text shows no_track. Example: the service is Stopped,
                    // statusText holds an earlier title, and a new text arrives; the title is
                    // blanked instead of showing it.
                    if(text != null && text.length() != 0) {
                        if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                }
                else if(!"com.pritetix.aghaniafra7islamiya.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pritetix.aghaniafra7islamiya.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra(
                        "com.pritetix.aghaniafra7islamiya.extra.ERROR_MESSAGE");
                    // An error message replaces the title; TRACK_CHANGED needs no handling here.
                    if(message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Builds the share text for an item, wrapped in the listening_to string. Example: title
     * "Song", artist "A", no album, year "2001" and a url give "Song (A, 2001)" followed by a
     * space and the url; an empty title uses the url alone, with no second copy.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackName;
        if(item != null) {
            trackName = item.title;
            if (trackName == null || trackName.length() <= 0) {
                if (item.url != null && item.url.length() > 0) {
                    trackName = item.url;
                }
                else {
                    trackName = "";
                }
            }
            else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parts are joined with ", " in the order artist, album, year, and only present
                // parts are written.
                if (hasArtist || hasAlbum || hasYear) {
                    String keys = trackName + " (";
                    if(hasArtist) {
                        keys += artist;
                        if (hasAlbum) keys += ", " + album;
                        if (hasYear) keys += ", " + year;
                    }
                    else if (hasAlbum) {
                        keys += album;
                        if (hasYear) keys += ", " + year;
                    }
                    else if (hasYear) {
                        keys += year;
                    }
                    trackName = keys + ")";
                }
                // The url is appended only in this titled branch, and only when hasUrl is true.
                if(item.hasUrl()) {
                    if (trackName.length() > 0) trackName += " ";
                    trackName += item.url;
                }
            }
        }
        else {
            trackName = "";
        }
        return getString(R.string.listening_to, trackName);
    }

    private void refreshList() {
        if(recyclerView != null) {
            // The adapter is created once and given the cache service; later calls only swap its
            // playlist.
            if(recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio93059));
                ((AudioListAdapter)recyclerView.getAdapter()).setCache(cacheService);
            }
            else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if(adapter != null) adapter.setPlaylist(playlist);
            }

            // getPreferences is private to this activity and holds the listIndex written by
            // savePlaylistState; 0 is used when none was saved.
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if(settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                if(layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if(refreshPending && playlist != null && audioService != null) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                // A pending refresh starts track 0 when the service is stopped, or paused on a
                // different list; refreshPending is then cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getSharedPreferences(
            "com.pritetix.aghaniafra7islamiya.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            // Reads the name stored by setPlaylistMode, defaulting to SEQUENTIAL; valueOf throws
            // IllegalArgumentException for a stored name that is not a constant.
            mode = Playlist.ShuffleMode.valueOf(
                settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // mode stays null only when settings is null; then the playlist's mode, the service's mode
        // or SEQUENTIAL is used, in that order.
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            }
            else {
                if(audioService != null) {
                    mode = audioService.getShuffleMode();
                }
                else mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                // The activity's list is shuffled again each time SHUFFLE is chosen.
                playlist.shuffle();
            }
        }

        Playlist service = null;
        if(audioService != null) {
            service = audioService.getPlaylist();
        }
        // The service's playlist gets the mode too, whether or not it is the same list as the
        // activity's.
        if(service != null) {
            service.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                // Only shuffle the service's copy when it isn't the same track list.
                boolean differentPlaylist = playlist != null ? !service.matches(playlist) : true;
                if(differentPlaylist) {
                    service.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences settings = getSharedPreferences(
            "com.pritetix.aghaniafra7islamiya.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference file before returning.
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences(
            "com.pritetix.aghaniafra7islamiya.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            // Mirrors loadShuffleMode with REPEAT_MODE and the default OFF.
            mode = Playlist.RepeatMode.valueOf(
                settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.repeatMode;
            }
            else {
                if(audioService != null) {
                    mode = audioService.getRepeatMode();
                }
                else mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if(audioService != null) {
            // The service's repeat mode is set through its own setter rather than through its
            // playlist.
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getSharedPreferences(
            "com.pritetix.aghaniafra7islamiya.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(innerButtonColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // SHUFFLE keeps the current drawable and only tints it active; every other mode
                // resets the icon and uses the inactive tint.
                case SHUFFLE: {
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(innerButtonColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            switch (mode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(innerButtonColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    // ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS share the
                    // plain icon and differ by tint.
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(innerButtonColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent(
            "com.pritetix.aghaniafra7islamiya.Audio93059.PlaylistManager.action.SAVE", null, this,
            Audio93059_PlaylistManager.class);
        saveIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME",
            "Audio93059_playlist.json");
        // The list is handed over through the manager's static field before the service starts;
        // the PLAYLIST_SAVED reply is not acted on.
        Audio93059_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void savePlaylistState() {
        if(layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1, returned when no row is fully visible, is saved as 0.
            if (index == -1) index = 0;
            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if(playlist != null) {
                        // The playlist's state name and current index are saved along with the
                        // scroll position that refreshList reads back.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void checkStoragePermissionThenSet(int requestCode, int index) {
        // Recorded first so the asynchronous dialog and permission results can finish the request
        // later.
        pendingPermissionRequest = requestCode;
        pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(Audio93059.this,
            "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {

            // When the platform says a rationale is due, a confirm dialog with
            // file_save_permission_request comes first, and only OK asks for the permission, with
            // the code still in pendingPermissionRequest.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio93059.this,
                "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String dialogMessage = getString(R.string.file_save_permission_request);
                showConfirmDialog(dialogMessage, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio93059.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                    pendingPermissionRequest);
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                });
            } else {
                // The result arrives in onRequestPermissionsResult, which sets the sound on a
                // grant and clears the pending pair.
                ActivityCompat.requestPermissions(Audio93059.this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Permission already granted, so set the sound right away.
            switch (requestCode) {
                case REQUEST_CODE_SET_AS_RINGTONE: {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_CODE_SET_AS_NOTIFICATION_SOUND: {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_CODE_SET_AS_ALARM_SOUND: {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            // The pair is cleared here because no asynchronous step follows.
            pendingPermissionRequest = -1;
            pendingPermissionIndex = -1;
        }
    }

    private void setAsSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        // External storage must be mounted before a sound can be set; otherwise a toast names the
        // sound type.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if(playlist != null) {
                // An invalid index leaves item null and shows the could-not-get-item toast.
                if(playlist.isValidIndex(index)) {
                    item = playlist.itemAt(index);
                }
                if(item != null) {
                    // Live streams cannot be set as any sound, and ringtones need telephony.
                    if(item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService gets the item, the playlist folder and the type, and
                        // answers with RINGTONE_SET or ERROR broadcasts.
                        Intent intent = new Intent(Audio93059.this, SetRingtoneService.class);
                        intent.putExtra("com.pritetix.aghaniafra7islamiya.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pritetix.aghaniafra7islamiya.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra("com.pritetix.aghaniafra7islamiya.SetRingtoneService.RINGTONE_TYPE",
                            type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void requestWriteSettingsPermission(int requestCode, final int index) {
        // The pair is kept across the trip to the system settings screen; onActivityResult reads
        // it when the user returns.
        pendingPermissionRequest = requestCode;
        pendingPermissionIndex = index;
        String dialogMessage = getString(R.string.write_settings_permission_request);

        showConfirmDialog(dialogMessage, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri opens the write-settings screen for this app.
                        writeSettingsIntent.setData(Uri.parse("package:com.pritetix.aghaniafra7islamiya"));
                        startActivityForResult(writeSettingsIntent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    private String getTypeLabel(int type) {
        String resultString;
        // Maps the three RingtoneManager types to their labels; any other type throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                resultString = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resultString = getString(R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                resultString = getString(R.string.ringtone);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return resultString;
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API level 23 (M), so older versions count as
        // able to write.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; PHONE_TYPE_NONE, as on a device without
        // a phone radio, does not.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onPositive,
        DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // Both buttons go to the same listener, which tells them apart by which (BUTTON_POSITIVE
        // or BUTTON_NEGATIVE); cancelling with the back key goes to onCancel.
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, onPositive)
            .setNegativeButton(android.R.string.cancel, onPositive)
            .setOnCancelListener(onCancel)
            .create().show();
    }

    private void applyToolbarColors(int statusColor) {
        // -1 takes the text color of the toolbar theme; if the attribute does not resolve,
        // activeColor keeps its previous value.
        if(statusColor == -1) {
            // Without a swatch color, take the color from the toolbar theme.
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(resId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else {
            activeColor = statusColor;
        }
        // The shuffle and repeat indicators get an inactive shade of activeColor from the theme,
        // or activeColor itself when no toolbar theme resolves.
        innerButtonColor = activeColor;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(resId != 0) {
            innerButtonColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }

        // Main controls and texts take activeColor; the indicators below take innerButtonColor
        // until updateShuffleIndicator or updateRepeatIndicator retints them.
        ImageView play = (ImageView)findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView nowPlayingText = (TextView)findViewById(R.id.track_title);
        if(nowPlayingText != null) {
            nowPlayingText.setTextColor(activeColor);
        }

        TextView timeText = (TextView)findViewById(R.id.time_current);
        if(timeText != null) {
            timeText.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setColorFilter(innerButtonColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setColorFilter(innerButtonColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalText = (TextView)findViewById(R.id.time_total);
        if(timeTotalText != null) {
            timeTotalText.setTextColor(activeColor);
        }
    }

    private void showRefreshProgress() {
        // Without a menu item, progressPending records the request and onCreateOptionsMenu shows
        // the spinner once the item exists.
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    // Brings the cache entries in line with the shown playlist and the player.
    private void startCacheSync() {
        // A previous sync is cancelled so only the latest pass redraws the list; activity is set
        // before execute because doInBackground reads it.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private void startBlink() {
        if(blinkTask != null) {
            blinkTask.start();
        }
    }

    private void stopBlink() {
        // Stopping also forces the time visible again, since the blink may have left it INVISIBLE.
        if(blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    void hideRefreshProgress() {
        // progressPending is cleared even without a menu item, so a later onCreateOptionsMenu does
        // not bring the spinner back.
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        }
        progressPending = false;
    }

    /**
     * Fills and opens the info dialog for a finished lookup; the live path calls it with
     * TrackMetadata.empty() for a url that failed before.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clearing these first means onSaveInstanceState no longer stores a pending lookup.
        trackInfoTask = null;
        pendingTrackItem = null;

        if(handler != null) {
            // The dialog work is posted to handler, so it runs on the thread that created handler
            // whichever thread calls this method.
            handler.post(new Runnable() {
                public void run() {
                    // The wait dialog is removed, not just dismissed, so the next showDialog
                    // creates and prepares it again and starts a new lookup.
                    removeDialog(Audio93059.DIALOG_WAIT_FOR_TRACK_INFO);
                    applyTrackInfo(item, metadata);
                    // A new result starts at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    private boolean hasNewHtml(String html) {
        // True for any non-null url other than the one held in lastBadHtml.
        return html != null && !html.equals(lastBadHtml);
    }

    private void applyTrackInfo(
        AudioItem item, TrackMetadata metadata) {

        // The empty check compares by identity with TrackMetadata.empty(), the value the live path
        // passes when it skips a lookup.
        if(metadata != null && metadata != TrackMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            // Example: item title "Radio" and song title "Live set" give "Radio", two line
            // separators, then "Live set".
            if(metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine +
                    metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // The status block has five lines: online or offline, current and unique listeners,
            // peak, maximum and bitrate, each from its string resource.
            trackInfoShoutcast =
                (metadata.online != 0 ? getString(R.string
                    .metadata_status_online) : getString(R.string
                    .metadata_status_offline)) + newLine +
                    getString(
                        R.string.metadata_current_listeners, metadata
                            .currentListeners,
                        metadata.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners,
                        metadata.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners,
                        metadata.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, metadata
                        .bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // These three are cleared so onPrepareDialog hides their sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Each tick flips blinkVisible; starting from false, the first tick hides the time and the
     * next shows it. The tick rate is set inside BlinkTimer.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        public void run() {
            // Blink the current time text while playback is paused.
            if(currentTimeView != null) {
                if(blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // -1 from getPosition resets the text to 0:00, and the bar clamps the negative
                    // progress to 0.
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable reposts itself only while playing, and ends once seekBar is
                    // cleared in onStop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and the service read from its serviceReference;
            // the cast throws if another binder type arrives.
            ServiceBinder audioBinder = (ServiceBinder)binder;
            audioService = (AudioService)audioBinder.serviceReference.get();

            serviceBound = true;

            setupSeekBar();
            // A service that is already paused gets the blinking time at once.
            if(audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if(playlist != null && audioService != null) {
                Playlist service = audioService.getPlaylist();
                // An empty service takes this playlist without playing it; the same playlist makes
                // the activity and adapter use the service's object, so changes the service makes
                // to it show in the list. A different non-empty list leaves both untouched.
                if(service == null || service.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if(playlist.isSamePlaylist(service)) {
                    // Use the service's copy of the same playlist.
                    playlist = service;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter =
                        (AudioListAdapter)recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(service);
                    }
                }
                // A pending refresh plays the first track once the service is bound.
                if(refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // Indicators are redrawn from the stored modes on every connection.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheServiceReceiver cacheReceiver;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder cacheBinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService)cacheBinder.serviceReference.get();
            cacheServiceBound = true;
            // The cache service is pointed at this screen's cache file before the adapter and the
            // sync use it.
            cacheService.requestFile("Audio93059_cache.dat");
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setCache(cacheService);
            }
            // A sync runs at once so rows show the cache state found on binding.
            startCacheSync();
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Runs on a background thread and reads the activity's fields directly; it returns whether any
     * cache record changed, and onPostExecute redraws the list only for true.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio93059 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if(activity.playlist != null && activity.cacheService != null) {
                final boolean keepCached = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With a player bound, playing states are synced too; without one only stale
                // downloads are dropped.
                if(activity.audioService != null) {
                    boolean playingCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as current,
                    // and playingCurrentList being false keeps the current-track branches below
                    // from running.
                    final AudioItem current = playingCurrentList ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    changed = false;
                    // The loop also stops early once cancel has been called.
                    for(int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.itemAt(index);
                        if(item != null) {
                            String url = item.url;
                            boolean isCurrent = item.isSameTrack(current);
                            if (activity.cacheService.contains(url)) {
                                CacheItem ci = activity.cacheService.getItem(url);
                                if (ci.downloaded) {
                                    // Eviction happens when keeping is off, the url is empty, or
                                    // the file at getFilePath(url) no longer exists on disk. setSaved is
                                    // called with false as its second argument.
                                    if (!keepCached || activity.cacheService == null || url == null || url.length() <= 0 ||
                                        !(new File(activity.cacheService.getFilePath(url)).exists())) {
                                        activity.cacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = ci.state;

                                // Queued entries are downloaded in the background when auto
                                // download is on and the item is cacheable and not live.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A row marked playing or streaming that is not the player's
                                    // current track is set back to STOPPED.
                                    if (!playingCurrentList || !isCurrent) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Example: the service is playing row 2 of this list; row 2 becomes
                            // STREAMING when isStreaming is true and PLAYING otherwise, and a
                            // paused player gives PAUSED.
                            if(playingCurrentList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    final int count = activity.playlist.size();
                    changed = false;
                    for(int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.itemAt(index);
                        if(item != null) {
                            String url = item.url;
                            if (activity.cacheService.contains(url)) {
                                CacheItem ci = activity.cacheService.getItem(url);
                                if (ci.downloaded) {
                                    if (!keepCached || activity.cacheService == null || url == null || url.length() <= 0 ||
                                        !(new File(activity.cacheService.getFilePath(url)).exists())) {
                                        activity.cacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                if(activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }
            // Boxed so it passes through the raw AsyncTask's Object result.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled task leaves the list alone even if it found changes.
            if(!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }
            }
        }
    }

    /**
     * Set in onCreateDialog and read by onPrepareDialog and onSaveInstanceState; null until the
     * info dialog is first created.
     */
    private View trackInfoView;

    /**
     * These fields hold the info dialog's content between lookup and display, and are saved and
     * restored with the instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Last text passed to setTrackTitle; the receivers compare it with no_track to decide whether
     * to blank the title.
     */
    private String statusText;

    /**
     * Set when info is requested, cleared when the lookup ends, is cancelled or the activity is
     * destroyed, and saved as a parcelable while pending.
     */
    AudioItem pendingTrackItem;
    /**
     * Compared by hasNewHtml; volatile makes a write from another thread visible to the main
     * thread.
     */
    volatile String lastBadHtml;

    /**
     * Null until the menu is built, and whenever the refresh item was removed.
     */
    private MenuItem refreshMenuItem;

    private int toolbarSwatchColor;
    /**
     * Initial tint used until applyToolbarColors assigns one.
     */
    private int activeColor = -536870913;
    private int innerButtonColor = -536870913;
    /**
     * The playlist shown in the list; it may be replaced by the manager's result or by the
     * service's copy on connect.
     */
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so most uses check it for null
     * first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheHelper pendingLoader;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Replaced in onStart by the stored default play mode.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * True for expandable playlists; decides whether the refresh item stays in the options menu.
     */
    private boolean needRefreshAction;
    /**
     * Set when a spinner is asked for before the menu item exists, and cleared once it is shown or
     * hidden.
     */
    private boolean progressPending;
    private boolean refreshPending;
    /**
     * serviceBound is set on connection; serviceBindRequested covers the gap between bindService
     * and that callback.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound;
    /**
     * The four context menu flags are checked both when the menu is built and when its item is
     * handled; shareOptionEnabled only governs the toolbar share item.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Decided in onCreate from the track type and file arrays; expandable lists go through the
     * playlist manager.
     */
    private boolean playlistExpandable;
    /**
     * Current phase of the blinking time text.
     */
    private boolean blinkVisible = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Created with the activity on the main thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();
    /**
     * True while the info dialog is open; saved so a recreated activity knows it.
     */
    boolean showingTrackInfo;
    /**
     * The running lookup; cancelled from the wait dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    private static boolean sFirstRun = true;
    private static AndromoActivity.ParentChecker sParentChecker =
        new AndromoActivity.ParentChecker();

    /**
     * -1 in both means no pending request; they are set together when a flow starts and cleared
     * together when it ends.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionIndex = -1;

    /**
     * -1 until onCreate looks up the app name resource.
     */
    int appNameResId = -1;
    private boolean retainingInstance;

    private int displayRotation = -1;
    private CacheSyncTask cacheSyncTask;

    /**
     * Used only with startActivityForResult for the write-settings screen, apart from the
     * permission codes 1 to 3.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * The three codes also select the sound type in onRequestPermissionsResult and
     * checkStoragePermissionThenSet.
     */
    private static final int REQUEST_CODE_SET_AS_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_AS_ALARM_SOUND = 3;

    /**
     * Menu group ids: onContextItemSelected switches on the group and reads the track index from
     * the item id.
     */
    private static final int GROUP_SET_AS_RINGTONE = 1;
    private static final int GROUP_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_AS_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD = 11;
    private static final int GROUP_BACKGROUND_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;

    private static final int GROUP_EXPLICIT_PLAY = 14;
    private static final int GROUP_IMPLICIT_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET_STATE = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * Ids for showDialog; onCreateDialog passes any other id to super.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;
}
