/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * around a single playlist kept in a static field. onHandleIntent picks a branch by action. LOAD
 * reads a file through Playlist.PlaylistLoader and checks its age. EXPAND builds a larger playlist
 * from the current one plus string-array resources, and can save it afterwards. SAVE writes the
 * current playlist. Each step's status is committed to SharedPreferences, so the static helpers
 * can poll it, and every outcome is announced by broadcast. CANCEL is acted on in onStartCommand
 * on the main thread, by flagging whichever loader or expander is live.
 */
package com.pritetix.aghaniafra7islamiya;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio93059_PlaylistManager extends IntentService {
	/**
	 * Static so the playlist outlives each service instance; successful LOAD and EXPAND replace
	 * it, SAVE writes it, and other components reach it through the static accessors.
	 */
	private static Playlist  currentPlaylist;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread to flag cancellation.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent; LOAD checks it after loading, and EXPAND checks it before
	 * reading resources.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last persisted status; broadcastError and the PLAYLIST_NOT_LOADED broadcast copy
	 * it into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio93059_PlaylistManager() {
		super("Audio93059_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. On cancel the
	 * status is left as the caller set it; a failure without an exception sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename,long maxAgeMillis) {
		Playlist playlist = null;
		// A fresh loader replaces any earlier one, so a CANCEL arriving now flags this load.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
		}
		else {
			try {
				long now,savedAt;
				now = System.currentTimeMillis();
				loader.load(this,filename);
				if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (!loader.isCancelled() && !loader.isFailed()) {
					savedAt = loader.timestamp;
					long age = now - savedAt;
					// A maxAgeMillis of zero or less disables the age check. With the default
					// 86400000 and a file saved 90000000 ms ago, age exceeds the limit, so the
					// result is STALE and null is returned. A timestamp in the future gives a
					// negative age, which also counts as stale.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} 
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Static, so any component holding a context can poll progress without binding. A missing key
	 * yields UNKNOWN. The preferences name and key must match setStatus, whose name() values
	 * valueOf maps back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.pritetix.aghaniafra7islamiya.Audio93059.PlaylistManager",MODE_PRIVATE);
		if (prefs == null) {
		}
		else if (!prefs.contains("STATUS")) {
		}
		else {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
		
	/**
	 * Invalid input (null playlist, or null or empty filename) reports ERROR_SAVING through an
	 * ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist,String filename) {
		if (
			playlist == null ||
			filename == null ||
			"".equals(filename)
		) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader while status is SAVING keeps onDestroy from flagging this save
			// as cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this,filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.pritetix.aghaniafra7islamiya.Audio93059.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME",filename);
				sendBroadcast(intent);
				// Returning here means the error status and broadcast below run only when save
				// threw an IOException.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
	}
	
	/**
	 * The field is set before persisting, so a following broadcastError reports this value.
	 * commit() writes synchronously, so readStatus sees the new status as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.pritetix.aghaniafra7islamiya.Audio93059.PlaylistManager",MODE_PRIVATE);
		if (prefs == null) {
		}
		else {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor == null) {
			}
			else {
				editor.putString("STATUS",status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Callers set the status first, because the STATUS extra is read from the field. Null filename
	 * or listId extras are simply omitted.
	 */
	private void broadcastError(String filename,String listId) {
		Intent intent = new Intent();
		intent.setAction("com.pritetix.aghaniafra7islamiya.Audio93059.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.STATUS",status.name());
		if (filename != null) {
			intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME",filename);
		}
		if (listId != null) {
			intent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.PLAYLIST_ID",listId);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * These helpers reflect the last persisted status, which stays after the service stops; they
	 * do not show whether the service is actually running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While a save is in progress its loader is left alone; otherwise a running or pending
		// load is flagged as cancelled. A live expander is cancelled in either case.
		if (this.status == PlaylistStatus.SAVING) {
		}
		else {
			if (loader == null) {
			}
			else if (loader.isRunning() || loader.isPending()) {
				loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
		}
		else {
			String action = intent.getAction();
			if ("com.pritetix.aghaniafra7islamiya.Audio93059.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, that is 24 hours.
				long maxAgeMillis = intent.getLongExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
				else {
					Playlist playlist = loadPlaylist(filename,maxAgeMillis);
					// Cancellation is checked after loading, because a cancelled loader also
					// returns null. It takes precedence over the not-loaded report.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					}
					else {
						if (playlist != null) {
							if (playlist == null) {
							}
							else {
								Intent broadcast = new Intent();
								broadcast.setAction("com.pritetix.aghaniafra7islamiya.Audio93059.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast, so
								// receivers calling getCurrentPlaylist see the new one.
								currentPlaylist = playlist;
								broadcast.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME",filename);
								sendBroadcast(broadcast);
							}	
						}
						else {
							Intent broadcast = new Intent();
							broadcast.setAction("com.pritetix.aghaniafra7islamiya.Audio93059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Receivers learn why nothing loaded from the status loadPlaylist
							// left, such as STALE or NOT_FOUND.
							broadcast.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.STATUS",status.name());
							broadcast.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME",filename);
							sendBroadcast(broadcast);
						}
					}
				}
			}
			else if ("com.pritetix.aghaniafra7islamiya.Audio93059.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taking a local copy keeps the source fixed even if setCurrentPlaylist runs
				// during expansion.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
				else {
					String listId = sourcePlaylist.id;
					String filename;
					boolean saveAfterExpanding=false;
					// All four ids must be supplied; the default 0 is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILES_RES_ID",0);
					int titlesResId = intent.getIntExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.TITLES_RES_ID",0);
					int descriptionsResId = intent.getIntExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
					int trackTypesResId = intent.getIntExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
					filename = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME");
					// An empty filename keeps saveAfterExpanding false. A missing (null) filename
					// still reads the flag, and savePlaylist then reports ERROR_SAVING.
					if ("".equals(filename))
						;
					else {
						saveAfterExpanding = intent.getBooleanExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);
					}
					Playlist expandedPlaylist = null;
					// This return leaves currentPlaylist unchanged and skips reading resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist == null) {
					}
					else {
						Resources resources = getResources();
						if (resources == null) {
						}
						else {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id,sourcePlaylist.name);
							if (expander == null) {
							}
							else {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Reads the volatile field once, so the builder calls all use the
								// same expander.
								Playlist.PlaylistExpander currentExpander = expander;
								// Carries the source playlist's settings over so the expanded
								// playlist keeps them.
								currentExpander.lastModified = sourcePlaylist.lastModified;
								currentExpander.loadNextTracksAutomatically = sourcePlaylist.loadNextTracksAutomatically;
								currentExpander.lastUpdated = sourcePlaylist.lastUpdated;
								currentExpander.autoPlay = sourcePlaylist.autoPlay;
								expandedPlaylist = currentExpander.addTracks(files,titles,descriptions,trackTypes).build();
							}	
						}
					}
					// Cancellation wins over a built result: the expanded playlist is dropped and
					// currentPlaylist stays as it was.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,listId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist == null) {
						}
						else {
							Intent broadcast = new Intent();
							broadcast.setAction("com.pritetix.aghaniafra7islamiya.Audio93059.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.PLAYLIST_ID",expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast, so the persisted status
						// moves on to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist,filename);
						}
					}	
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,listId);
					}
				}
			}
			else if ("com.pritetix.aghaniafra7islamiya.Audio93059.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist or no filename, savePlaylist ends this request in
				// ERROR_SAVING.
				savePlaylist(Audio93059_PlaylistManager.currentPlaylist,intent.getStringExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.pritetix.aghaniafra7islamiya.Audio93059.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent,int flags,int startId) {
		// Runs on the main thread, so CANCEL takes effect while the worker is still busy.
		if (intent != null && "com.pritetix.aghaniafra7islamiya.Audio93059.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader == null) {
			}
			else {
				loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			}
			if (expander == null) {
			}
			else {
				expander.cancel();
			}
			// stopSelf() without a start id stops the service, so onDestroy runs.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
