/*
 * Keeps a store of audio cache entries keyed by URI inside an Android service and drives three
 * helper services, a file downloader, a cache saver and a cache loader, by starting them with
 * intents and listening for their reply broadcasts. Work arrives either as start-command actions
 * or as direct calls from a bound client, and store status changes are rebroadcast and forwarded
 * to the client's listener by a wrapper listener attached to the store. Saves and loads are
 * tracked by the file name in flight, so a reply only takes effect when its FILENAME extra
 * matches, and a load of the file being saved waits in pendingFileName until the saver replies. A
 * completed load swaps in the whole store returned by the loader, and onDestroy starts a save to
 * the last loaded file before dropping the store.
 */
package com.privinor.popularsong2017;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

// used to maintain file cache
public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * Created and registered in onCreate, unregistered and set to null in onDestroy; the null
     * checks in onCreate skip any receiver that already exists.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Set when the saver or loader is started and cleared on its reply or in onDestroy.
     */
    private boolean saving, loading;
    /**
     * Name of the file whose save or load is in flight, or "" when there is none; replies are
     * matched against it and a repeat request for the same name is skipped.
     */
    private String savingFileName, loadingFileName;
    /**
     * Set only when a load reply matches; onDestroy saves to this name, and because saveCache
     * ignores a zero-length name, a service that never completed a load starts no save.
     */
    String loadedFileName = "";
    /**
     * A load request deferred because the same file was being saved; the saver receiver replays it
     * after any reply for that save.
     */
    String pendingFileName = "";

    /**
     * Every store method below delegates here; the field is replaced on a completed load and set
     * to null in onDestroy, which is why each delegate tests for null.
     */
    AudioCacheStore cache = new AudioCacheMap();
    private AudioCacheStore.ItemStatusListener listener;

    private final Handler handler = new Handler();

    /**
     * Once the store is gone, getters return an empty item, "", NONE or false, and setters do
     * nothing.
     */
    @Override
    public final CacheItem getCacheItem(String uri) {
        return (cache != null) ? cache.getCacheItem(uri) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return (cache != null) ? cache.getCacheDirectory() : "";
    }

    @Override
    public final CacheItem.CacheState getItemStatus(String uri) {
        return (cache != null) ? cache.getItemStatus(uri) : CacheItem.CacheState.NONE;
    }

    @Override
    public final boolean hasItem(String uri) {
        return (cache != null) ? cache.hasItem(uri) : false;
    }

    @Override
    public final boolean isDownloaded(String uri) {
        return (cache != null) ? cache.isDownloaded(uri) : false;
    }

    @Override
    public final String getItemPath(String uri) {
        return (cache != null) ? cache.getItemPath(uri) : "";
    }

    @Override
    public final String getItemFileName(String uri) {
        return (cache != null) ? cache.getItemFileName(uri) : "";
    }

    /**
     * downloadItem pairs this with setItemPath so that the generated path is recorded before the
     * download starts.
     */
    @Override
    public final String generateItemPath(String uri) {
        return (cache != null) ? cache.generateItemPath(uri) : "";
    }

    @Override
    public final void setItemPriority(String uri, int priority) {
        if (cache != null) cache.setItemPriority(uri, priority);
    }

    @Override
    public final void setItemStatus(String uri, CacheItem.CacheState status) {
        if (cache != null) cache.setItemStatus(uri, status);
    }

    @Override
    public final void setItemStatusAt(String uri, int position, CacheItem.CacheState status) {
        if (cache != null) cache.setItemStatusAt(uri, position, status);
    }

    @Override
    public final void setItemPath(String uri, String path) {
        if (cache != null) cache.setItemPath(uri, path);
    }

    @Override
    public final void setItemDownloaded(String uri, boolean downloaded) {
        if (cache != null) cache.setItemDownloaded(uri, downloaded);
    }

    @Override
    public final void setItemPosition(String uri, int position) {
        if (cache != null) cache.setItemPosition(uri, position);
    }

    @Override
    public final void setListener(ItemStatusListener listener) {
        // Kept on the service, not the store, so it outlives a store replaced by a load; the
        // wrapper listeners read this field each time they fire.
        this.listener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder wraps this service so a bound client can call the public store and download
        // methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // A null store or the shared EMPTY instance is replaced so that the listener below is
        // attached to a store of this service's own.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap();
        }
        // Every status change the store reports becomes a STATUS_CHANGE broadcast and is then
        // passed to the client listener, if one is set.
        cache.setListener(new AudioCacheStore.ItemStatusListener() {
            @Override public final void onItemStatusChanged(String uri, CacheItem.CacheState status) {
                broadcastStatusChange(uri, status);
                if (listener != null) listener.onItemStatusChanged(uri, status);
            }
        });
        if (downloaderReceiver == null) {
            // Listens for the downloader's four replies: downloading, downloaded, cancelled and
            // error.
            IntentFilter downloaderFilter = new IntentFilter("com.privinor.popularsong2017.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.privinor.popularsong2017.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.privinor.popularsong2017.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.privinor.popularsong2017.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if  (downloaderReceiver != null) registerAppReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null) {
            // Listens for the saver's saved, cancelled and error replies; no save is in flight
            // right after registration.
            IntentFilter saverFilter = new IntentFilter("com.privinor.popularsong2017.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.privinor.popularsong2017.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.privinor.popularsong2017.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if  (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverFilter);
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            // Listens for the loader's loaded, cancelled and error replies; no load is in flight
            // right after registration.
            IntentFilter loaderFilter = new IntentFilter("com.privinor.popularsong2017.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.privinor.popularsong2017.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.privinor.popularsong2017.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if  (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API level 33 the receiver is registered as not exported, so broadcasts from other
        // apps do not reach it; older levels use the flagless overload.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no reply can touch the state being cleared; a reply
        // to the save started below therefore never reaches this service.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Must run while cache is still non-null, since saveCache does nothing without a store;
        // savingFileName was just reset, so the repeat check does not block this save.
        saveCache(loadedFileName);
        if (cache != null) cache.setListener(null);
        cache = null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when a client binds again
        // later.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action maps to one operation; unknown actions do nothing, and every path returns
        // START_NOT_STICKY, so the system does not restart the service after killing it.
        String action = intent.getAction();
        // START only brings the service up and performs no work.
        if (action.equals("com.privinor.popularsong2017.AudioCache.action.START")) return START_NOT_STICKY;
        if (action.equals("com.privinor.popularsong2017.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.privinor.popularsong2017.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the default cache file name;
            // LOAD_CACHE uses the same default.
            saveCache((filename == null || filename.length() == 0) ? "com.privinor.popularsong2017_cache.dat" : filename);
        } else if (action.equals("com.privinor.popularsong2017.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.privinor.popularsong2017.extra.FILENAME");
            loadCache((filename == null || filename.length() == 0) ? "com.privinor.popularsong2017_cache.dat" : filename);
        } else if (action.equals("com.privinor.popularsong2017.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.privinor.popularsong2017.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.privinor.popularsong2017.extra.FROM_URI");
            // With OVERWRITE absent it defaults to false, so an existing downloaded copy is
            // reused.
            boolean overwrite = intent.getBooleanExtra("com.privinor.popularsong2017.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.privinor.popularsong2017.extra.AUTOPLAY", false);
            downloadItem(fromUri, overwrite, autoplay);
        } else if (action.equals("com.privinor.popularsong2017.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.privinor.popularsong2017.extra.FROM_URI");
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Returns true when the file was found in the cache or a download was started; returns false
     * for a null or empty URI, a missing store, or when DownloadSettings.canDownload() is false.
     * For example, overwrite false, item marked downloaded and its file on disk gives READY plus
     * ALREADY_IN_CACHE with no download; the same item with its file gone falls through to a fresh
     * download.
     */
    public final boolean downloadItem(final String uri, boolean overwrite, boolean autoplay) {
        if ((cache != null) && (uri != null) && (uri.length() > 0)) {
            if (!overwrite && cache.isDownloaded(uri)) {
                String path = cache.getItemPath(uri);
                if ((new File(path)).exists()) {
                    cache.setItemStatus(uri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.privinor.popularsong2017.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.privinor.popularsong2017.extra.FROM_URI", uri);
                    intent.putExtra("com.privinor.popularsong2017.extra.TO_PATH", path);
                    intent.putExtra("com.privinor.popularsong2017.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }
            if (DownloadSettings.canDownload()) {
                // The item goes to QUEUED and the cache directory is created before a path inside
                // it is handed out.
                cache.setItemStatus(uri, CacheItem.CacheState.QUEUED);
                (new File(cache.getCacheDirectory())).mkdirs();
                // A new path is generated and stored on each download, replacing any earlier path
                // for this URI.
                String path = cache.generateItemPath(uri);
                cache.setItemPath(uri, path);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.privinor.popularsong2017.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.privinor.popularsong2017.extra.TO_PATH", cache.getItemPath(uri));
                downloadIntent.putExtra("com.privinor.popularsong2017.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.privinor.popularsong2017.extra.AUTOPLAY", autoplay);
                // The downloader always gets OVERWRITE false; the caller's overwrite flag only
                // decides whether the cached copy above is skipped.
                downloadIntent.putExtra("com.privinor.popularsong2017.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.privinor.popularsong2017.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Progress and outcome come back as broadcasts handled by FileDownloaderReceiver.
                startService(downloadIntent);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true whenever the item is marked downloaded and downloads are allowed, even if its
     * path is empty or the background delete later fails; the real outcome is sent as a DELETED or
     * ERROR broadcast.
     */
    public final boolean deleteItem(final String uri) {
        if ((cache != null) && (uri != null) && (uri.length() > 0)) {
            if (DownloadSettings.canDownload()) {
                if (cache.isDownloaded(uri)) {
                    final String path = cache.getItemPath(uri);
                    if ((path != null) && (path.length() > 0)) {
                        // An existing file is deleted on a FileDeleteTask and the record is
                        // updated in the callback; a missing file only has its record cleared
                        // right away.
                        if ((new File(path)).exists()) {
                            (new FileDeleteTask( new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public final void onDeleteFinished(boolean success) {
                                    if (success) {
                                        // The service may have been destroyed meanwhile.
                                        if (cache != null) {
                                            cache.setItemDownloaded(uri, false);
                                            // Back in READY with the downloaded flag cleared, a
                                            // later downloadItem starts a new download.
                                            cache.setItemStatus(uri, CacheItem.CacheState.READY);
                                        }
                                        broadcastFileDeleted(uri, path);
                                    } else {
                                        // The failure message is built from a string resource with
                                        // the path inserted; the item's record is left unchanged.
                                        String message = getString(R.string.unable_to_delete_file, path);
                                        broadcastFileDeleteError(uri, message);
                                    }
                                }
                            }) ).execute(path);
                        } else {
                            // No DELETED broadcast here; only the status change reported by the
                            // store goes out.
                            cache.setItemDownloaded(uri, false);
                            cache.setItemStatus(uri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Skips null or empty names and a repeat of the save already in flight. A save to another name
     * starts at once and replaces savingFileName: saving "a" then "b" before any reply leaves "b"
     * in flight, and the reply for "a" is ignored.
     */
    final void saveCache(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if ((cache != null) && (!fileName.equals(savingFileName))) {
                Intent i = new Intent(this, AudioCacheSaver.class);
                // The cast relies on the store being an AudioCacheMap, which every assignment in
                // this class produces.
                i.putExtra("com.privinor.popularsong2017.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                i.putExtra("com.privinor.popularsong2017.extra.FILENAME", fileName);
                saving = true;
                savingFileName = fileName;
                startService(i);
            }
        }
    }

    /**
     * Skips null or empty names and a repeat of the load in flight. For example, saveCache("x")
     * then loadCache("x") sets pendingFileName to "x" without starting the loader; when the saver
     * replies for "x", the load runs.
     */
    final void loadCache(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if ((cache != null) && (!fileName.equals(loadingFileName))) {
                // A load of the file being saved is held back until the saver replies.
                if (fileName.equals(savingFileName)) {
                    pendingFileName = fileName;
                    return;
                }
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.privinor.popularsong2017.extra.FILENAME", fileName);
                loading = true;
                loadingFileName = fileName;
                startService(i);
                // This load covers the deferred one, so the saver reply will not start it a second
                // time.
                if (fileName.equals(pendingFileName)) pendingFileName = "";
            }
        }
    }

    /**
     * Applies downloader replies only to URIs already in the store; replies for unknown URIs are
     * dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // DOWNLOADING is tested on its own; the remaining actions form a single chain below.
            if ("com.privinor.popularsong2017.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.privinor.popularsong2017.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.privinor.popularsong2017.extra.TO_PATH");
                        cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.privinor.popularsong2017.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.privinor.popularsong2017.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.privinor.popularsong2017.extra.TO_PATH");
                        // The flag is set before the status, so anything notified of the
                        // DOWNLOADED status can already read the item as downloaded.
                        cache.setItemDownloaded(fromUri, true);
                        cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra("com.privinor.popularsong2017.extra.AUTOPLAY", false);
                        broadcastDownloaded(fromUri, toPath, autoplay);
                    }
                }
            } else if ("com.privinor.popularsong2017.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.privinor.popularsong2017.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (cache.hasItem(fromUri)) {
                        // A cancelled download only changes the item status; any STATUS_CHANGE
                        // comes from the store listener.
                        cache.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                }
            } else if ("com.privinor.popularsong2017.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.privinor.popularsong2017.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (cache.hasItem(fromUri)) {
                        cache.setItemStatus(fromUri, CacheItem.CacheState.ERROR);
                        // If the downloader sent no message, the error broadcast goes out with an
                        // empty FILE extra.
                        String error = intent.getStringExtra("com.privinor.popularsong2017.extra.ERROR_MESSAGE");
                        if ((error != null) && (error.length() > 0)) {
                            broadcastError(error);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Each of the three outcomes ends the save in flight and replays any deferred load, so that
     * load is started whether the save succeeded or not.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privinor.popularsong2017.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.privinor.popularsong2017.extra.FILENAME");
                // A reply for any other name than the current save is ignored.
                if ((fileName != null) && (fileName.equals(savingFileName))) {
                    broadcastCacheSaved(fileName);
                    saving = false;
                    // savingFileName must be cleared before loadCache runs, or the same name would
                    // be deferred again instead of loaded.
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        // Clearing pendingFileName after the call also drops any name loadCache
                        // itself deferred during this call.
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.privinor.popularsong2017.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.privinor.popularsong2017.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(savingFileName))) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.privinor.popularsong2017.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.privinor.popularsong2017.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(savingFileName))) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Only a reply naming the load in flight is applied; cancelled and error replies leave the
     * current store unchanged.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privinor.popularsong2017.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.privinor.popularsong2017.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(loadingFileName))) {
                    loadedFileName = fileName;
                    // The loaded store replaces the old one wholesale; the old store's listener
                    // does not carry over, so the same wrapper listener is attached again below.
                    cache = (AudioCacheMap)intent.getParcelableExtra("com.privinor.popularsong2017.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingFileName)) pendingFileName = "";
                    cache.setListener(new AudioCacheStore.ItemStatusListener() {
                        @Override public final void onItemStatusChanged(String uri, CacheItem.CacheState status) {
                            broadcastStatusChange(uri, status);
                            if (listener != null) listener.onItemStatusChanged(uri, status);
                        }
                    });
                    // Observers are told of the load only after the new store and its listener are
                    // in place.
                    broadcastCacheLoaded(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.privinor.popularsong2017.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.privinor.popularsong2017.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(loadingFileName))) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.privinor.popularsong2017.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.privinor.popularsong2017.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(loadingFileName))) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Called with an item's URI by the status listeners; the status is sent as its enum name, so a
     * receiver can turn it back with valueOf.
     */
    final void broadcastStatusChange(String fileName, CacheItem.CacheState status) {
        Intent i = new Intent();
        i.setAction("com.privinor.popularsong2017.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.privinor.popularsong2017.extra.STATUS", status.name());
        i.putExtra("com.privinor.popularsong2017.extra.FILE", fileName);
        sendBroadcast(i);
    }

    final void broadcastCancelled(String fileName) {
        Intent i = new Intent();
        i.setAction("com.privinor.popularsong2017.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.privinor.popularsong2017.extra.FILENAME", fileName);
        sendBroadcast(i);
    }

    /**
     * A generic error with an empty FILE extra, used for saver and loader errors and for download
     * errors without a message.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.privinor.popularsong2017.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.privinor.popularsong2017.extra.FILE", "");
        sendBroadcast(i);
    }

    // the downloader's error message is sent in the FILE extra
    private void broadcastError(String error) {
        Intent i = new Intent();
        i.setAction("com.privinor.popularsong2017.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.privinor.popularsong2017.extra.FILE", error);
        sendBroadcast(i);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.privinor.popularsong2017.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.privinor.popularsong2017.extra.FROM_URI", fromUri);
        i.putExtra("com.privinor.popularsong2017.extra.TO_PATH", toPath);
        sendBroadcast(i);
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent i = new Intent();
        i.setAction("com.privinor.popularsong2017.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.privinor.popularsong2017.extra.FROM_URI", fromUri);
        i.putExtra("com.privinor.popularsong2017.extra.TO_PATH", toPath);
        i.putExtra("com.privinor.popularsong2017.extra.AUTOPLAY", autoplay);
        sendBroadcast(i);
    }

    private void broadcastCacheSaved(String fileName) {
        Intent i = new Intent();
        i.setAction("com.privinor.popularsong2017.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.privinor.popularsong2017.extra.FILENAME", fileName);
        sendBroadcast(i);
    }

    private void broadcastCacheLoaded(String fileName) {
        Intent i = new Intent();
        i.setAction("com.privinor.popularsong2017.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.privinor.popularsong2017.extra.FILENAME", fileName);
        sendBroadcast(i);
    }

    /**
     * Shares the ERROR action with the other errors but puts the item's URI in FILE and the text
     * in ERROR_MESSAGE.
     */
    void broadcastFileDeleteError(String fileName, String message) {
        Intent i = new Intent();
        i.setAction("com.privinor.popularsong2017.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.privinor.popularsong2017.extra.ERROR_MESSAGE", message);
        i.putExtra("com.privinor.popularsong2017.extra.FILE", fileName);
        sendBroadcast(i);
    }

    /**
     * Sent only after a background delete succeeds, carrying the item's URI and the path that was
     * removed.
     */
    void broadcastFileDeleted(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.privinor.popularsong2017.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.privinor.popularsong2017.extra.FROM_URI", fromUri);
        i.putExtra("com.privinor.popularsong2017.extra.TO_PATH", toPath);
        sendBroadcast(i);
    }
}
