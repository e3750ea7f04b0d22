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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the row click and row context-menu
 * listener handed to AudioListAdapter in refreshList, so user actions on the controls and rows
 * arrive in onClick, onTrackClick or onContextItemSelected.
 */
public class Audio93058 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.TrackClickListener, AudioListAdapter.ContextMenuListener {
// ------------------------------------------------------>

    /** This inner class receives the broadcasts of the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

// ------------------------------------------------------>

        @Override
        public void onReceive(Context context, Intent intent) {
            // The manager reports each finished step as its own action; an action that matches
            // none of the branches below is ignored.
            String action = intent.getAction();
            // A saved list was read back. reloadPlayer is worked out before playlist is replaced:
            // it is true when the service has no list yet, or is on a list with the same name as
            // the one shown so far, so the player should follow the new object.
            if ("com.pritetix.aghaniafra7islamiya.Audio93058.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean reloadPlayer = false;
                if ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist))) {
                    reloadPlayer = true;
                }
                // The modes come from preferences, not from the loaded file, so a shuffle or
                // repeat choice made after the file was written still applies to the new list.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager hands its result over through a static slot rather than in the
                // broadcast; a null there leaves the shown list and every control untouched.
                Playlist newPlaylist = Audio93058_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // playlist and newPlaylist are one object at this point, so syncPlaylist
                    // compares the player's list against the new list and moves the player onto
                    // it, carrying over the playing track's position.
                    syncPlaylist(audioService, playlist, newPlaylist);
                    // The adapter is created on the first list and only repointed afterwards;
                    // refreshList also scrolls back to the row saved in onPause.
                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // Writes the list back through the manager, so the saved file now carries the
                    // modes applied just above.
                    savePlaylist();
                    // reloadPlayer reflects the list shown before the swap; when the player was on
                    // a list with another name it stays false and the player keeps that list.
                    if (reloadPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Redraws the seek bar, times and buttons against the player, which may now be
                    // on this list.
                    updateSeekBar();
                    // A player paused on this list restarts the blinking current time, which is
                    // otherwise started and stopped only by the state broadcasts.
                    if ((audioService != null) && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.pritetix.aghaniafra7islamiya.Audio93058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager could not load a saved list, the list is built again by
                // expansion, which shows the refresh spinner until PLAYLIST_EXPANDED or an
                // ERROR_EXPANDING status arrives.
                expandPlaylist();
            } else if ("com.pritetix.aghaniafra7islamiya.Audio93058.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same hand-over as for a loaded list, but without savePlaylist, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean reloadPlayer = false;
                if ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist))) {
                    reloadPlayer = true;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio93058_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(audioService, playlist, newPlaylist);
                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (reloadPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager left no playlist in its slot, so an
                // empty result doesn't leave it spinning.
                hideRefreshSpinner();
            } else if ("com.pritetix.aghaniafra7islamiya.Audio93058.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pritetix.aghaniafra7islamiya.Audio93058.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as the enum constant's name and valueOf turns it back into a
                // PlaylistStatus.
                final String statusName = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        // Only a failed expansion ends the spinner; other error statuses leave the
                        // screen as it is.
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

// ------------------------------------------------------>

        private void syncPlaylist(AudioService audioService, Playlist playlist, final Playlist newPlaylist) {
            // Nothing happens without both a service and a new list. A player with no list simply
            // receives the new one; a player on a list with another name returns early and keeps
            // it, with no setPlaylist call.
            if ((audioService != null) && (newPlaylist != null)) {
                Playlist playerPlaylist = audioService.getPlaylist();
                if (playerPlaylist != null) {
                    Playlist.logState();
                    // When the player's list already matches the shown one, the index search is
                    // skipped and only the playback state is copied before the hand-over.
                    if (!playerPlaylist.matches(playlist)) {
                        if (!playerPlaylist.isSamePlaylist(newPlaylist)) {
                            // The player is on an unrelated list, so it is left alone.
                            return;
                        }
                        // The player is playing from a playlist with the same name. If we are
                        // switching to a newer playlist with the same name, make sure the player
                        // updates the position of the current track accordingly.
                        int playerCurrentIndex = playerPlaylist.currentIndex();
                        // The player's own index is trusted only while the item at it is the track
                        // the service really plays. Example: the player's list says index 4 but
                        // the service plays another track; that track is then searched in the new
                        // list, first as an item and then by its url, giving -1 if neither finds
                        // it.
                        if (playerCurrentIndex == -1 ||
                                !AudioItem.sameTrack(playerPlaylist.itemAt(playerCurrentIndex), audioService.getCurrentItem())) {
                            AudioItem playItem = audioService.getCurrentItem();
                            if (playItem != null) {
                                playerCurrentIndex = newPlaylist.indexOf(playItem);
                                if (playerCurrentIndex == -1) {
                                    playerCurrentIndex = newPlaylist.indexOfUrl(playItem.url);
                                }
                            } else {
                                playerCurrentIndex = -1;
                            }
                        }
                        // An index the new list rejects, such as -1 from a failed search, leaves
                        // the new list's own current index in place.
                        if (newPlaylist.isValidIndex(playerCurrentIndex)) {
                            newPlaylist.setCurrentIndex(playerCurrentIndex);
                        }
                    }

                    // Copies the player's state onto the new list so its rows can show which entry
                    // plays or pauses.
                    newPlaylist.playbackState = audioService.getState();
                }
                // startIndex is reset to 0 after every setPlaylist call in this class.
                audioService.setPlaylist(newPlaylist);
                audioService.startIndex = 0;
            }
        }
    }

// ------------------------------------------------------>

    /** This inner class receives the broadcasts of the audio service player.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

// ------------------------------------------------------>

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Player broadcasts count only while the player is on a list with this list's name;
            // playback of any other list leaves these controls alone.
            if (isPlayingPlaylist()) {
                if ("com.pritetix.aghaniafra7islamiya.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.STATE");
                    intent.getIntExtra("com.pritetix.aghaniafra7islamiya.extra.PLAYER_TYPE", 0);
                    // The state arrives as the name of an AudioService.PlaybackState constant.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // A new track is being prepared: the title is taken from the service, the
                        // pause button shows, and the seek bar and current time restart at zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            // Stopping the blink can leave the time invisible in mid-cycle, so it
                            // is made visible again explicitly; Playing and Stopped do the same.
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Paused shows the play button and starts flashing the current time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Playing:
                            // updateSeekBar reads duration and position again and restarts the
                            // one-second progress polling.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Stopped:
                            // onStop drops the cached seek bar, so it is looked up again before
                            // being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // A stopped player blanks the title, unless the title already shows
                            // the no-track string.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change repaints the rows, and then a fresh cache sync mirrors
                    // the new player state into the cache entries.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    startCacheSync();
                } else if ("com.pritetix.aghaniafra7islamiya.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position is in the same unit as the bar's maximum, which
                        // updateSeekBar set to the track duration.
                        int position = intent.getIntExtra("com.pritetix.aghaniafra7islamiya.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.pritetix.aghaniafra7islamiya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String statusMessage = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.NOW_PLAYING_TEXT");
                    // Example: an empty text becomes the no-track string; a non-empty text that
                    // arrives while the player is stopped and the title isn't the no-track string
                    // becomes empty, matching the blank title set for Stopped.
                    if ((statusMessage == null) || (statusMessage.length() == 0)) {
                        statusMessage = getString(R.string.no_track);
                    } else if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                        statusMessage = "";
                    }
                    setTrackTitle(statusMessage);
                } else if ("com.pritetix.aghaniafra7islamiya.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.pritetix.aghaniafra7islamiya.broadcast.ERROR".equals(action)) {
                    // A broadcast without a message leaves the title unchanged.
                    final String errorMessage = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

// ------------------------------------------------------>

    /** This inner class receives the broadcasts of the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both outcomes of the ringtone service are matched by action and leave this screen
            // unchanged.
            final String action = intent.getAction();
            if ("com.pritetix.aghaniafra7islamiya.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pritetix.aghaniafra7islamiya.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

// ------------------------------------------------------>

    /** This inner class receives the broadcasts of the cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // This receiver gets status-change, downloaded, already-in-cache, deleted and loaded
            // broadcasts from the cache service.
            String action = intent.getAction();
            // A download asked to play on arrival starts once its file is in the cache.
            if (("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
                    && intent.getBooleanExtra("com.pritetix.aghaniafra7islamiya.extra.AUTOPLAY", false) && (playlist != null)) {
                // The track is found by its url in the shown list; a url that isn't in the list
                // gives -1 and nothing plays.
                int index = playlist.indexOfUrl(intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI"));
                if (index != -1) {
                    playTrackAt(index);
                }
            }
            // Show the entry's new state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // Runs for every cache broadcast, including those that start no playback, so each row
            // shows its new cache state.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

// ------------------------------------------------------>

    /** This inner class synchronises the cache states of the playlist items with the player.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startCacheSync before execute; doInBackground dereferences it at once without a
         * check, so it must never be left unset.
         */
        Audio93058 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Turns true as soon as any cache entry is changed, and tells onPostExecute whether
            // the rows need repainting.
            boolean update = false;
            if ((owner.playlist != null) && (owner.cacheService != null)) {
                // Get the cache settings.
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // Get the player state.
                if (owner.audioService != null) {
                    AudioItem currentItem;
                    boolean ourPlaylist = false;
                    // There is a current item only when the player is on this list. Otherwise
                    // ourPlaylist stays false, and the step that mirrors player state into the cache
                    // is skipped for every item.
                    if (owner.playlist.isSamePlaylist(owner.audioService.getPlaylist())) {
                        currentItem = owner.audioService.getCurrentItem();
                        ourPlaylist = true;
                    } else {
                        // The placeholder stands in for the current track, and every row's
                        // isSameTrack test is made against it.
                        currentItem = AudioItem.empty();
                    }
                    // Update the cache state of every item if necessary.
                    int numItems = owner.playlist.size();
                    // Cancellation is checked before each item; startCacheSync cancels the
                    // previous run when it starts a new one.
                    for (int i = 0; (i < numItems) && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.itemAt(i);
                        if (item != null) {
                            // The url is the cache key in every cacheService call below.
                            final String mediaUrl = item.url;
                            final boolean isCurrent = item.isSameTrack(currentItem);
                            // If the item is in the cache and its file is no longer kept, unmark it.
                            if (owner.cacheService.contains(mediaUrl)) {
                                CacheItem cacheItem = owner.cacheService.getItem(mediaUrl);
                                if (cacheItem.downloaded) {
                                    // A downloaded entry is kept only when caching is on and
                                    // its file still exists. In every other case, including a null
                                    // or empty url, the cached flag is dropped.
                                    if (!cacheEnabled || (owner.cacheService == null) || (mediaUrl == null) ||
                                            (mediaUrl.length() <= 0) || !new File(owner.cacheService.getFilePath(mediaUrl)).exists()) {
                                        owner.cacheService.setSaved(mediaUrl, false);
                                        update = true;
                                    }
                                }
                                // If the item is queued, download it.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded only with auto download on, and
                                // never for live or non-cacheable tracks.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        owner.cacheService.download(item.url, false, false);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                            (cacheState == CacheItem.CacheState.STREAMING)) &&
                                        (!ourPlaylist || !isCurrent)) {
                                    // A leftover playing or streaming mark is reset to STOPPED on
                                    // every row except the player's current one on this list.
                                    // Example: the player moves from row 2 to row 3; row 2 becomes
                                    // STOPPED here and row 3 is marked in the step below.
                                    owner.cacheService.setState(mediaUrl, CacheItem.CacheState.STOPPED);
                                    update = true;
                                }
                            }
                            // If the item is current, make sure its player state is reflected
                            // in the cache state.
                            if (ourPlaylist && isCurrent) {
                                // The current row gets STREAMING or PLAYING depending on how the
                                // service plays, or PAUSED; for a stopped player its state stays
                                // as the checks above left it.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setState(mediaUrl, CacheItem.CacheState.STREAMING);
                                        update = true;
                                    } else {
                                        owner.cacheService.setState(mediaUrl, CacheItem.CacheState.PLAYING);
                                        update = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setState(mediaUrl, CacheItem.CacheState.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }
                } else {
                    // There is no player running. Simply unmark downloaded items whose files are gone.
                    int numItems = owner.playlist.size();
                    // Without a player no play state is touched; only downloaded marks whose files
                    // are gone, or with caching switched off, are dropped.
                    for (int i = 0; (i < numItems) && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.itemAt(i);
                        if (item != null) {
                            final String mediaUrl = item.url;
                            if (owner.cacheService.contains(mediaUrl)) {
                                CacheItem cacheItem = owner.cacheService.getItem(mediaUrl);
                                if (cacheItem.downloaded) {
                                    if (!cacheEnabled || (owner.cacheService == null) || (mediaUrl == null) ||
                                            (mediaUrl.length() <= 0) || !new File(owner.cacheService.getFilePath(mediaUrl)).exists()) {
                                        owner.cacheService.setSaved(mediaUrl, false);
                                        update = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                // Nothing to update without the cache service.
            }
            // The raw AsyncTask passes the flag boxed, and onPostExecute unboxes it.
            return new Boolean(update);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            boolean update = ((Boolean) result).booleanValue();
            // onPostExecute runs on the GUI thread, where the adapter may be touched; isCancelled
            // is checked again for a cancel that came after the loop had ended.
            if (!isCancelled() && update) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

// ------------------------------------------------------>

    /** Receives the result of the track information retrieval of local and remote files.
     */
    final class AssetListener implements TrackInfoCallback {

        /**
         * The activity whose task fields are cleared and whose handler receives the result.
         */
        private Audio93058 owner;
        /**
         * The track whose tags were requested; its title and description fill the dialog alongside
         * the fetched tags.
         */
        private AudioItem trackItem;

//        ------------------------------------------------------------------------>

        /**
         * Constructor.
         *
         * @param container the parent activity.
         * @param item the track for which we are trying to get asset information
         */
        AssetListener(Audio93058 container, AudioItem item) {
            owner = container;
            trackItem = item;
        }

//        ------------------------------------------------------------------------>

        /**
         * Receives notification of an AsyncTask completing or being cancelled.
         *
         * @param metadata the file's tags, or null if there was a problem retrieving the data
         */
        @Override
        public void onComplete(TrackMetadata metadata) {
            // Clearing trackInfoTask and pendingTrack first means onSaveInstanceState no longer
            // saves this track for a restart, and a later cancel of the progress dialog finds no
            // task to stop.
            if (owner != null) {
                owner.trackInfoTask = null;
                owner.pendingTrack = null;
                // The dialogs have to be changed on the GUI thread.
                if (owner.handler != null) {
                    // metadata may be null here; AssetSuccessRunnable then only removes the
                    // progress dialog and reports the failure.
                    owner.handler.post(new AssetSuccessRunnable(owner, trackItem, metadata));
                }
            }
        }

//        ------------------------------------------------------------------------>

    }

// ------------------------------------------------------>

    /** Receives the result of the remote track metadata retrieval.
     */
    final class MetadataListener implements TrackInfoCallback {

// ------------------------------------------------------>

        private Audio93058 container;
        /**
         * trackItem's url is what gets recorded as the last failed location when no metadata came
         * back.
         */
        private AudioItem trackItem;

// ------------------------------------------------------>

        /**
         * Constructor.
         *
         * @param container the parent activity.
         * @param item the track for which we are trying to get metadata
         */
        MetadataListener(Audio93058 container, AudioItem item) {
            this.container = container;
            this.trackItem = item;
        }

// ------------------------------------------------------>

        /**
         * Receives notification of an AsyncTask completing or being cancelled.
         *
         * @param metadata the updated TrackMetadata, or null if there was a problem retrieving the data
         */
        @Override
        public void onComplete(TrackMetadata metadata) {
            if (container != null) {
                // Recording the url makes isNewHtml return false for it, so the next request for
                // this stream skips the fetch. Example: a fetch for url U fails, lastBadHtml
                // becomes U, and opening track info for U again goes straight to showTrackInfo
                // with empty metadata.
                if (metadata == null) {
                    container.lastBadHtml = trackItem.url;
                }
                // showTrackInfo accepts null metadata, reports it and shows the plain track title.
                container.showTrackInfo(trackItem, metadata);
            }
        }

// ------------------------------------------------------>

    }

// ------------------------------------------------------>

    /** Shows the information dialog for the result of the asset retrieval on the GUI thread.
     */
    final class AssetSuccessRunnable implements Runnable {

// ------------------------------------------------------>

        private Audio93058 container;
        /**
         * Title and description always come from the item, while artist, album and year come from
         * the retrieved metadata.
         */
        private AudioItem item;
        private TrackMetadata metadata;

// ------------------------------------------------------>

        /**
         * Constructor.
         *
         * @param container the parent activity
         * @param item the track that was inspected
         * @param metadata contains the album, artist, and year tags
         */
        AssetSuccessRunnable(Audio93058 container, AudioItem item, TrackMetadata metadata) {
            this.container = container;
            this.item = item;
            this.metadata = metadata;
        }

// ------------------------------------------------------>

        /**
         * Puts prepared trackInfo variables into place and triggers the infoDialog.
         */
        @Override
        public void run() {
            if (container != null) {
                // The progress dialog is removed in every case. With null metadata no info dialog
                // follows, only a toast.
                container.removeDialog(Audio93058.DIALOG_GETTING_TRACK_INFO);
                if (metadata != null) {
                    // Set the info strings for use by the dialog's onPrepare() method.
                    container.trackTitle = item.title;
                    container.trackArtist = metadata.getArtist();
                    container.trackAlbum = metadata.getAlbum();
                    container.trackYear = metadata.getYearString();
                    // A file has no station status; clears what a stream left.
                    container.trackShoutcast = "";
                    container.trackDescription = item.description;
                    // Reset the scroll position for the dialog.
                    container.trackInfoScrollY = 0;
                    // Flag that the dialog should be showing.
                    container.showingTrackInfo = true;
                    // onPrepareDialog reads the fields set above, so they have to be assigned
                    // before showDialog is called.
                    container.showDialog(Audio93058.DIALOG_TRACK_INFO);
                } else {
                    // Reached when the retrieval returned no metadata; no info dialog follows.
                    Toast.makeText(container, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                }
            }
        }

        // ------------------------------------------------------>

    }

// ------------------------------------------------------>

    /** Removes the retrieving dialog on the GUI thread when there is no track to inspect.
     */
    final class NoTrackRunnable implements Runnable {

// ------------------------------------------------------>

        private Audio93058 container;

// ------------------------------------------------------>

        /**
         * Constructor.
         *
         * @param owner the parent activity
         */
        NoTrackRunnable(Audio93058 owner) {
            container = owner;
        }

// ------------------------------------------------------>

        /**
         * Removes the retrieving dialog.
         */
        @Override
        public void run() {
            if (container != null) {
                // Removing the dialog also forgets it, and a later showDialog for it runs
                // onPrepareDialog again, which starts a new retrieval for whatever pendingTrack
                // then holds.
                container.removeDialog(Audio93058.DIALOG_GETTING_TRACK_INFO);
            }
        }
    }

// ------------------------------------------------------>

    /** Shows the information dialog on the GUI thread when the asset could not be opened.
     */
    final class AssetFailureRunnable implements Runnable {

// ------------------------------------------------------>

        private Audio93058 container;
        private AudioItem item;

// ------------------------------------------------------>

        /**
         * Constructor.
         *
         * @param owner the parent activity
         * @param item the track that was inspected
         */
        AssetFailureRunnable(Audio93058 owner, AudioItem item) {
            container = owner;
            this.item = item;
        }

// ------------------------------------------------------>

        /**
         * Puts prepared trackInfo variables into place and triggers the infoDialog.
         */
        @Override
        public void run() {
            // Used when the asset file could not be opened: the dialog shows the tags stored in
            // the item itself instead of tags read from the file.
            if ((container != null) && (item != null)) {
                container.removeDialog(Audio93058.DIALOG_GETTING_TRACK_INFO);
                // Set the info strings for use by the dialog's onPrepare() method.
                container.trackTitle = item.title;
                container.trackArtist = item.artist;
                container.trackAlbum = item.album;
                container.trackYear = item.year;
                // Blanked so stream status kept from an earlier dialog doesn't appear for this
                // file.
                container.trackShoutcast = "";
                container.trackDescription = item.description;
                // Reset the scroll position for the dialog.
                container.trackInfoScrollY = 0;
                // Flag that the dialog should be showing.
                container.showingTrackInfo = true;
                container.showDialog(Audio93058.DIALOG_TRACK_INFO);
            }
        }
    }

// ------------------------------------------------------>

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch
     * on them.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, kept apart from the codes 1 to 3 used for
     * storage permission requests.
     */
    private static final int SETTINGS_PERMISSION = 50;

// ------------------------------------------------------>

    private static boolean restoreAllowed = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

// ------------------------------------------------------>

    private AudioService audioService;
    /**
     * Both service references are filled in by their connections; CacheSyncTask reads cacheService
     * from a background thread.
     */
    private AudioCacheService cacheService;

    /**
     * Each receiver is non-null only while registered: onStart creates and registers it when null,
     * and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * The cache sync currently running, cancelled when a new one starts and in onStop.
     */
    private CacheSyncTask cacheSyncTask;

// ------------------------------------------------------>

    private View trackInfoView;
    /**
     * The current scroll location within the TrackInfo view scrollpane.
     */
    int trackInfoScrollY;
    /** Holds the track's title while preparing the information dialog.
     */
    String trackTitle;
    /** Holds the track's album while preparing the information dialog.
     */
    String trackAlbum;
    /** Holds the track's artist while preparing the information dialog.
     */
    String trackArtist;
    /** Holds the track's year while preparing the information dialog.
     */
    String trackYear;
    /** Holds the current shoutcast metadata while preparing the information dialog.
     */
    String trackShoutcast;
    /** Holds the track's description while preparing the information dialog.
     */
    String trackDescription;
    /** Owned by the GUI thread, this contains a reference to the AudioItem being inspected by the
     * user, either locally or remotely.
     */
    AudioItem pendingTrack;
    /**
     * The AsyncTask that retrieves the track information in the background.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Owned by the GUI thread, contains the last media location where no metadata was obtained.
     */
    volatile String lastBadHtml;

// ------------------------------------------------------>

    private String statusText;

// ------------------------------------------------------>

    /**
     * Holds the background colour of the music controls.
     */
    private int swatchColor;

// ------------------------------------------------------>

    private boolean cacheBound;
    /**
     * True when the resource track types and files call for expansion by the playlist manager. It
     * decides in onCreate between loading through the manager and building from resources, and
     * also whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList or onServiceConnected starts row 0 once and clears it; onCreate resets
     * it to false.
     */
    private boolean reloadPending;
    /**
     * Set when the instance is kept across a configuration change and cleared again in onPause.
     */
    private boolean configChanging;

// ------------------------------------------------------>

    protected RecyclerView recyclerView;
    /**
     * Used to scroll back to the saved row in refreshList and to find the first fully visible row
     * in savePosition.
     */
    protected LinearLayoutManager layoutManager;

// ------------------------------------------------------>

    private MenuItem refreshItem;

    /**
     * Records a spinner request made while the refresh menu item didn't exist yet, so
     * onCreateOptionsMenu can start the spinner then.
     */
    private boolean progressPending;
    /**
     * Whether the refresh menu item is kept; onCreate sets it from playlistExpandable.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be open; it is saved across restarts and
     * cleared by the dialog's OK button and cancel.
     */
    boolean showingTrackInfo;

// ------------------------------------------------------>

    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHelper cacheHelper;

// ------------------------------------------------------>

    private ImageButton playButton;
    /**
     * The controls are looked up lazily and cached in these fields; onStop drops seekBar and
     * trackTitleView so the next lookups find the current views.
     */
    private ImageButton pauseButton;

    /**
     * updateSeekBar sets its maximum to the track duration, so progress values are positions in
     * the service's time unit.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * playTrackAt sets this to null so the next updateSeekBar call rewrites the title from the
     * service.
     */
    private TextView trackTitleView;

    /**
     * -1 until onCreate looks the id up once.
     */
    int appNameResId = -1;

    /**
     * A pending sound request: type 1, 2 or 3 for ringtone, notification or alarm sound, plus the
     * list row. -1 in both means nothing is pending; these two carry the request across the
     * permission dialogs and the system settings screen to setAsSound.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Read from the podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast is reused, so quick successive messages replace its text instead of queueing
     * behind each other.
     */
    private Toast toast = null;

    /**
     * Only starting values; applyToolbarColors, run at the end of onCreate, sets both from the
     * toolbar theme.
     */
    private int activeColor = ~0x20000000;
    private int inactiveColor = ~0x20000000;

    /**
     * bindRequested stops onStart and playTrackAt from binding twice while a connection is still
     * pending; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * The ringtone, notification, alarm and context share flags gate both the context entries and
     * their handlers; shareOptionEnabled decides whether the toolbar share item is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Flips on every blink tick; false means the next tick hides the current time.
     */
    private boolean blinkOn = false;

// ------------------------------------------------------>

    private final Handler handler = new Handler();

// ------------------------------------------------------>

    private int displayRotation = -1;

// ------------------------------------------------------>

    /** The audio service connection makes the audio service available at arm's
     *  length.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service; this cast assumes the bound service
            // is an AudioService.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A player that was already paused before this screen bound starts the blinking time.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist playerPlaylist = audioService.getPlaylist();
                // An empty player takes this list without starting playback.
                if ((playerPlaylist == null) || (playerPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(playerPlaylist)) {
                    playlist = playerPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playerPlaylist);
                    }
                }
                // A pending reload plays row 0 once the service is available, and is cleared so it
                // happens only once.
                if (reloadPending) {
                    playTrackAt(0);
                    reloadPending = false;
                }
            }
            // The indicator icons are set from the saved modes again after each connection.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

// ------------------------------------------------------>

    /** The cache service connection makes the cache service available at arm's
     *  length.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Same binder pattern as the audio service; the reference is cast to
            // AudioCacheService.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            // The service is told the file name of this screen's cache data.
            cacheService.requestFile("Audio93058_cache.dat");
            // The adapter exists only after a list has reached refreshList; when the list comes
            // later, refreshList passes cacheService to the adapter itself.
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            // A first sync as soon as the cache is known.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

// ------------------------------------------------------>

    /** Makes the current time flash while the player is paused. */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick toggles the current time between visible and invisible; the state
            // broadcasts and connection callbacks start and stop the timer.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

// ------------------------------------------------------>

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Polls the service once a second while it plays; the first time the service is found
            // not playing, the runnable stops rescheduling itself until updateSeekBar posts it
            // again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A -1 position from the service shows 0:00 as the current time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

// ------------------------------------------------------>

    /** Given an audio item, creates an appropriate message to announce what is being listened to.
     *
     * @param item the item being played.
     * @return the message announcing what is being listened to.
     */
    private String listeningToText(AudioItem item) {
        // Builds the text that goes into the listening_to string. Example: title T, album A, no
        // artist, year Y and url U give T (A, Y) U; a track with no title gives only its url and
        // no tags.
        String trackTitle = "";
        if (item != null) {
            trackTitle = item.title;
            if ((trackTitle == null) || (trackTitle.length() <= 0)) {
                trackTitle = item.url;
                if ((trackTitle == null) || (trackTitle.length() <= 0)) {
                    trackTitle = "";
                } else {
                    trackTitle = item.url;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // The brackets appear only when at least one tag is present; tags are joined by
                // commas in album, artist, year order, skipping empty ones.
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                // The url follows the title and tags, separated by a space.
                if (item.hasUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.url;
                }
            }
        }
        // A null item yields the listening_to string around an empty text.
        return getString(R.string.listening_to, trackTitle);
    }

// ------------------------------------------------------>

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this list to the service first, so pressing play here moves the player
            // off any other list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        // The track to play is the list's current index, or 0 when there is no
                        // list.
                        index = playlist.currentIndex();
                    }
                    intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.TRACK_INDEX", index);
                    // The player type sent is 0, the same value onStart sends when binding.
                    intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent whatever list the player is on.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With the player on this list the service moves to the previous track; otherwise
                // only the list's own current index moves and the rows repaint, without any
                // playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Next works the same way, advancing the list manually when the player is
                // elsewhere.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast each way.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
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

// ------------------------------------------------------>

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        // The stored value is the enum constant's name; OFF's name is the default when nothing was
        // saved, and valueOf throws for a name it doesn't know.
        SharedPreferences preferences = getSharedPreferences("com.pritetix.aghaniafra7islamiya.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // These fallbacks apply only when no preferences object came back.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

// ------------------------------------------------------>

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        // The mode goes to the player, the list, the icon and the stored preference, so
        // loadRepeatMode returns it from now on.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.pritetix.aghaniafra7islamiya.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously and its result is ignored.
                editor.commit();
            }
        }
        // Menu selections pass null and get no toast.
        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            showToast(statusMessage);
        }
    }

// ------------------------------------------------------>

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK uses its own drawable; ALL_TRACKS and OFF share the plain repeat drawable
            // and differ in tint, active against inactive.
            switch (repeatMode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

// ------------------------------------------------------>

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        // The same preference file as the repeat mode, under PLAYLIST_MODE, defaulting to
        // SEQUENTIAL.
        SharedPreferences preferences = getSharedPreferences("com.pritetix.aghaniafra7islamiya.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

// ------------------------------------------------------>

    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            // Turning shuffle on reorders the list at once; turning it off only sets the mode
            // here, with no reorder call.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playerPlaylist = null;
        if (audioService != null) {
            playerPlaylist = audioService.getPlaylist();
        }
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                // The player's list is shuffled separately only when it doesn't match the shown
                // list, so a list the two share isn't shuffled twice.
                if ((playlist == null) || !playerPlaylist.matches(playlist)) {
                    playerPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(playlistMode);
        SharedPreferences preferences = getSharedPreferences("com.pritetix.aghaniafra7islamiya.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            showToast(statusMessage);
        }
    }

// ------------------------------------------------------>

    private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE keeps whatever drawable is set and only tints it active.
            switch (playlistMode) {
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

// ------------------------------------------------------>

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar with its icon, or removed from the menu.
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable lists; a spinner requested before this point
        // starts now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class receives the inflater and the menu as well.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

// ------------------------------------------------------>

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked item in each mode submenu is set from the saved modes every time the menu is
        // prepared.
        MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);
        if (modeMenu != null) {
            SubMenu popup = modeMenu.getSubMenu();
            if (popup != null) {
                int id;
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem menuItem = popup.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        modeMenu = menu.findItem(R.id.repeat_mode);
        if (modeMenu != null) {
            SubMenu popup = modeMenu.getSubMenu();
            if (popup != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = popup.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

// ------------------------------------------------------>

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share: {
                String messageText = "";
                // Share text: while the service has a track, its now-playing text (unless it is
                // the no-track string) followed by the track url; otherwise the shown list's
                // current item; as a last resort the app name. Example: now playing T with url U
                // gives listening_to(T) followed by U.
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasUrl()) {
                        if (messageText.length() > 0) {
                            messageText = messageText + " ";
                        }
                        messageText = messageText + currentItem.url;
                    }
                } else if ((playlist != null) && (playlist.currentIndex() != -1)) {
                    messageText = listeningToText(playlist.currentItem());
                }
                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // Saving the scroll row first lets refreshList return to it when the expanded list
                // arrives.
                savePosition();
                expandPlaylist();
                handled = true;
                break;
            // The shuffle items report themselves unhandled, so the base class also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat items need a list; without one they fall through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                // Always shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

// ------------------------------------------------------>

    private void showRefreshSpinner() {
        // Without the menu item the request is remembered in progressPending for
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

// ------------------------------------------------------>

    private void hideRefreshSpinner() {
        // progressPending is cleared in both cases, so a later menu creation doesn't restart the
        // spinner.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

// ------------------------------------------------------>

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                final LayoutInflater infoInflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState, which fill it and read its scroll position.
                trackInfoView = infoInflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a restart doesn't
                                // reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running retrieval and forgets
                        // the pending track; when no task is running, nothing more is done here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

// ------------------------------------------------------>

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

// ------------------------------------------------------>

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO) {
            // Fields are filled only while showingTrackInfo is set; each section's heading, line
            // and text are shown when its string is non-empty and set to GONE otherwise.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if ((trackTitle != null) &&
                            (trackTitle.length() > 0)) {
                        titleTextView.setText(trackTitle);
                    } else {
                        // An empty or missing title shows the placeholder string instead.
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View metadataHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View metadataLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView metadataTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (metadataHeader != null) {
                        metadataHeader.setVisibility(View.VISIBLE);
                    }
                    if (metadataLine != null) {
                        metadataLine.setVisibility(View.VISIBLE);
                    }
                    if (metadataTextView != null) {
                        metadataTextView.setText(trackShoutcast);
                        metadataTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (metadataHeader != null) {
                        metadataHeader.setVisibility(View.GONE);
                    }
                    if (metadataLine != null) {
                        metadataLine.setVisibility(View.GONE);
                    }
                    if (metadataTextView != null) {
                        metadataTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the text has been laid
                        // out; trackInfoScrollY is 0 for a new dialog and the saved value after a
                        // restart.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog starts the retrieval for pendingTrack, so a progress
            // dialog shown again after a restart restarts the retrieval too.
            AudioItem item = pendingTrack;
            if (item != null) {
                // Live streams fetch stream metadata unless their url failed last time, in which
                // case the dialog opens at once with empty metadata.
                if (item.source.isLive()) {
                    if (isNewHtml(item.url)) {
                        pendingTrack = item;
                        MetadataListener metadataListener = new MetadataListener(this, item);
                        MetadataTask metadataTask = new MetadataTask(metadataListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // Tracks that aren't live use asset information when bundled as assets and
                    // remote track information otherwise; both report to an AssetListener.
                    pendingTrack = item;
                    AssetListener assetListener = new AssetListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(assetListener);
                        trackInfoTask = assetTask;
                        try {
                            String path = item.url;
                            // A dialog restored after a turn can come before the list is loaded again.
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is put in front of the asset path.
                            // Example: folder audio and url a.mp3 open audio/a.mp3.
                            if ((folder != null) && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException exc) {
                            // An asset that can't be opened falls back to the item's own tags
                            // through AssetFailureRunnable, posted so it runs after this prepare
                            // returns.
                            exc.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new AssetFailureRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(assetListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.url});
                    }
                }
            } else {
                // With no track to inspect, the progress dialog is removed on a later turn of the
                // GUI thread.
                if (handler != null) {
                    handler.post(new NoTrackRunnable(this));
                }
            }
        }
    }

// ------------------------------------------------------>

    private void showTrackInfo(final AudioItem track, final TrackMetadata metadata) {
        // Called from MetadataListener and from onPrepareDialog; the task fields are cleared at
        // once, and the dialog work is posted to the GUI thread.
        trackInfoTask = null;
        pendingTrack = null;
        // The dialogs have to be changed on the GUI thread.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if (metadata == null) {
                        Toast.makeText(Audio93058.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                    // Set the info strings for use by the dialog's onPrepare() method.
                    if ((metadata == null) || (metadata == TrackMetadata.empty())) {
                        // Null or empty metadata shows only the track title and no stream section.
                        trackTitle = track.title;
                        trackShoutcast = "";
                    } else {
                        // Metadata other than the value TrackMetadata.empty() returns, compared by
                        // reference, builds the stream section: online or offline status, then
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        String newline = System.getProperty("line.separator");
                        StringBuilder shoutcastText = new StringBuilder();
                        // Example: track title T and song title S give T, a blank line, and S;
                        // without a song title only T remains.
                        if (metadata.getSongTitle().length() > 0) {
                            trackTitle = track.title + newline +
                                    newline + metadata.getSongTitle();
                        } else {
                            trackTitle = track.title;
                        }
                        shoutcastText.append((metadata.online != 0) ?
                                        getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).
                                append(newline).
                                append(getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners)).append(newline).
                                append(getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners)).append(newline).
                                append(getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners)).append(newline).
                                append(getString(R.string.metadata_bitrate,
                                        metadata.bitrate));
                        trackShoutcast = shoutcastText.toString();
                    }
                    // Stream dialogs never show artist, album or year.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = track.description;
                    // Reset the scroll position for the dialog.
                    trackInfoScrollY = 0;
                    // Flag that the dialog should be showing.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(track.url);
                }
            });
        }
    }

// ------------------------------------------------------>

    private boolean isNewHtml(String location) {
        // Example: with lastBadHtml set to U, isNewHtml(U) is false and isNewHtml(V) is true; a
        // null location is never new.
        return ((location != null) && !location.equals(lastBadHtml));
    }

// ------------------------------------------------------>

    private void expandPlaylist() {
        // The intent reaches the manager by class; the result comes back as PLAYLIST_EXPANDED, or
        // as ERROR with a status.
        Intent intent = new Intent("com.pritetix.aghaniafra7islamiya.Audio93058.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio93058_PlaylistManager.class);
        // The empty list carries name, modes and owner. The manager receives it through
        // setCurrentPlaylist before the service starts, and fills it from the resource arrays
        // named in the extras.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio93058/playlist_523727_550641_93058";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();
        Audio93058_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four resource arrays describe the tracks, and the file name is where the expanded
        // list gets saved.
        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93058_track_files);
        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93058_track_titles);
        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93058_track_descriptions);
        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93058_track_types);
        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME", "Audio93058_playlist.json");
        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until the receiver hides it.
        showRefreshSpinner();
    }

// ------------------------------------------------------>

    private void savePlaylist() {
        // The list to save reaches the manager through the static slot, set before the service
        // starts.
        Intent intent = new Intent("com.pritetix.aghaniafra7islamiya.Audio93058.PlaylistManager.action.SAVE", null, this, Audio93058_PlaylistManager.class);
        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME", "Audio93058_playlist.json");
        Audio93058_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

// ------------------------------------------------------>

    private void refreshList() {
        if (recyclerView != null) {
            // The adapter is created once with this activity as its click and context-menu
            // listener; later lists only replace its playlist.
            if (recyclerView.getAdapter() == null) {
                RecyclerView.Adapter adapter =
                        new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio93058);
                recyclerView.setAdapter(adapter);
                ((AudioListAdapter) adapter).setCache(cacheService);
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences is private to this activity; listIndex is the first fully visible row
            // written by savePosition, and 0 when nothing was saved.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int selectedIndex = 0;
                selectedIndex = preferences.getInt("listIndex", selectedIndex);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(selectedIndex);
                }
            }
            // A pending reload plays row 0 only when the player is stopped, or paused on a list
            // with another name.
            if (reloadPending && (playlist != null) && (audioService != null)) {
                boolean differentPlaylist = true;
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    differentPlaylist = false;
                }
                if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
                    playTrackAt(0);
                }
                reloadPending = false;
            }
        }
    }

// ------------------------------------------------------>

    /** Brings the cache entries in line with the shown playlist and the player. */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            // An AsyncTask can be executed only once, so every sync needs a new task; the previous
            // one is cancelled, and its thread may be interrupted.
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // owner has to be set before execute, since doInBackground uses it right away.
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

// ------------------------------------------------------>

    private void playTrackAt(int index) {
        if (playlist != null) {
            // The index is stored in the list first, so the service and the rows agree on the
            // current track.
            playlist.setCurrentIndex(index);
        }
        AudioItem selectedItem = null;
        // The adapter's item only confirms the row exists; without an adapter item or a service
        // nothing plays.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            selectedItem = adapter.getItem(index);
        }
        if ((selectedItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // startIndex 0 and autoplay off, then an explicit play intent carrying the index
            // starts the track.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updateSeekBar rewrite the title from the
            // service.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                // When the service isn't bound yet, the same intent is used to bind and
                // bindRequested is set; the connection callback then updates the controls.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

// ------------------------------------------------------>

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView's no-position value, are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

// ------------------------------------------------------>

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The menu item id carries the row and the group id carries the action, as
        // onContextItemSelected expects: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
        // sound, 4 share.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.itemAt(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone as well as its flag.
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

// ------------------------------------------------------>

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        // The item id is the row position that onCreateTrackContextMenu stored; -1 goes straight
        // to the base class.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // The sound groups first need write-settings access:
                        // requestSettingsPermission shows a dialog and the chain continues in
                        // onActivityResult; otherwise the storage permission step follows at once.
                        if (!canWriteSettings()) {
                            requestSettingsPermission(1, position);
                        } else {
                            requestStoragePermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (!canWriteSettings()) {
                            requestSettingsPermission(2, position);
                        } else {
                            requestStoragePermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (!canWriteSettings()) {
                            requestSettingsPermission(3, position);
                        } else {
                            requestStoragePermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (contextShareEnabled) {
                        // The share text comes from listeningToText, with the app name as a
                        // fallback.
                        Intent intent = null;
                        if (playlist == null) {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        } else {
                            AudioItem audioItem = playlist.itemAt(position);
                            if (audioItem == null) {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            } else {
                                String messageText = listeningToText(audioItem);
                                if (messageText.length() == 0) {
                                    messageText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, messageText);
                            }
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // pendingTrack is what the progress dialog's onPrepareDialog inspects,
                            // so it is set before showDialog.
                            pendingTrack = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.itemAt(position);
                        // Groups 11 and 12 download a cacheable, non-live item and differ only in
                        // the last download argument and the AUTOPLAY extra, true for 11 and false
                        // for 12. Without a bound cache service the download is requested by
                        // intent, and AudioCacheServiceReceiver plays the track when the broadcast
                        // returns with AUTOPLAY set.
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.pritetix.aghaniafra7islamiya.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.pritetix.aghaniafra7islamiya.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.itemAt(position);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.pritetix.aghaniafra7islamiya.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.pritetix.aghaniafra7islamiya.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; there is no intent path
                    // for it.
                    if ((playlist != null) && (cacheService != null)) {
                        final AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the row.
                    playTrackAt(position);
                    break;
                case 15:
                    playTrackAt(position);
                    break;
                case 16:
                    // Pause and stop act only when the row is the player's current track on this
                    // list.
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean update;
                        // Rewind: the current track seeks to 0, a bound cache resets the row's
                        // saved position to 0, and the rows repaint when either happened.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.urlAt(position), 0);
                            }
                            update = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.urlAt(position), 0);
                            update = true;
                        } else {
                            update = false;
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            // The cached file is deleted through the bound service, or by intent
                            // when the service isn't bound.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent cacheIntent = new Intent("com.pritetix.aghaniafra7islamiya.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI", audioItem.url);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the base class's result directly, skipping result =
                    // true.
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

// ------------------------------------------------------>

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 write-settings access needs no runtime grant, so it counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

// ------------------------------------------------------>

    private void setAsSound(int position, int ringtoneType) {
        // Setting a sound needs mounted external storage; otherwise a toast names the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.itemAt(position);
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    // Live streams can't become a sound, and a ringtone also needs telephony.
                    if (item.source.isLive()) {
                        String message = getString(R.string.unable_to_set_live_stream, this.soundTypeLabel(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the list's folder and the RingtoneManager
                        // type; its result broadcast reaches SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pritetix.aghaniafra7islamiya.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pritetix.aghaniafra7islamiya.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pritetix.aghaniafra7islamiya.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

// ------------------------------------------------------>

    private String soundTypeLabel(int type) {
        String label;
        // Only the three RingtoneManager types that setAsSound uses are accepted; any other
        // throws.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

// ------------------------------------------------------>

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener buttonListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the button code.
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, buttonListener).
                setNegativeButton(android.R.string.cancel, buttonListener).
                setOnCancelListener(cancelListener).
                create().show();
    }

// ------------------------------------------------------>

    private void requestSettingsPermission(int type, int index) {
        // Stored first so the request survives the trip to the system settings screen.
        pendingType = type;
        pendingIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen opens for this package; its return reaches
                        // onActivityResult with SETTINGS_PERMISSION.
                        intent.setData(Uri.parse("package:" + "com.pritetix.aghaniafra7islamiya"));
                        startActivityForResult(intent, SETTINGS_PERMISSION);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        // Declining or dismissing the dialog clears the pending request.
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

// ------------------------------------------------------>

    private void requestStoragePermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        // When storage permission is missing, a rationale dialog comes before the system request
        // if the platform asks for one.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                // The request code is the pending type, 1 to 3, so
                                // onRequestPermissionsResult can choose the sound type.
                                ActivityCompat.requestPermissions(Audio93058.this, permissions, pendingType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, permissions, type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The pending request is finished once setAsSound has run.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

// ------------------------------------------------------>

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Each code maps to its sound type, and pendingIndex supplies the row saved by
            // requestStoragePermission. Example: code 2 granted for row 5 sets row 5 as the
            // notification sound.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Cleared after every result, granted or not, including codes passed to the base class.
        pendingType = -1;
        pendingIndex = -1;
    }

// ------------------------------------------------------>

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen: if access is now granted, the storage permission step
        // follows for the saved request; otherwise the request is dropped.
        if (requestCode == SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingIndex != -1)) {
                    requestStoragePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

// ------------------------------------------------------>

    private void updateSeekBar() {
        // The seek bar is looked up on every call, since onStop drops the cached one.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Enabled only while the player is on this list; otherwise it is disabled and left as
            // it is.
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so progress, seekTo and
                    // getPosition share one unit.
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when its view isn't cached, as after playTrackAt
                    // or onStop.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A -1 duration shows 0:00 as the total time.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Polling restarts only for a playing track; a paused or stopped track keeps a
                    // still bar.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call; a user drag seeks only while the player is
                // on this list, but the time label always follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                // The buttons follow the service's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

// ------------------------------------------------------>

    private void updatePlayPauseButtons(boolean playing) {
        // Playing alone isn't enough: the pause button shows only when the player also plays this
        // list, so playback of another list shows play here.
        boolean playingPlaylist = false;
        if (playing) {
            playingPlaylist = isPlayingPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

// ------------------------------------------------------>

    private void setTrackTitle(String statusMessage) {
        // statusText mirrors the title for the Stopped and now-playing checks and for
        // onSaveInstanceState.
        statusText = statusMessage;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusMessage);
        }
    }

// ------------------------------------------------------>

    private void setCurrentTimeText(String current) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(current);
        }
    }

// ------------------------------------------------------>

    private void setTotalTimeText(String total) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }

// ------------------------------------------------------>

    private void showToast(String message) {
        // Null or empty messages show nothing.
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

// ------------------------------------------------------>

    /** Returns true unless the device is known to have no telephony. */
    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as a phone; only PHONE_TYPE_NONE doesn't.
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

// ------------------------------------------------------>

    private boolean isPlayingPlaylist() {
        boolean ourPlaylist = false;
        // isSamePlaylist, not object identity, decides; a reloaded list with the same name still
        // counts as ours.
        if ((audioService != null) && (playlist != null)) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                ourPlaylist = true;
            }
        }
        return ourPlaylist;
    }

// ------------------------------------------------------>

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

// ------------------------------------------------------>

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // A track whose retrieval was under way is saved, so onCreate can tell a restore of the
        // track info from a fresh start.
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        // The failed-location memory and every dialog field survive restarts, so the dialog can be
        // prepared again from them.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollpane = trackInfoView.findViewById(R.id.scrollview);
            if (scrollpane != null) {
                // The scroll position is read from the live view only while the dialog shows.
                trackInfoScrollY = scrollpane.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        // Spinner, refresh item and expandability state are read back in onCreate.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

// ------------------------------------------------------>

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

// ------------------------------------------------------>

    @Override
    protected void setContentView() {
        // The layout used by the base class's content view hook.
        setContentView(R.layout.audio_main);
    }

// ------------------------------------------------------>

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio93058_activity_title);
        // The music controls layout is inflated into the stub; with View.NO_ID the inflated view
        // keeps the id given in its layout.
        ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            musicControlsViewStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsViewStub.inflate();
            if (musicControlsView == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }
        // Each button found here is routed to onClick.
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
        ImageButton prevButton;
        prevButton = (ImageButton) findViewById(R.id.prev);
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
        // The list view exists from here on; several methods use recyclerView without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The app name id is looked up once and used for the share text fallbacks.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo = false;
        // A restart restores the dialog fields and flags saved in onSaveInstanceState; a saved
        // pendingTrack shows that a retrieval was under way.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The saved title is shown again at once.
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        reloadPending = false;
        // While the manager is still loading or expanding, no new request is made, since its
        // broadcast will deliver the list; on a fresh start the refresh state is worked out from
        // the resources.
        if (Audio93058_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio93058_track_types, R.array.Audio93058_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio93058_PlaylistManager.isExpanding(this)) {
                // An expansion in progress shows the spinner again.
                showRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio93058_track_types, R.array.Audio93058_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A saved playlist older than one day is reloaded, unless track info is being restored.
                long ageLimitMillis = DateUtils.DAY_IN_MILLIS;
                // DAY_IN_MILLIS is 86,400,000 milliseconds; an open or restored track info passes
                // 0 instead.
                if (showingTrackInfo || restoringTrackInfo) {
                    ageLimitMillis = 0;
                }
                loadPlaylist(ageLimitMillis);
            } else {
                // A list that needs no expansion is built right here from the four resource arrays
                // and shown without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio93058/playlist_523727_550641_93058";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio93058_track_files, R.array.Audio93058_track_titles,
                                R.array.Audio93058_track_descriptions, R.array.Audio93058_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        // The volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The default display's rotation is recorded.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Theme colours for the controls until the toolbar swatch arrives.
        applyToolbarColors(-1);
    }

// ------------------------------------------------------>

    private void loadPlaylist(long ageLimitMillis) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which the
        // receiver turns into an expansion; ageLimitMillis goes along as the maximum age.
        Intent intent = new Intent("com.pritetix.aghaniafra7islamiya.Audio93058.PlaylistManager.action.LOAD", null, this, Audio93058_PlaylistManager.class);
        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME", "Audio93058_playlist.json");
        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimitMillis);
        startService(intent);
    }

// ------------------------------------------------------>

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The service is bound with its START action intent; the connection then fills in
        // audioService.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.pritetix.aghaniafra7islamiya.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service is bound on each start while cacheBound is false.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers stay registered from onStart until onStop.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.pritetix.aghaniafra7islamiya.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.pritetix.aghaniafra7islamiya.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.pritetix.aghaniafra7islamiya.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.pritetix.aghaniafra7islamiya.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.pritetix.aghaniafra7islamiya.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.pritetix.aghaniafra7islamiya.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.pritetix.aghaniafra7islamiya.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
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
            IntentFilter playlistFilter = new IntentFilter("com.pritetix.aghaniafra7islamiya.Audio93058.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.pritetix.aghaniafra7islamiya.Audio93058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.pritetix.aghaniafra7islamiya.Audio93058.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.pritetix.aghaniafra7islamiya.Audio93058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.pritetix.aghaniafra7islamiya.Audio93058.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // The controls are drawn against whatever service reference is still held from before.
        updateSeekBar();
    }

// ------------------------------------------------------>

    @Override
    protected void onResume() {
        super.onResume();
    }

// ------------------------------------------------------>

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on return: an expanded list is expanded again, and a
        // saved one is loaded with the one-day age limit.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio93058_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

// ------------------------------------------------------>

    @Override
    protected void onPause() {
        super.onPause();
        // Remembers the scroll row and the player state each time the screen leaves the
        // foreground.
        savePosition();
        configChanging = false;
    }

// ------------------------------------------------------>

    private void savePosition() {
        int index = 0;
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, as with an empty list, becomes
            // 0.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The list's playback state name and current index are saved alongside.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

// ------------------------------------------------------>

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio93058_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Background work and both bindings end here; unbindService runs even when the bind was
        // only requested.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        // Cached views are dropped so the next start looks them up again, and the spinner is
        // hidden.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

// ------------------------------------------------------>

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The blinking of a paused time stops with the screen.
        blinkTimer.stop();
        // A retrieval still running is cancelled and its references dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        // The service reference is dropped only here, not on disconnect.
        audioService = null;
    }

// ------------------------------------------------------>

    @Override
    protected String getActivityTypeForAnalytics() {
        // The label this screen reports for analytics.
        return "Audio";
    }

// ------------------------------------------------------>

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

// ------------------------------------------------------>

    @Override
    protected void onToolbarSwatchReady(int lightVibrantColor, int vibrantColor) {
        // -1 means no light colour was found; the controls background then stays as it is, but the
        // icon colours are still applied.
        if (lightVibrantColor != -1) {
            swatchColor = lightVibrantColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(vibrantColor);
    }

// ------------------------------------------------------>

    /** Colours the music controls; -1 takes the colour from the toolbar theme. */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            // With -1 the active colour is the text colour of the toolbar theme; without that
            // theme it keeps its previous value.
            int themeResourceId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResourceId));
            }
        } else {
            activeColor = color;
        }
        // The inactive colour starts equal to the active one and is derived from it when the
        // toolbar theme is available.
        inactiveColor = activeColor;
        int themeResourceId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResourceId), activeColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView nowPlaying = (TextView) findViewById(R.id.track_title);
        if (nowPlaying != null) {
            nowPlaying.setTextColor(activeColor);
        }
        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // tint them active when a mode is on.
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

// ------------------------------------------------------>

    @Override
    protected void onUserLeaveHint() {
    }

// ------------------------------------------------------>

    @Override
    protected boolean isDetailActivity() {
         return false;
    }

// ------------------------------------------------------>

    @Override
    protected boolean isToolbarEnabled() {
         return true;
    }

// ------------------------------------------------------>

    @Override
    protected boolean isParentReachable() {
        // The shared checker decides whether the parent screen can be reached, using the key
        // material.
        return parentChecker.isReachable(this, "material");
    }

// ------------------------------------------------------>

    @Override
    public String[] getParentClassNamesArray() {
        // The class names of possible parent screens come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

// ------------------------------------------------------>
}
