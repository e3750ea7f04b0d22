/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a saved playlist file into the
 * static current playlist, EXPAND rebuilds that playlist with tracks from string-array resources
 * and can then save it, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus in shared preferences, and each outcome is announced by broadcast, so other
 * components track progress through the static status queries and the broadcasts. CANCEL is caught
 * in onStartCommand on the main thread. There it sets a flag and marks the active loader or
 * expander, and the worker checks these after its blocking call returns.
 */
package com.pritetix.aghaniafra7islamiya;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio93058_PlaylistManager extends IntentService {
	/**
	 * The worker thread and the main thread (onStartCommand, onDestroy) both use these fields,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so a playlist loaded or expanded by one service instance outlives it and is what
	 * EXPAND and SAVE work on next.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelRequested;
	
	/**
	 * The name given to super becomes the name of the worker thread.
	 */
	public Audio93058_PlaylistManager() {
		super("Audio93058_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Returns null unless the file opened and is fresh enough. Status ends as FRESH, STALE,
	 * NOT_FOUND or ERROR_LOADING, or stays as the caller set it if the loader is cancelled after
	 * open.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAge) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The clock is read before loading, so the time the load takes is not counted in
				// the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(Audio93058_PlaylistManager.this, filename);
				if (playlistLoader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// With the default max age of 86,400,000 ms, a file stamped 1,000 ms before
					// now is FRESH. A timestamp later than now gives a negative age and is STALE.
					long age = now - playlistLoader.timestamp;
					// a max age of zero or less disables the staleness check
					if (maxAge<=0 || ((age >= 0) && (age <= maxAge))) {
						result = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	/**
	 * Reads the value that setStatus persisted, using the same preferences name, so any component
	 * can query it. It returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.pritetix.aghaniafra7islamiya.Audio93058.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// The stored string is always an enum name written by setStatus, so valueOf can map it
			// back.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio93058_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, is rejected before any loader is made.
		if (playlist==null || filename==null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// The loader is kept in the field so onDestroy and onStartCommand can reach it while
			// the save runs.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(Audio93058_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.pritetix.aghaniafra7islamiya.Audio93058.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	/**
	 * The field keeps the status for broadcasts from this instance, and preferences keep it for
	 * the static queries.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences("com.pritetix.aghaniafra7islamiya.Audio93058.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a getStatus call made after this returns already
				// sees the new value.
				editor.commit();
			}
		}
	}
	/**
	 * Callers set the status first, because the STATUS extra carries the current field value.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.pritetix.aghaniafra7islamiya.Audio93058.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
	}
	/**
	 * These helpers read only the persisted status, so they work from any context without binding
	 * to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status ==PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public void onDestroy() {
		// The loader serves both loading and saving, and a save in progress is not marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.pritetix.aghaniafra7islamiya.Audio93058.PlaylistManager.action.LOAD".equals(action)) {		// LOAD CURRENT PLAYLIST
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the max age defaults to one day.
				final long maxAge = intent.getLongExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				Playlist result = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					result = loadPlaylistFile(filename, maxAge);
					// A cancel flag, a loader reporting cancelled, or an expander cancelled earlier
					// all count as a cancelled load, and the current playlist is kept.
					if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (result != null) {
							if (result != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.pritetix.aghaniafra7islamiya.Audio93058.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before the broadcast, so
								// receivers that call getCurrentPlaylist see the new one. A
								// cancelled load leaves the previous playlist in place.
								currentPlaylist = result;
								broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.pritetix.aghaniafra7islamiya.Audio93058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded, for example STALE
							// or NOT_FOUND.
							errorIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.STATUS", status.name());
							errorIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(errorIntent);
						}
					}
				}
			}
			else if ("com.pritetix.aghaniafra7islamiya.Audio93058.PlaylistManager.action.EXPAND".equals(action)) {		// EXPAND CURRENT PLAYLIST
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// EXPAND needs a playlist already set by LOAD or setCurrentPlaylist. Otherwise it
				// reports ERROR_EXPANDING with no id.
				if (currentPlaylist != null) {
					// The id is captured up front, so error broadcasts name the playlist that was
					// being expanded.
					final String playlistId = currentPlaylist.id;
					// All four ids must name string-array resources, because getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					final int filesResId = intent.getIntExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String expandedFilename = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, but savePlaylist then reports
					// ERROR_SAVING.
					boolean doSave = (!"".equals(expandedFilename) && intent.getBooleanExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) ? true : false;
					// A cancel received before the expansion starts skips the build, and return
					// ends the job here.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The timestamps, source file and options are copied, so the
								// expanded playlist keeps the current playlist's metadata.
								playlistExpander.createdAt = currentPlaylist.createdAt;
								playlistExpander.modifiedAt = currentPlaylist.modifiedAt;
								playlistExpander.sourceFile = currentPlaylist.sourceFile;
								playlistExpander.options = currentPlaylist.options;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel marked on the expander from the main thread during the build takes
					// precedence over any built result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.pritetix.aghaniafra7islamiya.Audio93058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// read the expanded version.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						if (doSave) {
							// The save comes after the EXPANDED broadcast, and the persisted
							// status then moves on to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, expandedFilename);
						}						
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.pritetix.aghaniafra7islamiya.Audio93058.PlaylistManager.action.SAVE".equals(action)) {		// SAVE CURRENT PLAYLIST
				setStatus(PlaylistStatus.SAVING);
				String filenameToSave = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME");
				// The static current playlist is saved. If it is null, savePlaylist reports
				// ERROR_SAVING and broadcasts an error.
				savePlaylist(currentPlaylist, filenameToSave);
			}
			else if ("com.pritetix.aghaniafra7islamiya.Audio93058.PlaylistManager.action.CANCEL".equals(action)) {		// CANCEL CURRENT OPERATION
				// cancellation is handled in onStartCommand
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs on the main thread before the intent is queued, so a CANCEL
			// reaches a job that the worker is already running.
			if ("com.pritetix.aghaniafra7islamiya.Audio93058.PlaylistManager.action.CANCEL".equals(intent.getAction())) {		// CANCEL CURRENT OPERATION
				cancelRequested = true;
				
				if (playlistLoader != null) {
					playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which marks any running loader or
				// expander as well.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
