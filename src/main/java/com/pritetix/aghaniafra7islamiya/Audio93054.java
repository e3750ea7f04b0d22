/*
 * Shows one playlist, built from resource arrays or from a saved JSON file, and plays it through a
 * bound playback service. It also keeps each track's cache entry, sound settings and details
 * dialog in step with that playlist. onCreate either builds the list at once or asks the playlist
 * manager to load or expand it; refreshList installs the adapter, and the receivers apply later
 * results. Shuffle and repeat modes live in one shared-preferences file and are copied onto this
 * list and the service's list whenever they change. Setting a track as a sound goes through a
 * write-settings check and then a storage-permission check, with the request carried in
 * pendingRequestCode and pendingTrackIndex until setAsSound runs.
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
 * Activity that lists one fixed audio playlist with player controls. Playback runs in
 * AudioService, which is bound in onStart and unbound in onStop. Loading, expanding and saving the
 * playlist go through Audio93054_PlaylistManager and come back as broadcasts to
 * PlaylistManagerReceiver. This activity's playlist and the service's are compared with isSamePlaylist()
 * throughout, and most controls drive the service only when the two match.
 */
public class Audio93054 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.TrackClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Dialog ids for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog. The details dialog and the progress dialog must keep different ids because
     * onPrepareDialog branches on them.
     */
    private static final int IDD_TRACK_INFO = 2;
    private static final int IDD_PROGRESS = 3;

    /**
     * These three codes serve three roles at once: context-menu group id, permission request code
     * and the key that setAsSound maps to a RingtoneManager type. Changing one value changes all
     * three roles together, so they must stay distinct from the other group ids 4, 6 and 11 to 19.
     */
    private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARM_PERMISSION_REQUEST_CODE = 3;
    /**
     * Passed to startActivityForResult for the system write-settings screen. onActivityResult
     * recognises the answer only by this value.
     */
    private static final int REQUEST_CODE_FOR_WRITE_SETTINGS = 50;

    /**
     * Holds only the shuffle and repeat mode names. The list scroll index, player state and
     * current track go to getPreferences instead, which is a separate per-activity file.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.pritetix.aghaniafra7islamiya.AudioActivity";
    private static final String PLAYLIST_MODE_PREFERENCE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREFERENCE_KEY = "REPEAT_MODE";

    /**
     * Inflated in onCreateDialog for IDD_TRACK_INFO. onPrepareDialog and onSaveInstanceState then
     * look up the title, section and scroll views inside it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the details text. It is captured in onSaveInstanceState, reset to 0 for
     * each new lookup and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These strings are the details dialog's content. showTrackInfo or the non-live callback fills
     * them, onPrepareDialog shows or hides a section for each, and the bundle carries them through
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. A non-null value is saved under "GettingTrackInfo",
     * and after recreation it makes onCreate accept a saved playlist of any age. It is cleared
     * when a lookup ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Current background lookup, if any. The progress dialog's cancel listener and onDestroy
     * cancel it with cancel(true).
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last live stream whose status lookup returned null. isNewUrl compares against it,
     * so that stream is not queried again, and it is saved in the bundle.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list can be expanded by the playlist manager. It decides
     * whether onRestart reloads and whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first of onServiceConnected or refreshList to see a playlist with a service
     * starts track 0 and then clears the flag. onCreate resets it to false.
     */
    private boolean pendingTrackStart;

    /**
     * Taken from the binder in onServiceConnected and dropped in onDestroy. Most paths null-check
     * it, because the binding completes asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. Menu actions call it directly when it is present and
     * fall back to intents to AudioCacheService when it is not.
     */
    private AudioCacheService cacheService;
    private CacheHelper cacheHelper;
    /**
     * Each of these receivers is created and registered in onStart only while its field is null,
     * and unregistered and nulled in onStop. This pairing keeps every register matched by exactly
     * one unregister.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * At most one sync task runs at a time, because startCacheSync cancels the previous task
     * before starting a new one and onStop cancels whatever is left.
     */
    private CacheSyncTask cacheTask;

    private static boolean firstRun = true;
    /**
     * Static, so one checker instance is shared by every instance of this activity and survives
     * recreation.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Set to true when a configuration-change retain is requested, and reset to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * True while the details dialog should be shown. The dialog's OK and cancel handlers clear it,
     * so a recreated activity does not bring back a dismissed dialog.
     */
    boolean showingTrackInfo;
    /**
     * A value of -1 means the name resource has not been looked up yet; onCreate resolves it once.
     * It is used for the fallback "listening to" share text.
     */
    int appNameResId = -1;

    /**
     * needRefreshAction keeps the refresh menu item. progressWhenReady records a spinner request
     * made before the menu existed; onCreateOptionsMenu applies it once refreshItem is found.
     */
    private boolean needRefreshAction;
    private boolean progressWhenReady;
    /**
     * The refresh action, or null when the menu is not built or the action was removed.
     * showRefreshProgress uses null to defer the spinner.
     */
    private MenuItem refreshItem;

    /**
     * May be the very object the service holds: onServiceConnected adopts the service's instance
     * when the two lists match. In that case changes to the current index or order are seen by
     * both.
     */
    private Playlist playlist;

    /**
     * Looked up lazily. playTrack and onStop reset it to null, and updateSeekBar takes a null
     * value as the cue to refresh the title from the service.
     */
    private TextView titleView;
    /**
     * Last text given to setTrackTitle. It is saved in the bundle and compared with the no_track
     * string when deciding whether to blank the title on stop.
     */
    private String statusText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * The sound request waiting on a permission answer. A value of -1 in both fields means nothing
     * is pending, and every outcome of a request resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Set by `applyColorTheme()`.
    private int activeColor = -536870913;
    /**
     * Derived in applyColorTheme from activeColor through the toolbar theme. It tints the shuffle
     * and repeat icons when their mode is off.
     */
    private int inactiveColor = -536870913;

    /**
     * Set in onCreate; many handlers call recyclerView.getAdapter() without a null check, so they
     * rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Background colour from the toolbar swatch; it is applied to the controls bar.
     */
    private int toolbarColor;

    /**
     * bindRequested is set before bindService returns, so onStart and playTrack do not bind twice
     * while a connection is pending. onStop unbinds when either flag is set, then clears both.
     */
    private boolean serviceBound = false;
    /**
     * Set in the cache connection callback and cleared on disconnect or unbind. onStart binds
     * again only while it is false.
     */
    private boolean cacheBound;
    private boolean bindRequested = false;

    /**
     * Switches for context-menu entries. onCreateTrackContextMenu adds an entry only when its
     * switch is on, and onContextItemSelected rechecks the same switch before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Phase of the paused-time blink. It starts as false, so the first tick hides the time and the
     * next one shows it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main looper. Lookup callbacks
     * use it to touch dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read once in onCreate; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    // Toggles the current time between visible and invisible.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the phase. From false: the tick hides the time and sets true; the
            // next tick shows it and sets false.
            if (currentTimeView != null) {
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
     * Polls the service once a second and reposts itself only while isPlaying() is true, so it
     * stops after pause or stop. updateSeekBar restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none; the label then reads 0:00
                    // instead of a formatted time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item and wraps it in the listening_to string when there is
     * any. With a title, the metadata follows in parentheses and empty parts are skipped. Title "T", artist "A",
     * album "B" gives "T (A, B)"; title "T" with only album "B" gives "T (B)"; with no metadata it
     * is just "T". A URL is appended after a space only when hasUrl() is true. Without a
     * title the URL alone is used, whether or not it is marked visible. A null item gives empty
     * text.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // With a title "T" and only year "Y" the text becomes "T (Y)"; with artist "A" and
                // year "Y" it becomes "T (A, Y)". The comma is written only before a part that
                // follows another part.
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                // Example: "T (A)" with a URL u marked visible gives "T (A) u". The space is added
                // only when text already exists, although after a title it always does.
                if (audioItem.hasUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.url;
                }
            } else {
                // There is no title, so the text is the URL alone; an empty or null URL leaves the
                // empty string.
                final String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    text = audioItem.url;
                } else {
                    text = "";
                }
            }
        }
        // The empty string is returned unformatted so callers can test length() and fall back to
        // the app name. Any other text is placed into the listening_to resource string.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Records the pending request first, so the permission answer, which arrives later in
     * onRequestPermissionsResult, or the rationale dialog can finish or clear it.
     */
    private void requestStorageAndSetSound(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // There are three outcomes. Without the permission and with a rationale due, a dialog
        // explains the request first. Without the permission otherwise, the system prompt is shown
        // at once. With the permission, the sound is set now.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the pendingRequestCode field, which still holds
                                        // requestCode, so onRequestPermissionsResult routes the
                                        // answer to the same sound type.
                                        ActivityCompat.requestPermissions(Audio93054.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Maps the request code to the RingtoneManager type it stands for. Any other code sets
            // nothing but still clears the pending state below.
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST_CODE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST_CODE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST_CODE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to read the JSON file when it is newer than maxAge milliseconds.
     * The answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the receiver
     * expand from resources instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.pritetix.aghaniafra7islamiya.Audio93054.PlaylistManager.action.LOAD", null,
                this, Audio93054_PlaylistManager.class);
        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME", "Audio93054_playlist.json");
        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Invoked by the live-stream lookup callback. It clears the lookup state at once, then posts
     * the dialog work to the handler so showDialog and removeDialog run on the UI thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(IDD_PROGRESS);
                    // A null result still opens the dialog with just the item title, after the
                    // failure toast.
                    if (metadata == null) {
                        Toast.makeText(Audio93054.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                    // TrackMetadata.empty() is compared by reference; the case where no lookup was
                    // made leads to the title-only layout.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // The song title goes two line separators below the item title, e.g.
                        // "Radio" and "Song" give "Radio", a blank line, then "Song".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Builds five lines: online or offline, current and unique listeners,
                        // peak, max and bitrate, each filled from a resource string.
                        trackInfoShoutcast =
                                ((metadata.online != 0) ?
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
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Live items have no tag data, so these sections are cleared and
                    // onPrepareDialog hides them.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(IDD_TRACK_INFO);
                    isNewUrl(audioItem.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other value reset the plain shuffle drawable in the inactive tint.
     * SHUFFLE only switches the tint to the active colour on the drawable already set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton image = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            switch (mode) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            // Sets the mode before shuffling, so the local list reorders under the new mode.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service may hold a different playlist, so its mode is set separately, and it is not
        // reshuffled when it matches this list.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled here only when it is not this list in the same
                // order, or there is no local playlist. When it is, it keeps its current order.
                if (playlist == null || !servicePlaylist.matches(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // Save mode in preferences
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREFERENCE_KEY, mode.name());
                editor.commit();
            }
        }
        // Menu callers pass null and get no toast; the shuffle button passes a message.
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. OFF, ALL_TRACKS and any other value use the
     * plain repeat drawable, and only ONE_TRACK and ALL_TRACKS get the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is updated first, so playback follows the new mode even when no local playlist
     * exists; then the local copy and the stored preference are updated.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        // Save mode in preferences
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFERENCE_KEY, mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by `which`. The cancel
     * listener covers dismissal by back or a tap outside, which produce no button click.
     */
    private void showPermissionDialog(final String msg,
                                      final DialogInterface.OnClickListener ok_listener,
                                      final DialogInterface.OnCancelListener cancel_listener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg).setPositiveButton(android.R.string.ok, ok_listener).setNegativeButton(android.R.string.cancel, ok_listener).setOnCancelListener(cancel_listener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Shows the pause button only when the service plays this activity's list. A playing
        // service on another playlist leaves the play button visible here.
        playing = playing && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for null or for the URL of the last stream whose status lookup failed, so that
     * stream goes straight to the title-only dialog.
     */
    private boolean isNewUrl(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Creates the toast once with empty text, then sets the text and shows it on each call; null
     * or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The positive button opens the system write-settings screen for this package.
     * onActivityResult then continues with the storage step when writing became possible.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(
                                        Uri.parse("package:com.pritetix.aghaniafra7islamiya"));
                                startActivityForResult(permissionIntent, REQUEST_CODE_FOR_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected in it.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list; otherwise, in every remaining case, the
        // new list replaces the service's playlist at the end.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                // When the service's list matches the current local list, no index repair is
                // needed; only the playback state is copied over below.
                if (!servicePlaylist.matches(playlist)) {
                    // The service holds an unrelated playlist, so it is left untouched and the new
                    // list is not handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when it still points at the playing item.
                    // Otherwise it looks the playing item up in the new list, first as an item,
                    // then by URL; no playing item gives -1.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not found or is out of range leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void setTotalTime(final String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * A seedColor of -1 means the active colour is taken from the toolbar theme's text colour; any
     * other value is used as given. With -1 and no toolbar theme, the previous activeColor is
     * kept.
     */
    private void applyColorTheme(int seedColor) {

        // Set the color of the control buttons and text
        if (seedColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            activeColor = seedColor;
        }
        // inactiveColor starts equal to activeColor and is replaced only when a toolbar theme
        // exists to derive it from.
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
        }
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        image = (ImageView)findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * The checks run in order: mounted external storage, then a playlist, a valid item, a non-live
     * source, and telephony for ringtones. Each failure ends in its own toast; success hands the
     * item and folder to SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.itemAt(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                    } else {
                        boolean canSetRingtone = true;
                        // A ringtone needs a phone radio; notification and alarm sounds do not.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            canSetRingtone = false;
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (canSetRingtone) {
                            // Use the service to do this task in background.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.pritetix.aghaniafra7islamiya.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.pritetix.aghaniafra7islamiya.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.pritetix.aghaniafra7islamiya.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void setCurrentTime(final String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Stops the blink and forces the time visible, so it never stays hidden from an earlier
     * blink phase. Does nothing before the time view has been looked up.
     */
    private void resetTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks the index locally, then gives the whole list to the service and sends the play action
     * carrying the index. The item is taken from the adapter, so an index with no adapter item
     * starts nothing.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next updateSeekBar looks the view up again and refreshes the title
            // from the service.
            titleView = null;
            // Binding with the play intent covers the case where no connection exists yet; when
            // bound, the seek bar is refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * On connect, the service's state wins when it already holds a matching playlist: this
     * activity adopts that instance, so both share one object and the list shows the service's
     * position. A service with an empty playlist gets this activity's. A non-matching one is left
     * alone. A paused service starts the time blink.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service instance, which is read here.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service found paused starts the blink right away, since no Paused broadcast will
            // arrive for that state.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one is given this list with autoplay off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter listAdapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(servicePlaylist);
                    }
                }
                if (pendingTrackStart) {
                    playTrack(0);
                    pendingTrackStart = false;
                }
            }
            // Icons follow the stored preferences, which getShuffleMode and getRepeatMode read
            // first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Load the cache info from a file.
            cacheService.requestFile("Audio93054_cache.dat");
            AudioListAdapter listAdapter = (AudioListAdapter)recyclerView.getAdapter();
            if (listAdapter != null) {
                // Gives the adapter the cache so each row can show its download state, then runs a
                // sync to bring entries in line with this list.
                listAdapter.setCache(cacheService);
            }
            startCacheSync();
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheService itself is kept; only the bound flag and helper are cleared.
            cacheHelper = null;
        }
    };

    /**
     * Runs on a background thread and reads owner's fields directly, so owner must be set before
     * execute(). It returns true when any cache entry was changed, and onPostExecute then redraws
     * the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio93054 owner;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;
            if (owner.playlist != null && owner.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean queueingEnabled = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // isActive is true only when the service plays this activity's list; only then
                    // can any row match the playing item.
                    final boolean isActive = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem activeItem = (isActive) ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, count = owner.playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.itemAt(i);
                        if (audioItem != null) {
                            final String url = audioItem.url;
                            boolean isNowPlaying = audioItem.isSameTrack(activeItem);
                            if (owner.cacheService.contains(url)) {
                                final CacheItem cacheItem = owner.cacheService.getItem(url);
                                // A saved entry stays saved only while caching is enabled and its
                                // file still exists on disk. Otherwise it is unmarked and counted
                                // as a change.
                                final boolean pinned = cacheItem.downloaded;
                                if (pinned) {
                                    boolean keepPinned = cachingEnabled;
                                    if (keepPinned) {
                                        boolean hasCachedFile = false;
                                        if (owner.cacheService != null && url != null && url.length() > 0 && new File(owner.cacheService.getFilePath(url)).exists()) {
                                            hasCachedFile = true;
                                        }
                                        keepPinned = hasCachedFile;
                                    }
                                    if (!keepPinned) {
                                        owner.cacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // A queued entry is downloaded only when auto-download is on and
                                // the item is cacheable and not live.
                                if (queueingEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                        owner.cacheService.download(audioItem.url, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!isActive || !isNowPlaying) {
                                        owner.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The playing item's entry follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED when it is paused. Every write is counted as
                            // a change.
                            if (isActive && isNowPlaying) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        owner.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only pinned items are checked.
                    for (int i = 0, count = owner.playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.itemAt(i);
                        if (audioItem != null) {
                            final String url = audioItem.url;
                            if (owner.cacheService.contains(url)) {
                                final CacheItem cacheItem = owner.cacheService.getItem(url);
                                final boolean pinned = cacheItem.downloaded;
                                if (pinned) {
                                    boolean keepPinned = cachingEnabled;
                                    if (keepPinned) {
                                        boolean hasCachedFile = false;
                                        if (owner.cacheService != null && url != null && url.length() > 0 && new File(owner.cacheService.getFilePath(url)).exists()) {
                                            hasCachedFile = true;
                                        }
                                        keepPinned = hasCachedFile;
                                    }
                                    if (!keepPinned) {
                                        owner.cacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changedBoolean) {
            // Redraws only for a task that finished uncancelled and reported a change.
            if (!isCancelled() && changedBoolean) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {}
    }

    /**
     * Callers pass only the three RingtoneManager types listed; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Stores an empty playlist with the current modes as the manager's current playlist before
     * starting it. The manager fills it from the four resource arrays, saves it to the JSON file
     * and announces PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pritetix.aghaniafra7islamiya.Audio93054.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio93054_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same name as the list built in onCreate for the non-expandable case.
        builder.name = "Audio93054/playlist_523727_550641_93054";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio93054_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93054_track_files);
        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93054_track_titles);
        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93054_track_descriptions);
        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93054_track_types);
        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME", "Audio93054_playlist.json");
        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner is shown now, or once the menu exists; PLAYLIST_EXPANDED or ERROR_EXPANDING
        // hides it.
        showRefreshProgress();
    }

    private void setTrackTitle(final String title) {
        // Recorded even when the view is missing, so the text can be saved and reapplied after
        // recreation.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void refreshList() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // Create the adapter the first time through.
            if (adapter == null) {
                // The first call creates the adapter with this activity as both click and menu
                // listener. Later calls only swap the playlist, which keeps the adapter's cache
                // link.
                recyclerView.setAdapter(new AudioListAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio93054));
                ((AudioListAdapter) recyclerView.getAdapter()).setCache(cacheService);
            }
            else {
                AudioListAdapter audioListAdapter = (AudioListAdapter) adapter;
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(playlist);
                }
            }
            // Scrolls back to the row stored by savePlaybackState; with none stored, it goes to
            // the top.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingTrackStart && playlist != null && audioService != null) {
                final boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                // Track 0 starts only when the service is stopped, or when it is paused on another
                // list. The flag is cleared either way, so the start is tried at most once.
                if (audioService.isStopped() || (audioService.isPaused() && !isActive)) {
                    playTrack(0);
                }
                pendingTrackStart = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Preferences override other settings.
        Playlist.RepeatMode mode = null;
        // The stored preference wins, with OFF as the default. A stored name that is not a
        // RepeatMode constant makes valueOf throw IllegalArgumentException.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREFERENCE_KEY, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            mode = (playlist != null) ? playlist.repeatMode :
                   ((audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Preferences override other settings.
        Playlist.ShuffleMode mode = null;
        // Same lookup as getRepeatMode, with SEQUENTIAL as the default.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREFERENCE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            mode = (playlist != null) ? playlist.shuffleMode :
                   ((audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return mode;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION, returned for example when no row is fully visible, is saved as 0, so
            // refreshList later scrolls to the top.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The player state name and current index are stored only while a playlist
                    // exists; the scroll index is stored regardless.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaybackActive() {
        // The single test used throughout for whether the service plays this list; false without a
        // service or a local playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean can = true;
        // Below API 23 (M) no runtime grant exists, so writing is taken as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // When there is no TelephonyManager, the device is treated as having telephony; only
        // PHONE_TYPE_NONE counts as none.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshProgress() {
        // Without a menu item the request is remembered, and onCreateOptionsMenu shows the spinner
        // when it finds the refresh item.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem,
                    R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        // Clears the spinner and any pending request, so a later menu rebuild does not show it
        // again.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressWhenReady = false;
    }

    private void updateSeekBar() {
        // Looked up on every call because onStop clears the field. The bar is enabled only when
        // the service plays this list.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaybackActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when titleView was cleared, by playTrack or
                    // onStop.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // A duration of -1 shows 0:00; otherwise it is formatted like the position,
                    // e.g. 65000 ms through TimeFormatter.
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTime(TimeFormatter.format(dur));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Restarts the once-a-second updater for a track that is already playing.
                    if (audioService.isPlaying()) {
                        final int delay_millis = 1000;
                        seekBar.postDelayed(progressUpdater, delay_millis);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only user drags seek, and only when this list is the one playing; the time
                    // label follows the drag either way.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaybackActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    // Bring the cache entries in line with the shown playlist and the player
    private void startCacheSync() {
        // cancel(true) stops the old task at its next isCancelled() check between items, and its
        // result is then dropped by onPostExecute.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.owner = this;
        cacheTask.execute();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.pritetix.aghaniafra7islamiya.Audio93054.PlaylistManager.action.SAVE", null,
                this, Audio93054_PlaylistManager.class);
        intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME", "Audio93054_playlist.json");
        // The playlist is handed to the manager through a static slot, not the intent; the manager
        // replies with PLAYLIST_SAVED, which the receiver ignores.
        Audio93054_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as a row without a position, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem audioItem = playlist.itemAt(index);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs telephony, the same rule setAsSound enforces.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(RINGTONE_PERMISSION_REQUEST_CODE, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(NOTIFICATION_PERMISSION_REQUEST_CODE, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(ALARM_PERMISSION_REQUEST_CODE, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * @return analytics identifier describing this activity category.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * @return true if this activity should handle custom window coloring.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     *  Returns the parent activity class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * If true, this activity acts as a detail page for another activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * @return true if a logical parent activity can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * @return true if this activity should contain a toolbar.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings result is handled here. On success with a request still pending,
        // it moves to the storage step; otherwise the pending request is dropped.
        if (requestCode == REQUEST_CODE_FOR_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSetSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // super is called for every result, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Only delegates to the base class.
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands the whole list to the service and starts the current index, or 0
                    // without a playlist, with player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    final int currentIndex = (playlist != null) ? playlist.currentIndex() : 0;
                    intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop send their actions whichever playlist the service holds.
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev) {
                // Previous and next go through the service when it plays this list. Otherwise only
                // the local cursor moves and the list redraws, without starting playback.
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass()));
                }
                else if (playlist != null) {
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
            else if (viewId == R.id.next) {
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a press from any such mode turns
                // shuffle off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, toasting the new
                // mode each time.
                switch (repeatMode) {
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

                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track index set in onCreateTrackContextMenu; -1 is passed to
        // super.
        final int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case RINGTONE_PERMISSION_REQUEST_CODE:
                    if (ringtoneEnabled) {
                        // For each sound type, write-settings permission is obtained first and
                        // storage permission second, before setAsSound runs.
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(RINGTONE_PERMISSION_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsThenSet(RINGTONE_PERMISSION_REQUEST_CODE, index);
                        }
                    }
                    break;
                case NOTIFICATION_PERMISSION_REQUEST_CODE:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(NOTIFICATION_PERMISSION_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsThenSet(NOTIFICATION_PERMISSION_REQUEST_CODE, index);
                        }
                    }
                    break;
                case ALARM_PERMISSION_REQUEST_CODE:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(ALARM_PERMISSION_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsThenSet(ALARM_PERMISSION_REQUEST_CODE, index);
                        }
                    }
                    break;
                // Share text comes from buildNowPlayingText; an item with neither title nor URL
                // falls back to the app name.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.itemAt(index);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Only records the item and opens the progress dialog; the lookup itself starts in
                // onPrepareDialog for IDD_PROGRESS.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(index);
                        if (audioItem != null) {
                            final boolean isLive = audioItem.source.isLive();
                            pendingItem = audioItem;
                            showDialog(IDD_PROGRESS);
                        }
                    }
                    break;
                // Download with autoplay. When the cache service is bound it is called directly;
                // otherwise the same request goes by intent. The AUTOPLAY extra makes
                // AudioCacheServiceReceiver start the track once its file arrives.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true);
                            } else {
                                Intent intent = new Intent("com.pritetix.aghaniafra7islamiya.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Same download path as group 11 but without autoplay, so the file is only cached.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, false);
                            } else {
                                Intent intent = new Intent("com.pritetix.aghaniafra7islamiya.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.itemAt(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 14:
                    playTrack(index);
                    break;
                case 15:
                    playTrack(index);
                    break;
                // Pause acts only when the chosen row is the current item of the list the service
                // plays.
                case 16:
                    if (audioService != null && playlist != null) {
                        final boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isActive) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // Stop uses the same rule as pause: only the current row of the playing list.
                case 17:
                    if (audioService != null && playlist != null) {
                        final boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isActive) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // Rewind seeks the service to 0 when the row is the one playing, and resets the
                // stored cache position to 0 for that row either way.
                case 18:
                    boolean changed = false;
                    if (audioService != null && playlist != null) {
                        final boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isActive) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.urlAt(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.urlAt(index), 0);
                            changed = true;
                        }
                    }
                    // The list redraws only when a position was actually reset.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached file directly when the cache service is bound, otherwise by
                // intent; the DELETED broadcast then redraws the list.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.pritetix.aghaniafra7islamiya.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups fall through to super; every handled group returns true
                    // below.
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /***************
     * Activity state
     ***************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio93054_activity_title);
        // Inflates the controls into the stub. NO_ID keeps the inflated layout's own id, so
        // R.id.music_controls still finds it in onToolbarSwatchReady.
        final ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                // Hide the view stub placeholder.
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // Assumed present in the layout; many later calls use it without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean gettingTrackInfo = false;
        // Restores the details dialog text, lookup and refresh flags, and the title from before
        // recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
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
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingTrackStart = false;
        // When the manager is idle, an expandable list is loaded from the saved file; otherwise
        // the list is built from resources at once and shown.
        if (!Audio93054_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio93054_track_types, R.array.Audio93054_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                /*
                 * Accept a saved playlist up to a day old, or any saved playlist
                 * while track info is being shown.
                 */
                loadPlaylist((showingTrackInfo || gettingTrackInfo) ?
                        0 : 86400000L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio93054/playlist_523727_550641_93054";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio93054_track_files,
                        R.array.Audio93054_track_titles,
                        R.array.Audio93054_track_descriptions,
                        R.array.Audio93054_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // When the manager is busy, the receivers deliver its result. On a fresh start the
            // flags are computed here; after recreation they come from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio93054_track_types,
                                R.array.Audio93054_track_files);
            }
            if (Audio93054_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Allows the activity to set the volume when its hardware buttons are pressed.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation is read once here and stays -1 when no display is returned.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // A first tint from the theme; onToolbarSwatchReady may apply another colour later.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // The activity keeps each dialog until removeDialog. The lookup paths remove IDD_PROGRESS
        // rather than dismiss it, so the next request builds it again.
        switch (id) {
            case IDD_TRACK_INFO:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both ways of closing the dialog clear the flag, so it is not
                                // shown again after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case IDD_PROGRESS:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops a running lookup and drops its
                        // item; with no task it does nothing.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(IDD_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the action bar with its icon; when share is disabled it is removed.
        if (showShareAction) {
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
        // The refresh item is kept only for expandable lists, and a deferred spinner is applied
        // here now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // The blinker is stopped and any lookup cancelled so no callback runs on a destroyed
        // activity. The audioService reference is dropped.
        super.onDestroy();
        // The blinking of a paused time stops with the screen.
        blinker.stop();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            // The current-track action shows the no_current_track message whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.share:
                String text = "";
                // A playing service takes precedence: its now-playing text, unless that is the
                // no_track string, plus the item's URL. Otherwise the local current item is used,
                // and the app name is the last resort.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.url;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    text = buildNowPlayingText(playlist.currentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                processed = true;
                break;
            // Shuffle menu choices leave processed false, so super also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                processed = true;
                break;
            // Repeat choices need a local playlist; without one they pass to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            // Saves the scroll first so refreshList can return there after the expanded list
            // arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                processed = true;
                break;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll, state and current track are saved on every pause.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == IDD_TRACK_INFO) {
            // Each section shows its heading, separator and text only when its string is
            // non-empty; otherwise all three are hidden.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View heading;
                View separator;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                separator = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                separator = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                separator = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                separator = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                separator = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the text has been laid out.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == IDD_PROGRESS) {
            if (pendingItem != null) {
                final AudioItem audioItem = pendingItem;
                final boolean isLive = audioItem.source.isLive();
                // Live streams query their status server unless this URL already failed; a known
                // bad URL goes straight to the title-only dialog via the empty metadata.
                if (isLive) {
                    TrackMetadata metadata = TrackMetadata.empty();
                    if (isNewUrl(audioItem.url)) {
                        pendingItem = audioItem;
                        TrackInfoCallback callbacks = new TrackInfoCallback() {
                            // A null result marks the URL as bad before showTrackInfo reports the
                            // failure.
                            public void onComplete(TrackMetadata info) {
                                // A stream that gave no status is not asked again
                                if (info == null)
                                    lastBadHtml = audioItem.url;
                                showTrackInfo(audioItem, info);
                            }
                        };
                        MetadataTask shoutcastTask = new MetadataTask(callbacks);
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(audioItem.url);
                    } else {
                        showTrackInfo(audioItem, metadata);
                    }
                } else {
                    pendingItem = audioItem;
                    // Non-live lookups read tag data. On success they fill every section and post
                    // the dialog switch; on null they close the progress dialog with a toast.
                    final TrackInfoCallback callbacks = new TrackInfoCallback() {
                        public void onComplete(TrackMetadata info) {
                            if (info != null) {
                                trackInfoTitle = audioItem.title;
                                trackInfoAlbum = info.getAlbum();
                                trackInfoArtist = info.getArtist();
                                trackInfoYear = info.getYearString();
                                trackInfoDescription = info.getComment();
                                trackInfoShoutcast = "";
                                trackInfoScrollY = 0;
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(IDD_PROGRESS);
                                            showingTrackInfo = true;
                                            showDialog(IDD_TRACK_INFO);
                                        }
                                    });
                                }
                            } else {
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(IDD_PROGRESS);
                                Toast.makeText(Audio93054.this,
                                        R.string.unable_to_get_info_for_empty_track,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    };
                    // Asset items are read from a file descriptor opened from the app's assets;
                    // other items are fetched by URL.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callbacks);
                        infoTask = assetTask;
                        try {
                            String path = audioItem.url;
                            // A dialog restored after a turn can come before the list is loaded again.
                            final String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder, when set, prefixes the asset path, e.g. folder
                            // "a" and URL "b.mp3" give "a/b.mp3".
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            // Failure to open the asset ends the lookup: state is cleared and the
                            // progress dialog is replaced by a bad-URL toast.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(IDD_PROGRESS);
                                        Toast.makeText(Audio93054.this,
                                                R.string.unable_to_get_info_for_bad_url,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callbacks);
                        infoTask = remoteTask;
                        remoteTask.execute(audioItem.url);
                    }
                }
            } else {
                // A progress dialog shown with no pending item, for example one restored without
                // its item, is closed with a skipping message.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(IDD_PROGRESS);
                            Toast.makeText(Audio93054.this,
                                    R.string.skipping_empty_track,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update the menu items as needed.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Checks the submenu entry that matches the stored shuffle mode.
                boolean shuffleIsOff =
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                item = submenu.findItem((shuffleIsOff) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int menuId;
                // Checks the repeat entry for the stored mode; an unknown mode checks off.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_CODE:
                // A grant sets the sound for the remembered track; a denial does nothing further.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, including codes passed to super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // See whether we can update the playlist if it can expand.
        if (playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Audio93054_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is taken only while the dialog is shown; otherwise the field's last
        // value is saved under the title strings without a scroll key.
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Binds with the START action and player type 0. bindRequested stops a second bind until
        // onStop clears it.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.pritetix.aghaniafra7islamiya.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start, since onStop unbinds it.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritetix.aghaniafra7islamiya.broadcast.STATE_CHANGED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.broadcast.POSITION_CHANGED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.broadcast.TRACK_CHANGED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.pritetix.aghaniafra7islamiya.Audio93054.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.Audio93054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.Audio93054.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.Audio93054.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pritetix.aghaniafra7islamiya.Audio93054.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the bar with whatever service is already connected; the connection callback
        // refreshes it again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is still saving or expanding it.
        if (playlistExpandable && !Audio93054_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds when a bind was only requested too, since bindService was already called for it.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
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
        // After this the playlist broadcasts are missed, and onRestart asks the manager for its
        // status instead.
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
        // Views are cleared so the next start looks them up again.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // Get the background color from the toolbar
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(textColor);
    }

    /**
     * Leaving by the home button does nothing here.
     */
    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        // The layout must contain the recycler, the controls stub and the ad layout looked up in
        // onCreate.
        setContentView(R.layout.audio_main);
    }

    /*
     * Receivers
     */

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A download asked to play on arrival starts once its file is in the cache
            if (("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
                    && intent.getBooleanExtra("com.pritetix.aghaniafra7islamiya.extra.AUTOPLAY", false) && playlist != null) {
                // indexOfUrl gives -1 for a URL not in this list, in which case nothing starts.
                int index = playlist.indexOfUrl(intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI"));
                if (index != -1) {
                    playTrack(index);
                }
            }
            // Show the entry's new state
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Ignores every broadcast unless the service plays this activity's list, so another playlist's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (isPlaybackActive()) {
                if ("com.pritetix.aghaniafra7islamiya.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.STATE");
                    intent.getIntExtra("com.pritetix.aghaniafra7islamiya.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the pause button, resets the time to 0:00 and shows the
                        // service's title.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            resetTimeBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            resetTimeBlink();
                            break;
                        // A paused track blinks its time; Playing and Preparing stop the blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            resetTimeBlink();
                            // Stopping blanks the title, unless it already reads no_track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // Every state change redraws the rows and resyncs the cache states.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    startCacheSync();
                } else if ("com.pritetix.aghaniafra7islamiya.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        final int seekPosition = intent.getIntExtra("com.pritetix.aghaniafra7islamiya.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.pritetix.aghaniafra7islamiya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. While stopped, new text blanks the title unless
                    // the title already reads no_track.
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
                    String errorText = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED replace this list and reconcile it
     * with the service, NOT_LOADED falls back to expanding, and ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.pritetix.aghaniafra7islamiya.Audio93054.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the list being replaced, so a service that played the old list
                // also gets the new one below.
                final boolean matchesServicePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read from preferences before the swap and applied to the loaded list,
                // so the saved file's modes do not override them.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio93054_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded list is saved again at once; the expanded branch skips this
                    // because the manager saves after expanding.
                    savePlaylist();
                    if (matchesServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A service paused on this list makes the time blink.
                    if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.pritetix.aghaniafra7islamiya.Audio93054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file exists, so the list is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.pritetix.aghaniafra7islamiya.Audio93054.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean matchesServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio93054_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (matchesServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            }
            else if ("com.pritetix.aghaniafra7islamiya.Audio93054.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.pritetix.aghaniafra7islamiya.Audio93054.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    // Only an expansion error changes the screen, by hiding the spinner.
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts; both branches take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pritetix.aghaniafra7islamiya.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.pritetix.aghaniafra7islamiya.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
