/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome by broadcast. Each request stores a PlaylistStatus through setStatus, so
 * other components can poll it with getStatus and the is… helpers, then moves it to a result
 * status before broadcasting. A loaded or expanded playlist lives in a static field exposed by
 * getPlaylist, and later EXPAND and SAVE requests work from it. CANCEL is handled in
 * onStartCommand on the main thread, so it can flag a loader or expander already running instead
 * of waiting in the queue.
 */
package com.pritetix.aghaniafra7islamiya;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio93060_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and caller in the process; replaced only by a successful load or
	 * expansion or by setPlaylist, and left unchanged by failures.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Last status this instance wrote; read by the broadcasts and, on the main thread, by
	 * onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Holds whichever loader ran last, for loading or saving, so the main thread can flag it while
	 * the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL request and not cleared afterwards; the LOAD and EXPAND branches check it to
	 * report a cancelled outcome.
	 */
	private volatile boolean cancelled;

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted value rather than the instance field, so it works without a service
	 * instance; UNKNOWN comes back when nothing is stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.pritetix.aghaniafra7islamiya.Audio93060.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Lets other code install a playlist that a later EXPAND or SAVE request will use.
	 */
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns null when the playlist is stale, missing or unreadable, or when the loader reports
	 * cancellation or failure. A failure sets ERROR_LOADING; a cancellation leaves the status
	 * unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillisecs) {
		Playlist newlyLoadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading; with the default one-day limit of 86400000 ms,
				// a file stamped 90000000 ms earlier has a larger age and is reported STALE.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A failure skips the age check below, so ERROR_LOADING stays in place for the
				// caller's broadcast.
				if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// A timestamp later than now gives a negative age, which counts as stale
					// unless the limit is non-positive.
					long playlistAge = now - loader.timestamp;
					// A non-positive maximum age accepts a playlist of any age
					if (maxPlaylistAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxPlaylistAgeMillisecs)) {
						newlyLoadedPlaylist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newlyLoadedPlaylist;
	}

	/**
	 * A null playlist or an empty or null name goes straight to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlistToBeSaved, String filename) {
		if (playlistToBeSaved != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the shared loader means a CANCEL during the save flags this saving loader;
			// onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlistToBeSaved);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.pritetix.aghaniafra7islamiya.Audio93060.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
					// Returning keeps the success path away from the error status below, which
					// only rejected arguments or an IOException reach.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the value is stored before any following broadcast and a
	 * receiver calling getStatus sees it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.pritetix.aghaniafra7islamiya.Audio93060.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", newStatus.name());				
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers set the error status first; filename and id
	 * extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.pritetix.aghaniafra7islamiya.Audio93060.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
    @Override
    public void onDestroy() {
		// A running expander is cancelled in every case, but a loader in the middle of a save is
		// not flagged.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
    	super.onDestroy();
	}
    
    public Audio93060_PlaylistManager() {
        super("Audio93060_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.pritetix.aghaniafra7islamiya.Audio93060.PlaylistManager.action.LOAD".equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
        		final String filename = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME");
        		// The default maximum age of 86400000 ms is one day (24 × 60 × 60 × 1000).
        		final long maxPlaylistAgeMillisecs = intent.getLongExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                	Playlist newlyLoadedPlaylist = loadPlaylist(filename, maxPlaylistAgeMillisecs);
                	// Cancellation is checked before the result, so a playlist that finished
                	// loading as a CANCEL arrived is dropped, not published.
                	if (cancelled
                			|| (loader != null && loader.isCancelled())
                			|| (expander != null && expander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	} else if (newlyLoadedPlaylist != null) {
                    	if (newlyLoadedPlaylist != null) {
                			Intent broadcastIntent = new Intent();
                			broadcastIntent.setAction("com.pritetix.aghaniafra7islamiya.Audio93060.PlaylistManager.broadcast.PLAYLIST_LOADED");
                			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			// The static playlist is replaced before sending, so a receiver
                			// calling getPlaylist gets the new one.
                			currentPlaylist = newlyLoadedPlaylist;
                			broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME", filename);
                			sendBroadcast(broadcastIntent);
                    	}
                    } else {
	                	// The STATUS extra is the one loadPlaylist left: STALE, NOT_FOUND or
	                	// ERROR_LOADING.
	                	Intent broadcastIntent = new Intent();
	        			broadcastIntent.setAction("com.pritetix.aghaniafra7islamiya.Audio93060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME", filename);
	        			sendBroadcast(broadcastIntent);
	                }
                } else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
                }
            } else if ("com.pritetix.aghaniafra7islamiya.Audio93060.PlaylistManager.action.EXPAND".equals(action)) {
            	// Expansion builds a new playlist from the current one plus tracks named by four
            	// string-array resources whose ids come in the extras.
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist loadedPlaylist = currentPlaylist;
            	if (loadedPlaylist != null) {
            		final int filesResId = intent.getIntExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILES_RES_ID", 0);
            		final int titlesResId = intent.getIntExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.TITLES_RES_ID", 0);
            		final int descriptionsResId = intent.getIntExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            		final int trackTypesResId = intent.getIntExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            		String filename = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME");
                	// Saving follows only when the caller asks for it and the filename is not
                	// empty; savePlaylist makes its own checks on the name.
                	boolean saveExpandedPlaylist = !"".equals(filename) && intent.getBooleanExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                	Playlist newlyExpandedPlaylist = null;
            		if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, loadedPlaylist.id);
            			return;
            		} else if (loadedPlaylist != null) {
	            		final Resources resources = getResources();
	                	if (resources != null) {
	                		expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
	                		if (expander != null) {
		                		final String[] audioItemFilenames = resources.getStringArray(filesResId);
		                		final String[] audioItemTitles = resources.getStringArray(titlesResId);
		                		final String[] audioItemDescriptions = resources.getStringArray(descriptionsResId);
		                		final String[] audioItemTrackTypes = resources.getStringArray(trackTypesResId);
		                		expander.author = loadedPlaylist.author;
		                		expander.copyright = loadedPlaylist.copyright;
		                		expander.description = loadedPlaylist.description;
		                		expander.artworkUrl = loadedPlaylist.artworkUrl;
		                		newlyExpandedPlaylist = expander.addTracks(audioItemFilenames, audioItemTitles, audioItemDescriptions, audioItemTrackTypes).build();
	                		}
	                	}
            		}
                	// A CANCEL that reached the expander during addTracks or build wins over any
                	// playlist it returned.
                	if (expander != null && expander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, loadedPlaylist.id);
                	} else {
	                	if (newlyExpandedPlaylist != null) {
		                	setStatus(PlaylistStatus.EXPANDED);
	                		if (newlyExpandedPlaylist != null) {
                    			Intent broadcastIntent = new Intent();
                    			broadcastIntent.setAction("com.pritetix.aghaniafra7islamiya.Audio93060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    			currentPlaylist = newlyExpandedPlaylist;
                    			broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.PLAYLIST_ID", newlyExpandedPlaylist.id);
                    			sendBroadcast(broadcastIntent);
	                		}
		                	// The save runs after the EXPANDED broadcast, so receivers hear of the
		                	// expansion before PLAYLIST_SAVED or a save error.
		                	if (saveExpandedPlaylist) {
		                		savePlaylist(newlyExpandedPlaylist, filename);
		                	}
	                	} else {
		            		setStatus(PlaylistStatus.ERROR_EXPANDING);
		            		broadcastError(null, loadedPlaylist.id);
	                	}
                	}
                } else {
            		// With no current playlist there is nothing to expand, so the error carries
            		// neither filename nor id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
                }
            } else if ("com.pritetix.aghaniafra7islamiya.Audio93060.PlaylistManager.action.SAVE".equals(action)) {
        		// Saves whatever the static playlist holds when this request is handled, possibly
        		// an expanded one from an earlier EXPAND.
        		setStatus(PlaylistStatus.SAVING);
        		final String filename = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME");
        		savePlaylist(currentPlaylist, filename);
            } else if ("com.pritetix.aghaniafra7islamiya.Audio93060.PlaylistManager.action.CANCEL".equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
            final String action = intent.getAction();
            if ("com.pritetix.aghaniafra7islamiya.Audio93060.PlaylistManager.action.CANCEL".equals(action)) {
	    		cancelled = true;
				if (loader != null) {
					loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which flags the loader and expander
				// again unless a save is under way.
				stopSelf();
            }
    	}
    	// The superclass queues every intent, CANCEL included, for onHandleIntent.
    	return super.onStartCommand(intent, flags, startId);
    }
}
