package com.pritetix.aghaniafra7islamiya;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles the LOAD, EXPAND and SAVE actions one at a time on the IntentService worker thread.
 * CANCEL is acted on in onStartCommand. Each status change is written to shared preferences so
 * other components can read it through readStatus().
 */
public class Audio93052_PlaylistManager extends IntentService
{
	/**
	 * Process-wide. Replaced only after a successful load or expand, and read by callers through
	 * getCurrentPlaylist().
	 */
	private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Never reset, so once set, every later LOAD or EXPAND handled by this instance is reported as
	 * cancelled.
	 */
	private volatile boolean cancelRequested;

	/**
	 * Creates an IntentService. Invoked by your subclass's constructor.
	 */
	public Audio93052_PlaylistManager()
	{
		super("Audio93052_PlaylistManager");
	}

	/**
	 * Returns the loaded playlist
	 * @return The playlist that's currently loaded.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist.
	 * @param playlist The playlist to set as the current.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Loads a playlist and returns it.
	 *
	 * @param aFilename        The name of the file on disk or an absolute path.
	 * @param aMaxAgeMillisecs Indicate the maximum amount of time the playlist file can be on disk before being considered stale.
	 *                         0 or less means the file can be any age. A value greater than 0 means the file must be younger than this value.
	 * @return Playlist or null.
	 */
	private Playlist loadPlaylist(String aFilename, long aMaxAgeMillisecs)
	{

		Playlist playlist = null;

		// Create the task
		loadTask = new Playlist.PlaylistLoader();

		// Make sure we have a valid task
		if (loadTask != null)
		{
			try
			{
				// Taken before loading, so the time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				loadTask.load(this, aFilename);
				if (loadTask.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);

				// Did we cancel the task?
				if (!loadTask.isCancelled() && !loadTask.isFailed())
				{
					// Check to see how old the playlist is.
					// If too old, a new one will be created.
					// 0 or less accepts any age; above 0 the difference between now and when it was created is checked
					long diff = now - loadTask.timestamp;
					// A timestamp in the future (diff < 0) counts as stale when a max age is set.
					// With the default 86400000 ms, a file saved two hours ago is fresh.
					if (aMaxAgeMillisecs <= 0 || (diff >= 0 && diff <= aMaxAgeMillisecs))
					{
						playlist = loadTask.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}

			}
			catch (FileNotFoundException e)
			{
				// A missing file is an expected case: it gets NOT_FOUND with no stack trace.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the current status from the preferences. The status is saved as several asynchronous processes
	 * are executed and the data might be needed by a UI component.
	 *
	 * @param context A context for reading the shared preferences.
	 * @return PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		// Read the status
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.pritetix.aghaniafra7islamiya.Audio93052.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
		{
			// Statuses are stored by constant name. Renaming a PlaylistStatus constant makes
			// valueOf throw for values already saved.
			playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return playlistStatus;
	}

	/**
	 * Saves a playlist to disk. A null playlist or a null or empty filename is reported as a save error.
	 *
	 * @param aPlaylist The playlist
	 * @param aFilename The name of the file
	 */
	private void savePlaylist(Playlist aPlaylist, String aFilename)
	{
		// Status is set before broadcastError because the broadcast reads the status field.
		if (aPlaylist == null || aFilename == null || "".equals(aFilename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(aFilename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loadTask = new Playlist.PlaylistLoader(aPlaylist);
		if (loadTask == null)
		{
			return;
		}

		try
		{
			loadTask.save(this, aFilename);

			setStatus(PlaylistStatus.SAVED);

			// Notify everyone
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.pritetix.aghaniafra7islamiya.Audio93052.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME", aFilename);
			sendBroadcast(broadcastIntent);
		} catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(aFilename, null);
		}
	}

	/**
	 * Saves a playlist status to the preferences so it can be use by the operation and broadcast intents.
	 * The new status will be saved before any status-based broadcast events are sent.
	 *
	 * @param aStatus The new status to store in memory as well as shared preferences
	 */
	private void setStatus(PlaylistStatus aStatus)
	{
		status = aStatus;

		// Save to file
		SharedPreferences sharedPreferences = getSharedPreferences("com.pritetix.aghaniafra7islamiya.Audio93052.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
			if (preferencesEditor != null)
			{
				preferencesEditor.putString("STATUS", aStatus.name());
				// commit() writes synchronously, so the status is stored before any broadcast that
				// follows is sent.
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * Broadcast an error with an associated status.
	 *
	 * @param aFilename   The name of the file that generated the error. May be null.
	 * @param aPlaylistID The ID of the playlist that generated the error. May be null.
	 */
	private void broadcastError(String aFilename, String aPlaylistID)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.pritetix.aghaniafra7islamiya.Audio93052.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was set last, so callers must call setStatus first.
		broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.STATUS", status.name());
		if (aFilename != null)
		{
			broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME", aFilename);
		}
		if (aPlaylistID != null)
		{
			broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.PLAYLIST_ID", aPlaylistID);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Checks to see if a playlist is currently in the process of being expanded.
	 *
	 * @param context The context for reading the preferences from
	 * @return true if expanding
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus current = readStatus(context);
		return current == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks to see if a playlist is currently in the process of being loaded or expanded
	 *
	 * @param context The context for reading the preferences from
	 * @return true if loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus current = readStatus(context);
		return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks to see if a playlist is currently in the process of being saved or expanded
	 *
	 * @param context The context for reading the preferences from
	 * @return true if saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus current = readStatus(context);
		return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// Cancel any active requests
		// Only cancel the loader if we're not saving
		if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isPending() || loadTask.isRunning()))
		{
			loadTask.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
		{
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.pritetix.aghaniafra7islamiya.Audio93052.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				// Read from the intent
				String filename = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours.
				long maxAge = intent.getLongExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// Make sure a filename was provided
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Load the playlist into memory
				Playlist playlist = loadPlaylist(filename, maxAge);

				// Make sure we didn't try to cancel it in the mean time
				if (cancelRequested || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null)
				{
					// Notify everyone
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.pritetix.aghaniafra7islamiya.Audio93052.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before sending so receivers already see the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				} else
				{
					// Notify everyone
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.pritetix.aghaniafra7islamiya.Audio93052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// STATUS tells receivers why nothing loaded: NOT_FOUND, STALE or ERROR_LOADING.
					broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				}
			} else if ("com.pritetix.aghaniafra7islamiya.Audio93052.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Make sure we have a valid current playlist
				Playlist currentPlaylist = Audio93052_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Read from the intent
				String id = currentPlaylist.id;
				// All four resource ids are needed. 0 is not a valid resource id, so
				// getStringArray throws for it.
				int trackFilesResId = intent.getIntExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILES_RES_ID", 0);
				int trackTitlesResId = intent.getIntExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.TITLES_RES_ID", 0);
				int trackDescriptionsResId = intent.getIntExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME");
				// A missing filename is null, not "", so this stays true. The save then reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				// Create the playlist
				Playlist expandedPlaylist = null;
				if (cancelRequested)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						expandTask = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
						if (expandTask != null)
						{
							String[] files = resources.getStringArray(trackFilesResId);
							String[] titles = resources.getStringArray(trackTitlesResId);
							String[] descriptions = resources.getStringArray(trackDescriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expandTask.description = currentPlaylist.description;
							expandTask.author = currentPlaylist.author;
							expandTask.artworkUrl = currentPlaylist.artworkUrl;
							expandTask.genre = currentPlaylist.genre;
							expandedPlaylist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Make sure we didn't try to cancel it in the mean time
				if (expandTask != null && expandTask.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (expandedPlaylist != null)
				{
					// EXPANDED is broadcast first. Saving afterwards moves the status on to SAVING
					// and then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);

					// Notify everyone
					if (expandedPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.pritetix.aghaniafra7islamiya.Audio93052.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio93052_PlaylistManager.currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(broadcastIntent);
					}

					// Save the playlist
					if (saveAfterExpanding)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if ("com.pritetix.aghaniafra7islamiya.Audio93052.PlaylistManager.action.SAVE".equals(action))
			{
				// Set before savePlaylist checks its input, so a missing playlist or filename goes
				// from SAVING to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio93052_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME"));
			} else if ("com.pritetix.aghaniafra7islamiya.Audio93052.PlaylistManager.action.CANCEL".equals(action))
			{
				// Do nothing. It should have been caught in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{

		// Check to see if we want to cancel the current operation.
		// A running task is cancelled here; queued requests see the flag in onHandleIntent().
		if (intent != null)
		{
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it can reach a task the
			// worker is running. The CANCEL intent itself does nothing when it is handled later.
			if ("com.pritetix.aghaniafra7islamiya.Audio93052.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelRequested = true;
				if (loadTask != null)
				{
					loadTask.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
				if (expandTask != null)
				{
					expandTask.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
