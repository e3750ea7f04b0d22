package com.pritetix.aghaniafra7islamiya;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading and expanding/refreshing playlists.<br>
 * 
 * @see PlaylistStatus
 * @see Playlist
 */
public class Audio93056_PlaylistManager extends IntentService {

	// current Playlist
	private static Playlist currentPlaylist;

	// background loader
	private volatile Playlist.PlaylistLoader loader;

	// background expander
	private volatile Playlist.PlaylistExpander expander;

	// current status of this IntentService
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// a cancellation flag	
	private volatile boolean cancelled;

	/**
	 * Creates the IntentService.
	 */
	public Audio93056_PlaylistManager() {
		super("Audio93056_PlaylistManager");
	}

	/**
	 * The field is static, so the playlist outlives any one service instance and is shared with
	 * every caller of these static methods.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; };

	/**
	 * Returns <code>true</code> if this IntentService is expanding a Playlist. This method can be called from multiple threads.
	 * @param service	ContextWrapper (e.g. an Activity) instantiating this IntentService.
	 * @return	<code>true</code> if this IntentService is expanding a Playlist. 
	 */
	static boolean isExpanding(ContextWrapper service) {
		// The status is read from SharedPreferences rather than the instance field, so callers
		// need no reference to the running service.
		PlaylistStatus status = readStatus(service);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns <code>true</code> if this IntentService is loading or expanding a Playlist. This method can be called from multiple threads.
	 * @param service	ContextWrapper (e.g. an Activity) instantiating this IntentService.
	 * @return	<code>true</code> if this IntentService is loading or expanding a Playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper service) {
		PlaylistStatus status = readStatus(service);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns <code>true</code> if this IntentService is saving or expanding a Playlist. This method can be called from multiple threads.
	 * @param service	ContextWrapper (e.g. an Activity) instantiating this IntentService.
	 * @return	<code>true</code> if this IntentService is saving or expanding a Playlist. 
	 */
	static boolean isSavingOrExpanding(ContextWrapper service) {
		PlaylistStatus status = readStatus(service);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Sets the current Playlist. This method can be called from multiple threads.
	 * @param playlist	the Playlist to use as the current on for this IntentService.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Loads the current Playlist. In case of loading error, the {@link PlaylistStatus} is set accordingly.<br>
	 * Additionally:
	 * <ul>
	 * <li>if <code>maxPlaylistAge <= 0</code> then the Playlist is loaded irrespective of its age;</li>
	 * <li>if <code>playlistAge = <i>CurrentDate</i> - <i>LastModifiedDate</i></code> is negative or <code>> maxPlaylistAge</code>
	 * 		then the Playlist is considered 'stale' and is not loaded;</li>
	 * <li>otherwise the Playlist is loaded.</li>
	 * </ul>
	 * </p>
	 * @param filename			name of the file to load the Playlist from.
	 * @param maxPlaylistAge	maximum age allowed before considering an existing Playlist stale.
	 * @return The current Playlist loaded from the specified file, or <code>null</code> if 'stale' or not loaded. 
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAge) {

		// A cancelled read returns null without changing the status, so it stays whatever the
		// caller set, e.g. LOADING. A failed read sets ERROR_LOADING.
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so the time spent reading does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.isFailed()) return pl; // not loaded
				// Example with the default one-day limit of 86400000 ms: a file modified 2 h ago
				// has age 7200000 and is loaded. A modification time in the future gives a
				// negative age and counts as stale.
				long playlistAge = now - loader.timestamp;
				if (maxPlaylistAge > 0) {
					if ((playlistAge < 0) || (playlistAge > maxPlaylistAge)) {
						// Playlist is not valid anymore
						setStatus(PlaylistStatus.STALE);
						return pl; // return null
					}
				}
				pl = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return pl;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. A stored value must be a PlaylistStatus
	 * constant name, or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper service) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = service.getSharedPreferences("com.pritetix.aghaniafra7islamiya.Audio93056.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Saves the current Playlist to a file. In case of saving error, a broadcast is sent to notify of the {@link PlaylistStatus}.<br>
	 * </p>
	 * @param playlist	the current Playlist to save.
	 * @param filename	name of the file to save the Playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {


		// A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING
		// with an error broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// This replaces any previous loader, so cancelling in onStartCommand or onDestroy acts
			// on this write.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.pritetix.aghaniafra7islamiya.Audio93056.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Saves the PlaylistStatus in the SharedPreferences, so that UI Activities can read it.
	 * @param status	the new status of this IntentService.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field drives broadcasts and onDestroy. The preference lets other components poll
		// through readStatus, and commit() writes it before returning.
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences("com.pritetix.aghaniafra7islamiya.Audio93056.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit(); 
			if (edit != null) {
				edit.putString("STATUS", status.name()).commit();
			}
		}
	}

	/**
	 * Sends an error broadcast with the current {@link PlaylistStatus} and additional data.
	 * @param filename	the Playlist filename related to this broadcast, if any; if not applicable put <code>null</code>.
	 * @param playlistId	the Playlist id related to this broadcast, if any; if not applicable put <code>null</code>.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.pritetix.aghaniafra7islamiya.Audio93056.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the status from the last setStatus, so callers set the error status first.
		broadcast.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(broadcast);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Cancels any loading/expanding activity.
	 */
	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {

		// A write that started under SAVING is left to finish. Any other read or write in progress
		// is marked cancelled.
		if ((status != PlaylistStatus.SAVING)
				&& (loader != null)
				&& (loader.isRunning() || loader.isPending())) {
			// stop the loader only unless it's saving, otherwise let it finish
			loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) expander.cancel();
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) return;
		String action = intent.getAction();

		if ("com.pritetix.aghaniafra7islamiya.Audio93056.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME");
			// The default is 86400000 ms, which is 24 h. A value of 0 or less disables the age
			// check.
			long maxPlaylistAge = intent.getLongExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

			// An empty or missing filename is reported as ERROR_LOADING without attempting a read.
			if ((filename == null) || "".equals(filename)) {
				// invalid file name
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist pl = loadPlaylist(filename, maxPlaylistAge);

			// This is checked after loading, so a CANCEL that arrives during the read wins even if
			// a playlist was returned.
			if (this.cancelled 
					|| ((loader != null) && loader.isCancelled())
					|| ((expander != null) && expander.isCancelled())) {
				// cancelled
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				if (pl != null) {
					// successfully loaded
					if (pl != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.pritetix.aghaniafra7islamiya.Audio93056.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on success, so a stale or failed load
						// keeps the previous playlist.
						currentPlaylist = pl;
						broadcast.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(broadcast);
					}
				} else {
					// loading failure
					Intent broadcast = new Intent();
					broadcast.setAction("com.pritetix.aghaniafra7islamiya.Audio93056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(broadcast);
					return;
				}
			}
		} else if ("com.pritetix.aghaniafra7islamiya.Audio93056.PlaylistManager.action.EXPAND".equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);
			int filesId = 0;
			int titlesId = 0;
			int descriptionsId = 0;
			int trackTypesId = 0;
			boolean savePlaylistAfterExpanding = false;
			String savePlaylistFilename = null;
			Playlist playlist = null;
			// This is a local snapshot, so a concurrent setCurrentPlaylist cannot change the
			// source halfway through expanding.
			Playlist sourcePlaylist = currentPlaylist;
			String id = null;
			if (sourcePlaylist != null) {
				id = sourcePlaylist.id;
				Resources res = this.getResources();
				// All four resource ids default to 0. getStringArray throws
				// Resources.NotFoundException for an id that does not exist, so callers must
				// supply each extra.
				filesId = intent.getIntExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesId = intent.getIntExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsId = intent.getIntExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				trackTypesId = intent.getIntExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				savePlaylistFilename = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME");
				// "".equals(null) is false, so a missing filename still enables saving here, and
				// savePlaylist then reports ERROR_SAVING.
				savePlaylistAfterExpanding = !"".equals(savePlaylistFilename) 
						&& intent.getBooleanExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					// cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);					
					return;
				} else if ((sourcePlaylist != null) && (res != null)) {
					// The builder takes id, name and metadata from the current playlist, so the
					// expanded playlist keeps them.
					expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
					if (expander != null) {
						String[] files = res.getStringArray(filesId);
						String[] titles = res.getStringArray(titlesId);
						String[] descriptions = res.getStringArray(descriptionsId);
						String[] trackTypes = res.getStringArray(trackTypesId);
						expander.description = sourcePlaylist.description;
						expander.category = sourcePlaylist.category;
						expander.author = sourcePlaylist.author;
						expander.timestamp = sourcePlaylist.timestamp;
						playlist = expander
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			} else {
				// cannot expand a null playlist!
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// A cancel during building wins over a playlist that was already built.
			if ((expander != null) && expander.isCancelled()) {
				// cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.pritetix.aghaniafra7islamiya.Audio93056.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					this.sendBroadcast(broadcast);
				}
				// Saving follows the EXPANDED broadcast, so the status moves on to SAVED or
				// ERROR_SAVING after listeners have seen EXPANDED.
				if (savePlaylistAfterExpanding) {
					savePlaylist(playlist, savePlaylistFilename);
				} 
			} else {
				// expansion failure
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
		} else if ("com.pritetix.aghaniafra7islamiya.Audio93056.PlaylistManager.action.SAVE".equals(action)) {
			// Setting SAVING first keeps onDestroy from cancelling the write.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		} else if ("com.pritetix.aghaniafra7islamiya.Audio93056.PlaylistManager.action.CANCEL".equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect at once instead of waiting behind queued work.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.pritetix.aghaniafra7islamiya.Audio93056.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (loader != null) {
					loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping triggers onDestroy, which cancels anything still running.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
