/*
 * Keeps a per-URI audio cache map inside an Android service and moves its downloads and its saving
 * and loading to other services, which report back by broadcast. Requests come through
 * onStartCommand actions or through direct calls on the bound instance. Downloads go to
 * FileDownloader, saves to AudioCacheSaver and loads to AudioCacheLoader. Three inner receivers
 * turn their result broadcasts into cache state changes and AudioCache broadcasts. Each state
 * change of the map is relayed as a STATUS_CHANGE broadcast and to an optional listener. The
 * file-name fields order a file switch: a pending file is loaded only after the save of the
 * current file reports saved, cancelled or error.
 */
package com.pritetix.aghaniafra7islamiya;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.pritetix.aghaniafra7islamiya.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheHelper by delegating to the cache field. Each delegate checks cache for null
 * because onDestroy clears it, and then returns a neutral value instead of failing.
 */
public class AudioCacheService extends Service implements CacheHelper
{
    /**
     * Set to true when a loader or saver request is started, and reset to false when that
     * request's outcome broadcast arrives or the service is created or destroyed.
     */
    private boolean loading, saving;

    /**
     * An empty string means none. loadedFileName names the file whose contents are in cache.
     * loadingFileName and savingFileName name the request in flight; they block a repeat request
     * for the same file and match result broadcasts to it. pendingFileName waits to be loaded
     * until the current save finishes.
     */
    private String loadedFileName = "", loadingFileName, savingFileName, pendingFileName = "";

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Starts as a fresh map. It is replaced by the map parceled back from the loader on LOADED and
     * is set to null in onDestroy.
     */
    private CacheHelper cache = new AudioCacheMap();

    /**
     * The no-argument constructor binds this handler to the looper of the thread that constructs
     * the service.
     */
    private final Handler handler = new Handler();

    /**
     * Gets every state change forwarded from the cache map, in addition to the STATUS_CHANGE
     * broadcast.
     */
    private Listener listener;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Bound clients receive a ServiceBinder built around this instance, which lets them call
        // the public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind, rather than onBind, when a client binds
        // again after every client had unbound.
        return true;
    }

    @Override
    public void onCreate()
    {
        // Replaces a missing map or the EMPTY constant with a fresh map, so the setters below
        // write into a map of this service's own.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();

        // Every state change becomes a STATUS_CHANGE broadcast first and then a listener call, so
        // both observers see the same key and state.
        cache.setListener(new CacheHelper.Listener()
        {
            @Override
            public void onStateChanged(String key, CacheState newState)
            {
                broadcastStatus(key, newState);

                if (listener != null)
                    listener.onStateChanged(key, newState);
            }
        });

        // The null checks make each receiver register only once, even if onCreate state were
        // reused.
        if (downloaderReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.pritetix.aghaniafra7islamiya.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.pritetix.aghaniafra7islamiya.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.pritetix.aghaniafra7islamiya.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.pritetix.aghaniafra7islamiya.FileDownloader.broadcast.ERROR");
            // The category must match: the result broadcasts this filter expects, and those this
            // class sends, add CATEGORY_DEFAULT.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
                registerLocalReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.pritetix.aghaniafra7islamiya.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.pritetix.aghaniafra7islamiya.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.pritetix.aghaniafra7islamiya.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null)
            {
                registerLocalReceiver(saverReceiver, intentFilter);
                // Starts with no save in flight, so the first startSave for any file name passes
                // its duplicate check.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.pritetix.aghaniafra7islamiya.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.pritetix.aghaniafra7islamiya.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.pritetix.aghaniafra7islamiya.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null)
            {
                registerLocalReceiver(loaderReceiver, intentFilter);
                // As with saving, an empty loadingFileName lets the first startLoad through.
                loading = false;
                loadingFileName = "";
            }
        }
    }

    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter intentFilter)
    {
        // The RECEIVER_NOT_EXPORTED flag exists only from Android 13 on. It limits delivery to
        // broadcasts from this app or the system. Older versions use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so any result broadcasts that arrive later no longer
        // reach this instance.
        if (downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName here lets the final save below pass startSave's duplicate
            // check, even if a save of the same file was still in flight.
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // Hands the loaded map to the saver while cache is still set. If no file was ever loaded,
        // loadedFileName is empty and startSave does nothing, so a map never loaded from a file is
        // not written.
        startSave(loadedFileName);

        if (cache != null)
            cache.setListener(null);

        // From here on, every delegate returns its neutral value: an empty item or path, false, or
        // NONE.
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();

        // START and SET_ITEM only make sure the service exists, which onCreate has already
        // handled.
        if (action.equals("com.pritetix.aghaniafra7islamiya.AudioCache.action.START"))
        {
            // Nothing to do
        }
        else if (action.equals("com.pritetix.aghaniafra7islamiya.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.FILENAME");

            // A missing or empty FILENAME extra falls back to the default cache file name, so a
            // bare SAVE_CACHE request still saves somewhere.
            if (fileName == null || fileName.length() == 0)
                fileName = "com.pritetix.aghaniafra7islamiya_cache.dat";

            startSave(fileName);
        }
        else if (action.equals("com.pritetix.aghaniafra7islamiya.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.FILENAME");

            // Uses the same default as SAVE_CACHE, so a bare save followed by a bare load works on
            // the same file.
            if (fileName == null || fileName.length() == 0)
                fileName = "com.pritetix.aghaniafra7islamiya_cache.dat";

            startLoad(fileName);
        }
        else if (action.equals("com.pritetix.aghaniafra7islamiya.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do
        }
        else if (action.equals("com.pritetix.aghaniafra7islamiya.AudioCache.action.DOWNLOAD"))
        {
            final String fromURI = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI");
            // Both flags default to false when the sender leaves them out.
            final boolean overwrite = intent.getBooleanExtra("com.pritetix.aghaniafra7islamiya.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.pritetix.aghaniafra7islamiya.extra.AUTOPLAY", false);

            download(fromURI, overwrite, autoplay);
        }
        else if (action.equals("com.pritetix.aghaniafra7islamiya.AudioCache.action.DELETE"))
        {
            final String fromURI = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI");

            deleteCachedFile(fromURI);
        }

        // START_NOT_STICKY keeps the system from recreating a killed service with a null intent,
        // which getAction above would not handle.
        return START_NOT_STICKY;
    }

    @Override
    public final CacheItem getItem(String key)
    {
        // Each query delegate follows this pattern. While cache is null, it returns
        // CacheItem.empty(), "", false or CacheState.NONE.
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    @Override
    public final String getDirectory()
    {
        return cache != null ? cache.getDirectory() : "";
    }

    @Override
    public final void setListener(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    public final void setSize(String key, int size)
    {
        if (cache != null)
            cache.setSize(key, size);
    }

    @Override
    public final void setSizeAndState(String key, int size, CacheState newState)
    {
        if (cache != null)
            cache.setSizeAndState(key, size, newState);
    }

    @Override
    public final void setState(String key, CacheState newState)
    {
        if (cache != null)
            cache.setState(key, newState);
    }

    @Override
    public final void setPath(String key, String path)
    {
        if (cache != null)
            cache.setPath(key, path);
    }

    @Override
    public final void setSaved(String key, boolean saved)
    {
        if (cache != null)
            cache.setSaved(key, saved);
    }

    @Override
    public final void setPosition(String key, int positionMs)
    {
        if (cache != null)
            cache.setPosition(key, positionMs);
    }

    @Override
    public final boolean contains(String key)
    {
        return cache != null ? cache.contains(key) : false;
    }

    @Override
    public final boolean hasFile(String key)
    {
        return cache != null ? cache.hasFile(key) : false;
    }

    @Override
    public final CacheState getState(String key)
    {
        return cache != null ? cache.getState(key) : CacheState.NONE;
    }

    @Override
    public final String getFilePath(String key)
    {
        return cache != null ? cache.getFilePath(key) : "";
    }

    @Override
    public final String getTempPath(String key)
    {
        return cache != null ? cache.getTempPath(key) : "";
    }

    @Override
    public final String generatePath(String key)
    {
        return cache != null ? cache.generatePath(key) : "";
    }


    /**
     * Returns true when a download was started or the file was found already cached. Returns false
     * for a null or empty URI, a missing map, or caching turned off in CacheSettings.
     */
    public final boolean download(final String fromURI, final boolean overwrite, final boolean autoplay)
    {
        if (cache != null && fromURI != null && fromURI.length() > 0)
        {
            // Downloads again when asked to overwrite, when no file is recorded, or when the
            // recorded path no longer exists on disk. Example: hasFile is true but the file was
            // deleted outside the app, so exists() is false and the download proceeds.
            if (overwrite || cache.hasFile(fromURI) == false || new File(cache.getFilePath(fromURI)).exists() == false)
            {
                if (CacheSettings.isCacheEnabled())
                {
                    // QUEUED is set before the downloader starts; DOWNLOADING comes later from
                    // FileDownloaderReceiver. Through the cache listener, each step also produces
                    // a STATUS_CHANGE broadcast.
                    cache.setState(fromURI, CacheState.QUEUED);
                    // Creates the cache directory so the downloader can write into it. The result
                    // is not checked, and an existing directory is left as it is.
                    new File(cache.getDirectory()).mkdirs();
                    final String filePath = cache.generatePath(fromURI);

                    // The new path is stored before the intent is built, because TO_PATH below
                    // reads it back through getFilePath and not from filePath.
                    cache.setPath(fromURI, filePath);

                    final Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI", fromURI);
                    intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.TO_PATH", cache.getFilePath(fromURI));
                    intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.AUTOPLAY", autoplay);
                    // The downloader gets OVERWRITE false whatever the overwrite argument was.
                    // That argument decides only whether this request is made at all.
                    intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.OVERWRITE", false);

                    final ArrayList<String> unacceptableMIMEs = new ArrayList<>();
                    unacceptableMIMEs.add("text/html");
                    intent.putStringArrayListExtra("com.pritetix.aghaniafra7islamiya.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMIMEs);
                    startService(intent);
                }
                else
                    return false;
            }
            else
            {
                // The cached case still sets READY and broadcasts the path and autoplay flag, so
                // callers can play from the file as they would after a finished download.
                cache.setState(fromURI, CacheState.READY);

                final Intent intent = new Intent();
                intent.setAction("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI", fromURI);
                intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.TO_PATH", cache.getFilePath(fromURI));
                intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
            }

            return true;
        }
        else
            return false;
    }

    /**
     * Acts only while the entry is DOWNLOADING. A QUEUED entry is not cancelled here. The
     * CANCELLED state is set later, when the downloader's CANCELLED broadcast reaches
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(final String fromURI)
    {
        if (cache != null && fromURI != null && fromURI.length() > 0)
        {
            if (cache.getState(fromURI) == CacheState.DOWNLOADING)
            {
                // Builds the intent from an action, no data URI, and the FileDownloader component,
                // so the explicit service receives the CANCEL action.
                final Intent intent = new Intent("com.pritetix.aghaniafra7islamiya.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI", fromURI);
                startService(intent);
            }
        }
    }

    /**
     * Returns false only when a precondition fails: no map, a null or empty URI, caching off, or
     * no recorded file. Otherwise it returns true at once, while the actual deletion finishes
     * later and reports through a DELETED or ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String fromURI)
    {
        if (cache != null && fromURI != null && fromURI.length() > 0 && CacheSettings.isCacheEnabled() && cache.hasFile(fromURI))
        {
            final String toPath = cache.getFilePath(fromURI);

            // An empty recorded path skips deletion but still returns true, with the entry left
            // unchanged.
            if (toPath != null && toPath.length() > 0)
            {
                if (new File(toPath).exists())
                {
                    // The delete runs in FileDeleteTask. Its callback updates the entry only once
                    // the result is known, so the record never claims a deletion that failed.
                    final FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.Listener()
                    {
                        @Override
                        public void onResult(boolean result)
                        {
                            if (result)
                            {
                                // The entry stays in the map as READY with saved cleared, so a
                                // later download call sees hasFile as false and fetches the file
                                // again.
                                cache.setSaved(fromURI, false);
                                cache.setState(fromURI, CacheState.READY);

                                final Intent intent = new Intent();
                                intent.setAction("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.DELETED");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI", fromURI);
                                intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.TO_PATH", toPath);
                                sendBroadcast(intent);
                            }
                            else
                            {
                                // The error text comes from a string resource formatted with the
                                // path that could not be deleted. The FILE extra below carries the
                                // URI so receivers can tell which entry failed.
                                final String errorMessage = getString(R.string.unable_to_delete_file, toPath);

                                final Intent intent = new Intent();
                                intent.setAction("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.ERROR");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.ERROR_MESSAGE", errorMessage);
                                intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.FILE", fromURI);
                                sendBroadcast(intent);
                            }
                        }
                    });
                    fileDeleteTask.execute(toPath);
                }
                else
                {
                    // If the file is already gone, only the record is corrected, and no DELETED
                    // broadcast is sent.
                    cache.setSaved(fromURI, false);
                    cache.setState(fromURI, CacheState.READY);
                }
            }
        }
        else
            return false;

        return true;
    }

    /**
     * Switches to the given cache file, saving the currently loaded one first.
     */
    public final void requestFile(final String fileName)
    {
        // Covers three cases. If nothing is loaded, it loads directly. If a different file is
        // requested, it is remembered as pending while the current file is saved. If the same file
        // is requested, it only clears any pending switch. Example: with a.dat loaded, requesting
        // b.dat sets pending to b.dat and saves a.dat. When the save of a.dat reports back, the
        // saver receiver calls startLoad(b.dat).
        if (fileName.length() > 0)
        {
            if (loadedFileName == null || loadedFileName.length() == 0)
            {
                startLoad(fileName);
            }
            else
            {
                if (fileName.equals(loadedFileName) == false)
                {
                    pendingFileName = fileName;
                    startSave(loadedFileName);
                }
                else
                    pendingFileName = "";
            }
        }
    }

    /**
     * Ignores a request for the file already being loaded, but does not compare against
     * loadedFileName, so the current file can be reloaded. loadingFileName is set before
     * startService, so a second call right after this one is dropped.
     */
    final void startLoad(final String fileName)
    {
        if (fileName != null && fileName.length() > 0 && cache != null && fileName.equals(loadingFileName) == false)
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.FILENAME", fileName);
            loading = true;
            loadingFileName = fileName;
            startService(intent);

            // Starting the pending file directly satisfies the pending request, so it is cleared
            // and the saver receiver does not load it a second time.
            if (fileName.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    private void startSave(final String fileName)
    {
        // Ignores a request while the same file name is already being saved. A save of a different
        // file is still started.
        if (fileName != null && fileName.length() > 0 && cache != null && fileName.equals(savingFileName) == false)
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cast holds because cache is only ever assigned an AudioCacheMap in this class.
            // The map goes out as a parcelable extra together with the target file name.
            intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.FILENAME", fileName);
            saving = true;
            savingFileName = fileName;
            startService(intent);
        }
    }

    /**
     * Sends a general error with an empty FILE extra and no ERROR_MESSAGE. Receivers therefore
     * cannot tie it to a specific entry, unlike the path-specific errors.
     */
    final void broadcastError()
    {
        final Intent intent = new Intent();
        intent.setAction("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastCancelled(final String fileName)
    {
        final Intent intent = new Intent();
        intent.setAction("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * The state is sent by its enum name, so receivers rebuild it with valueOf. A null status
     * would throw here.
     */
    final void broadcastStatus(final String fileName, final CacheState status)
    {
        final Intent intent = new Intent();
        intent.setAction("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.STATUS", status.name());
        intent.putExtra("com.pritetix.aghaniafra7islamiya.extra.FILE", fileName);
        sendBroadcast(intent);
    }

    /**
     * Turns FileDownloader result broadcasts into cache states and AudioCache broadcasts. URIs
     * that are not in the current map are ignored, for example after a different cache file was
     * loaded while a download was running.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.pritetix.aghaniafra7islamiya.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromURI = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0 && cache.contains(fromURI))
                {
                    final String toPath = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.TO_PATH");

                    // Setting DOWNLOADING here is what later makes cancelDownload send its CANCEL
                    // request for this URI.
                    cache.setState(fromURI, CacheState.DOWNLOADING);

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI", fromURI);
                    broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.extra.TO_PATH", toPath);
                    sendBroadcast(broadcastIntent);
                }
            }

            // This is a new if chain rather than an else-if. An action matches at most one string,
            // so both forms give the same result.
            if ("com.pritetix.aghaniafra7islamiya.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromURI = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0 && cache.contains(fromURI))
                {
                    final String toPath = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.TO_PATH");
                    // saved is set before the state changes, so anything reacting to the
                    // DOWNLOADED state already finds the entry marked as saved.
                    cache.setSaved(fromURI, true);
                    cache.setState(fromURI, CacheState.DOWNLOADED);

                    final boolean autoplay = intent.getBooleanExtra("com.pritetix.aghaniafra7islamiya.extra.AUTOPLAY", false);

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.DOWNLOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI", fromURI);
                    broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.extra.TO_PATH", toPath);
                    broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.extra.AUTOPLAY", autoplay);
                    sendBroadcast(broadcastIntent);
                }
            }
            else if ("com.pritetix.aghaniafra7islamiya.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String fromURI = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI");

                // A cancel only changes the state. The cache listener sends the resulting
                // STATUS_CHANGE, and no separate AudioCache broadcast follows.
                if (fromURI != null && fromURI.length() > 0 && cache.contains(fromURI))
                    cache.setState(fromURI, CacheState.CANCELLED);
            }
            else if ("com.pritetix.aghaniafra7islamiya.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String fromURI = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0 && cache.contains(fromURI))
                {
                    cache.setState(fromURI, CacheState.ERROR);

                    String extra = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.ERROR_MESSAGE");

                    // Forwards the downloader's message with the URI when one is present.
                    // Otherwise it falls back to the generic broadcastError, which carries no URI.
                    if (extra != null && extra.length() > 0)
                    {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.extra.ERROR_MESSAGE", extra);
                        broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.extra.FILE", fromURI);
                        sendBroadcast(broadcastIntent);
                    }
                    else
                        broadcastError();
                }
            }
        }
    }

    /**
     * Handles saver results only for the file named in savingFileName, so stale results for other
     * names are ignored. Each of the three outcomes ends the save and then starts any pending
     * load, so a file switch goes ahead even if saving failed or was cancelled.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.pritetix.aghaniafra7islamiya.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName))
                {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.extra.FILENAME", fileName);
                    sendBroadcast(broadcastIntent);
                    // The save state is cleared before startLoad runs, so a later save of the same
                    // file is no longer treated as a duplicate.
                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        // startLoad clears pendingFileName itself when the names match. The
                        // assignment after it clears it in every case, including when startLoad
                        // returned early.
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.pritetix.aghaniafra7islamiya.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.pritetix.aghaniafra7islamiya.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String fileName = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastError();
                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results only for the file named in loadingFileName. On success, the parceled
     * map becomes the live cache and the file becomes the loaded one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.pritetix.aghaniafra7islamiya.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFileName))
                {
                    loadedFileName = fileName;
                    // The previous map is replaced as a whole, so its entries are no longer
                    // reachable through this service.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.pritetix.aghaniafra7islamiya.extra.AUDIO_CACHE");

                    // A pending request for the file that just loaded is already satisfied.
                    if (fileName.equals(pendingFileName))
                        pendingFileName = "";

                    // The newly received map has no listener of its own, so it gets the same relay
                    // that onCreate sets up. Without it, its state changes would produce no
                    // STATUS_CHANGE broadcasts.
                    cache.setListener(new CacheHelper.Listener()
                    {
                        @Override
                        public void onStateChanged(String key, CacheState newState)
                        {
                            broadcastStatus(key, newState);

                            if (listener != null)
                                listener.onStateChanged(key, newState);
                        }
                    });

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.pritetix.aghaniafra7islamiya.AudioCache.broadcast.LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.extra.FILENAME", fileName);
                    sendBroadcast(broadcastIntent);
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.pritetix.aghaniafra7islamiya.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFileName))
                {
                    // On cancel or error, loadedFileName and cache are left unchanged, so the
                    // previously loaded map stays in use.
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.pritetix.aghaniafra7islamiya.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String fileName = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }
}
