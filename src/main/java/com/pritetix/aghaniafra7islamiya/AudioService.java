/*
 * Playback service shared by all audio screens. A started command carries one of the five action
 * strings, and onStartCommand maps it onto play, pause, stop or a playlist move. Bound screens get
 * the service itself to read state or change the playlist, repeat mode and position. Each track
 * gets a fresh MediaPlayer prepared asynchronously, and onPrepared starts it. State changes go to
 * the playlist's playbackState and out as DEFAULT-category broadcasts. The service binds
 * AudioCacheService for its whole life to find downloaded copies.
 */
package com.pritetix.aghaniafra7islamiya;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.pritetix.aghaniafra7islamiya.Playlist.RepeatMode;
import com.pritetix.aghaniafra7islamiya.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The one player of all audio screens. Screens bind it to read its state and start it with the
 * play, pause, stop, previous and next actions it hands out; it broadcasts every change. Assets
 * play from the playlist's asset folder, downloaded tracks from their cache file and the rest
 * from their URL.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared.
     */
    public enum PlaybackState {Stopped, Preparing, Playing, Paused}

    /**
     * Prefix shared by every action, broadcast and extra name this service uses.
     */
    private static final String PREFIX = "com.pritetix.aghaniafra7islamiya.";

    /**
     * The track a play request without a track index starts from.
     */
    public int startIndex;
    /**
     * Null until a screen calls setPlaylist, and without one, play requests do nothing.
     */
    private Playlist playlist;
    /**
     * Non-null from play() until release(). A new instance is made for every track.
     */
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * Set by play() when the data source is the track url rather than an asset or a cached file.
     */
    private boolean streaming;
    /**
     * Kept for use when no playlist is set, and copied into each playlist by setRepeatMode.
     */
    private RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Null until the binding completes. Until then cachedFile returns null, so cacheable tracks
     * stream from their url.
     */
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Bound here and unbound in onDestroy, so the cache service lives at least as long as this
        // one.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // The player is released before unbinding, while the playback it depends on is being torn
        // down.
        release();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new binder that refers back to this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches none of the branches below.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // -1 is the value play() reads as start from startIndex or resume.
            play(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
        } else if (getPauseAction().equals(action)) {
            // Pause works only from Playing, so a pause sent during Preparing is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            // Playback restarts only when previous() reports a move, and play then reads the new
            // current index.
            if (playlist != null && playlist.previous())
                play(playlist.currentIndex());
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL))
                play(playlist.currentIndex());
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to redeliver nothing.
        return START_NOT_STICKY;
    }

    /**
     * Resumes a paused current track, else starts the track at index (-1: startIndex).
     */
    private void play(int index) {
        // Resume path: while Paused, a request for -1 or for the current index restarts the
        // existing player instead of rebuilding it. For example, pressing play on the paused track
        // resumes it at its position.
        if (state == PlaybackState.Paused && playlist != null && (index == -1 || playlist.isCurrentIndex(index))) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // A fresh start with no index uses startIndex.
        if (index == -1)
            index = startIndex;
        // Invalid indexes and a missing playlist are ignored silently, without an error broadcast.
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        // The old player is freed before the new one is made, so at most one MediaPlayer exists at
        // a time.
        release();
        playlist.setCurrentIndex(index);
        currentItem = playlist.itemAt(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            // Evaluated for every track, but it is used only when the track is not an asset.
            String cachedFile = cachedFile(currentItem);
            streaming = false;
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // For example, folder "music" and url "a.mp3" open "music/a.mp3", while an empty
                // or null folder opens "a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + currentItem.url : currentItem.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor can be closed here because the player has taken its own handle to
                // the data.
                fd.close();
            } else if (cachedFile != null) {
                player.setDataSource(cachedFile);
            } else {
                player.setDataSource(currentItem.url);
                // Reached for live streams, for remote files not yet downloaded, and for any
                // cacheable track while the cache service is unbound.
                streaming = true;
            }
            // Track change and now-playing text are announced before preparation, so screens
            // update while the track loads.
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
            broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
            // Preparing is set before prepareAsync, so the Playing set in onPrepared always comes
            // after it.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // The message text is built before fail runs, so it still names this track even though
            // stop clears currentItem.
            fail(getString(R.string.unable_to_play_track, getNowPlayingText()));
        }
    }

    /**
     * The downloaded file of a cacheable track, or null when it has none.
     */
    private String cachedFile(AudioItem item) {
        if (cacheService == null || !item.isCacheable() || !cacheService.getItem(item.url).downloaded)
            return null;
        String path = cacheService.getFilePath(item.url);
        // The index can mark a track saved while its file is gone, and such a track then streams
        // from its url instead.
        return new File(path).exists() ? path : null;
    }

    private void stop() {
        release();
        // currentItem is cleared before setState, so the Stopped broadcast carries a null
        // CURRENT_ITEM.
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    private void fail(String message) {
        stop();
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The state is mirrored into the playlist so that AudioListAdapter can mark the current row
     * without binding this service.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null)
            playlist.playbackState = newState;
        // Every state broadcast also carries PLAYER_TYPE 0 and the current item.
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0).putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem));
    }

    private void broadcast(Intent intent) {
        // The DEFAULT category is added so receivers that list it in their filters match.
        sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts as soon as preparation finishes, with no separate start request.
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The next track by the repeat mode, or stop after the last one.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The AUTOMATIC advance lets the playlist apply its repeat and shuffle settings. When it
        // reports no next track, the player stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC))
            play(playlist.currentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The title is taken before fail clears the current item.
        fail(getString(R.string.unable_to_play_track, getNowPlayingText()));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion
        // and advance the playlist.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Position is read after the seek completes, so the broadcast shows where playback really
        // is.
        broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", getPosition()));
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The new playlist takes the current state at once, so its rows match the player. A playlist
     * can be set while another one's track is still playing.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null)
            playlist.playbackState = state;
    }

    /**
     * With true, a stopped player starts at startIndex at once.
     */
    public void setAutoPlay(boolean autoPlay) {
        // Only a Stopped player starts, so a playing or paused track keeps going.
        if (autoPlay && state == PlaybackState.Stopped)
            play(startIndex);
    }

    public PlaybackState getState() {
        return state;
    }

    public String getNowPlayingText() {
        if (currentItem == null)
            return getString(R.string.no_track);
        // The title is used when it is non-empty, otherwise the url.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    private boolean isPrepared() {
        // Preparing is excluded because the player cannot give a position or duration before
        // onPrepared.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public int getPosition() {
        // Returns -1 whenever the player is stopped or still preparing.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * Playing from the network rather than from an asset or a downloaded file.
     */
    public boolean isStreaming() {
        // The flag stays set after a track ends, so it is gated on the state.
        return streaming && state != PlaybackState.Stopped;
    }

    public void seekTo(int ms) {
        // Seeks made before preparation or after a stop are dropped.
        if (isPrepared())
            player.seekTo(ms);
    }

    public ShuffleMode getShuffleMode() {
        // Falls back to SEQUENTIAL when there is no playlist.
        return playlist != null ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
    }

    public RepeatMode getRepeatMode() {
        // The playlist's own mode wins when a playlist is set, otherwise the remembered field is
        // used.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        // The field keeps the mode for playlists set later, although setPlaylist does not copy it
        // into them.
        this.repeatMode = repeatMode;
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    /**
     * The action strings below are what onStartCommand compares against, so screens build their
     * intents from these getters.
     */
    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPrevAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }
}
