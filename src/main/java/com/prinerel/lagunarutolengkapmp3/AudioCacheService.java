/*
 * Keeps an Android service-side map from remote audio URIs to local files and their download
 * states, and can switch between named cache files. Requests come in two ways: as start intents
 * handled in onStartCommand, or as AudioCacheApi calls through the binder. The actual downloading,
 * loading, saving and cross-file recording are handed to the FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater services. Their local broadcasts return to the four inner
 * receivers, which update the active AudioCacheMap, keep pendingDownloads and activeDownloadCount
 * in step, and re-broadcast results as AudioCache.broadcast actions. When downloads drain or the
 * service is destroyed, lastChangeTime against lastSaveTime decides whether a save is started.
 */
package com.prinerel.lagunarutolengkapmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Static, so it outlives any single service instance. It is created lazily as a
     * ConcurrentHashMap on the first non-empty put and stays null until then; getCacheMap treats
     * null as "nothing registered".
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file whose map is active. An empty value means no file has been chosen
     * yet, and setCurrentFile uses that state to merge into the first file rather than save the
     * old one.
     */
    private String currentFilename = "";
    /**
     * File name a save is running for. startSaving drops a second save of the same name until a
     * saver result for it resets this to empty.
     */
    private String saverFilename;
    /**
     * The same guard for the loader. startLoader skips a name already being loaded, and loader
     * CANCELLED and error results are acted on only when their FILENAME matches this value.
     */
    private String loaderFilename;
    /**
     * Stamped on every item state change and after a load or merge. Changes count as unsaved while
     * it is later than lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Stamped only when the saver reports SAVED for the file in saverFilename.
     */
    private long lastSaveTime;
    /**
     * Counts downloads started by downloadFile that are still awaiting a result. Each finishing,
     * cancelled or failed download that qualifies lowers it; it is clamped at zero, and reaching
     * zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloadCount;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs with a download in flight. The set is created on first add and set back to null
     * whenever it empties, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Cache file to load once the running save ends. Every saver result (SAVED, CANCELLED or
     * ERROR) starts it and clears it; startLoader also clears it when it loads that same name.
     */
    private String nextFilename = "";
    /**
     * Assigned in onCreate. Every broadcast helper and receiver registration goes through it, so
     * none of them can run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * When set, it is told of each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private Listener clientListener;

    /**
     * Turns delete results reported by a map into DELETED or ERROR broadcasts. It is attached to
     * every map the service creates or adopts.
     */
    private AudioCacheMap.DeleteListener cacheMapListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean deleted)
        {
            if (deleted)
            {
                broadcastDeleted(fromUri, toPath);
            }

            else
            {
                broadcastFailed(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * The field initializer gives the service a map even before onCreate runs. onCreate replaces
     * it only when it is null or the shared EMPTY instance.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);
    /**
     * Stamping lastChangeTime here means any item state change marks the cache as needing a save.
     * The STATUS_CHANGE broadcast carries the enum name, for example "DOWNLOADING", together with
     * the URI.
     */
    private Listener mapStatusListener = new Listener()
    {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.State state)
        {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.prinerel.lagunarutolengkapmp3.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.STATUS", state.name());
            intent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);

            if (clientListener != null)
            {
                clientListener.onStatusChanged(fromUri, state);
            }
        }
    };


    /**
     * Null or empty names are ignored. Passing a null map removes the entry for that name, so
     * putCacheMap(name, null) unregisters it; a non-null map replaces any earlier entry under the
     * same name.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap)
    {
        if (filename != null && filename.length() > 0)
        {
            if (AudioCacheService.cacheMaps == null)
            {
                AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
            }

            if (AudioCacheService.cacheMaps != null)
            {
                if (cacheMap != null)
                {
                    AudioCacheService.cacheMaps.put(filename, cacheMap);
                }

                else
                {
                    AudioCacheService.cacheMaps.remove(filename);
                }
            }
        }
    }


    /**
     * Returns null for a null or empty name, when nothing has been registered yet, or when no map
     * is stored under the name.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        AudioCacheMap cacheMap = null;

        if (filename != null && filename.length() > 0)
        {
            if (AudioCacheService.cacheMaps != null)
            {
                cacheMap = AudioCacheService.cacheMaps.get(filename);
            }
        }

        return cacheMap;
    }


    /**
     * The comparison is strict. If a change and a save are stamped in the same millisecond, the
     * cache counts as saved.
     */
    private boolean hasUnsavedChanges()
    {
        return this.lastChangeTime > this.lastSaveTime;
    }


    /**
     * Example: lastChangeTime 2000 and lastSaveTime 1500 start a save of the active map under
     * currentFilename, while 1500 against 2000 returns early. startSaving then also skips an empty
     * name or a save already running for that name.
     */
    private void saveIfChanged()
    {
        if (!hasUnsavedChanges())
        {
            return;
        }

        System.currentTimeMillis();
        this.startSaving(this.currentFilename, this.cacheMap);
    }


    /**
     * Built once and reused. downloadFile and each PROGRESS update change only its text and
     * progress before rebuilding. It posts to the "audio_cache" channel that onCreate creates on
     * Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (this.notificationBuilder == null)
        {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }


    /**
     * Unlike saveIfChanged, this starts a save whether or not anything changed, but still subject
     * to the startSaving guards.
     */
    private void saveCache(String filename)
    {
        this.startSaving(filename, this.cacheMap);
    }


    /**
     * ArraySet keeps one entry per URI, so the DOWNLOADING broadcast re-adding a URI that
     * downloadFile already added has no effect.
     */
    private void addPendingDownload(String fromUri)
    {
        if (this.pendingDownloads == null)
        {
            this.pendingDownloads = new ArraySet<>();
        }

        this.pendingDownloads.add(fromUri);
    }


    /**
     * Writes a "notfound_" + filename flag into the private "AudioCacheService" preferences.
     * mergeCacheFile reads this flag and starts no merge load for a name that has it; apply()
     * stores the flag asynchronously.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (sharedPreferences != null)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();

                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }


    /**
     * Each broadcast helper builds an implicit intent with CATEGORY_DEFAULT and sends it through
     * the LocalBroadcastManager. Only receivers in this process that registered a matching filter
     * get it.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.prinerel.lagunarutolengkapmp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.FROM_URI", fromUri);

        intent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.TO_PATH", toPath);

        this.broadcastManager.sendBroadcast(intent);
    }


    /**
     * Used for cancelled loads and saves, so its FILENAME extra is a cache file name and not a
     * URI.
     */
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.prinerel.lagunarutolengkapmp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.FILENAME", filename);

        this.broadcastManager.sendBroadcast(intent);
    }


    /**
     * The URI goes into FILE and the message into ERROR_MESSAGE. broadcastError below sends
     * the same action with an empty FILE and no message.
     */
    final void broadcastFailed(String fromUri, String message)
    {
        // Unlike the downloader ERROR path further down, this carries the URI as well as the
        // message.
        Intent intent = new Intent();
        intent.setAction("com.prinerel.lagunarutolengkapmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.ERROR_MESSAGE", message);

        intent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.FILE", fromUri);

        this.broadcastManager.sendBroadcast(intent);
    }


    /**
     * Sent for loader and saver failures, and for downloader errors that arrive without a message.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.prinerel.lagunarutolengkapmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.FILE", "");

        this.broadcastManager.sendBroadcast(intent);
    }


    /**
     * Null-safe on both the set and the URI, so callers may pass whatever extra they read.
     */
    final boolean isPendingDownload(String fromUri)
    {
        return this.pendingDownloads != null && fromUri != null && this.pendingDownloads.contains(fromUri);
    }


    /**
     * Used both by cacheMapListener and by the deleteCachedFile callback once a file has been
     * removed.
     */
    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.prinerel.lagunarutolengkapmp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.FROM_URI", fromUri);

        intent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.TO_PATH", toPath);

        this.broadcastManager.sendBroadcast(intent);
    }


    /**
     * Sent after a loaded file has become the active map or has been merged into it.
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.prinerel.lagunarutolengkapmp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.FILENAME", filename);

        this.broadcastManager.sendBroadcast(intent);
    }


    /**
     * Adopts the map registered under filename. When none is registered yet, a fresh map is
     * registered (with merge set, holding the entries of the map in use) and the loader is
     * started. Its LOADED broadcast calls back here with merge set, so entries added to the
     * interim map are merged into whichever map is registered by then.
     */
    private void switchToCache(String filename, boolean merge)
    {
        // The registry is checked first, so a map already loaded or registered under this name is
        // adopted without starting the loader.
        AudioCacheMap cacheMap = this.getCacheMap(filename);

        if (cacheMap == null)
        {
            // The new map gets the delete listener straight away. The status listener is attached
            // just below, so changes made before the loader answers still stamp lastChangeTime.
            AudioCacheMap newMap = new AudioCacheMap(this.cacheMapListener);
            if (merge && this.cacheMap != null)
            {
                newMap.merge(this.cacheMap);
            }
            this.cacheMap = newMap;
            this.cacheMap.statusListener = this.mapStatusListener;
            // Registering the interim map before the loader starts means a later getCacheMap for
            // this name finds it. startLoader does nothing if a load of this name is already
            // running.
            putCacheMap(filename, this.cacheMap);
            this.startLoader(filename);
        }

        else
        {
            // Both listeners are re-attached, so a map that was registered elsewhere, such as by
            // the loader, reports deletes and state changes to this service.
            cacheMap.deleteListener = this.cacheMapListener;
            cacheMap.statusListener = this.mapStatusListener;
            if (merge)
            {
                // The identity check stops the active map from being merged into itself when the
                // registry already holds it.
                if (this.cacheMap != null && cacheMap != this.cacheMap)
                {
                    cacheMap.merge(this.cacheMap);
                }
            }
            this.cacheMap = cacheMap;
        }

        // Set in both branches, so later downloads are stamped with this name and the next save
        // targets it.
        this.currentFilename = filename;
    }


    // Takes over a cache map loaded for merging: the current entries are merged into it,
    // it is kept under the current file name and its own file is deleted.
    private boolean mergeLoadedCache(String filename)
    {
        // The current file is excluded, because merging it into itself and then deleting its
        // stored file would lose the cache.
        if (filename != null && filename.length() > 0 && !filename.equals(this.currentFilename))
        {
            AudioCacheMap loadedMap = getCacheMap(filename);

            if (loadedMap != null)
            {
                loadedMap.deleteListener = this.cacheMapListener;
                loadedMap.statusListener = this.mapStatusListener;
                // The entries in use are merged into the loaded map before it replaces them.
                // Entries present in either map therefore survive the switch.
                if (loadedMap != this.cacheMap && this.cacheMap != null)
                {
                    loadedMap.merge(this.cacheMap);
                }
                this.cacheMap = loadedMap;
                // Re-registered under the current name, so the next save writes the merged entries
                // to the current file rather than the merged one.
                putCacheMap(this.currentFilename, this.cacheMap);

                // getFileStreamPath resolves the name inside the app's private files directory.
                // The deletion runs as a background task whose result is ignored.
                File fileStreamPath = this.getFileStreamPath(filename);
                String absolutePath = fileStreamPath.getAbsolutePath();

                if (fileStreamPath.exists())
                {
                    new FileDeleteTask(new FileDeleteTask.Callback()
                    {
                        @Override
                        public final void onComplete(boolean deleted)
                        {
                        }
                    }).execute(absolutePath);
                }

                // The flag stops a later mergeCacheFile for the same name from loading a file that
                // has just been deleted.
                markNotFound(this, filename);

                if (AudioCacheService.cacheMaps != null)
                {
                    // Dropping the old name means getCacheMap for it now returns null.
                    AudioCacheService.cacheMaps.remove(filename);
                }

                // True only when a map was registered under the name, which is what lets the
                // loader receiver stamp lastChangeTime and broadcast LOADED.
                return true;
            }
        }

        return false;
    }


    final void startLoader(String filename)
    {
        // Example: with "a" already being loaded, a second startLoader("a") does nothing, while
        // startLoader("b") starts another load and moves the guard to "b".
        if (filename != null && filename.length() > 0 && !filename.equals(this.loaderFilename))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.FILENAME", filename);

            // Set before startService, so a request that arrives while this load runs is dropped
            // by the guard above.
            this.loaderFilename = filename;

            this.startService(intent);

            // A load that has now started for the name queued in nextFilename must not be started
            // again when the running save ends.
            if (filename.equals(this.nextFilename))
            {
                this.nextFilename = "";
            }
        }
    }


    private void startSaving(String filename, AudioCacheMap cacheMap)
    {
        // Example: with a save of "a" running, startSaving("a", map) is ignored. startSaving("b",
        // map) goes ahead and moves saverFilename to "b", so later results for "a" no longer match
        // in the saver receiver.
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(this.saverFilename))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            // The map is registered under the file name before the saver starts. The same map
            // object stays reachable through getCacheMap after this service instance has gone.
            AudioCacheService.putCacheMap(filename, cacheMap);

            intent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.FILENAME", filename);

            this.saverFilename = filename;

            // ContextCompat calls startForegroundService on Android O and later and plain
            // startService before that.
            ContextCompat.startForegroundService(this, intent);
        }
    }


    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A URI already in flight is reported as accepted without starting a second download.
        if (this.isPendingDownload(fromUri))
        {
            return true;
        }

        // Returns false when there is no map, the URI is empty, or the network is unavailable. In
        // every other case a download is either already known or gets started.
        if (this.cacheMap != null)
        {
            if (fromUri != null && fromUri.length() > 0)
            {
                // With overwrite false and the entry marked downloaded, the file is checked on
                // disk. If it has gone missing, the code falls through and downloads it again.
                if (!overwrite && this.cacheMap.isDownloaded(fromUri))
                {
                    String toPath = this.cacheMap.getPath(fromUri);
                    File file = new File(toPath);

                    if (file.exists())
                    {
                        // Setting READY goes through mapStatusListener, so a STATUS_CHANGE is
                        // broadcast before ALREADY_IN_CACHE.
                        this.cacheMap.setState(fromUri, CacheItem.State.READY);
                        Intent alreadyInCacheIntent = new Intent();
                        alreadyInCacheIntent.setAction("com.prinerel.lagunarutolengkapmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                        alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        alreadyInCacheIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.FROM_URI", fromUri);
                        alreadyInCacheIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(alreadyInCacheIntent);
                        return true;
                    }
                }

                // NetworkUtils is initialised in onCreate, so this check relies on onCreate having
                // run.
                if (NetworkUtils.isAvailable())
                {
                    // QUEUED is set first, so the STATUS_CHANGE broadcast goes out before the
                    // download service is started.
                    this.cacheMap.setState(fromUri, CacheItem.State.QUEUED);
                    // The mkdirs result is not checked. It also returns false when the directory
                    // already exists.
                    new File(this.cacheMap.getDirectory()).mkdirs();
                    // The generated name is stored in the map, and TO_PATH is then read back
                    // through getPath. The downloader therefore writes to whatever path the map
                    // holds for the URI.
                    String fileName = this.cacheMap.createFileName(fromUri);
                    this.cacheMap.setPath(fromUri, fileName);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.FROM_URI", fromUri);
                    intent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.TO_PATH", this.cacheMap.getPath(fromUri));
                    intent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.AUTOPLAY", autoplay);
                    // The active cache file name travels with the request and comes back in each
                    // downloader broadcast. That is how FileDownloaderReceiver tells results for
                    // the active file from results for another one.
                    intent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                    intent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.TIMESTAMP", System.currentTimeMillis());

                    if (autoplayIntent != null)
                    {
                        intent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    intent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableTypes = new ArrayList<String>();
                    unacceptableTypes.add("text/html");
                    intent.putStringArrayListExtra("com.prinerel.lagunarutolengkapmp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                    // Counted only once a download starts: its result lowers the count again.
                    Notification notification = this.getNotificationBuilder().setContentText("").build();

                    // The count is raised before the service starts. A result broadcast that
                    // arrives for this URI then finds it counted.
                    ++this.activeDownloadCount;

                    // Every download calls startForeground with the same id that PROGRESS updates
                    // reuse, so a single notification stands for all running downloads.
                    this.startForeground(R.id.audio_download_notification, notification);
                    this.startService(intent);
                    // Marked pending only after the downloader has been started. A repeated
                    // request for the URI then returns true at the top of this method.
                    this.addPendingDownload(fromUri);
                    return true;
                }
            }
        }

        return false;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must come before any receiver registration or broadcast in this service.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtils.init(this);

        this.notificationManager = ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE));

        // Notification channels exist only from Android O. This one is low importance, hidden on
        // the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel mChannel = new NotificationChannel(
                    "audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            this.notificationManager.createNotificationChannel(mChannel);
        }

        // Replaces a missing map or the shared EMPTY instance. Status listeners are then attached
        // to a map this service owns.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY)
        {
            this.cacheMap = new AudioCacheMap(this.cacheMapListener);
        }

        this.cacheMap.statusListener = this.mapStatusListener;

        // Each receiver is created and registered only when its field is null. onDestroy
        // unregisters it and nulls the field again.
        if (this.downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("com.prinerel.lagunarutolengkapmp3.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.prinerel.lagunarutolengkapmp3.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.prinerel.lagunarutolengkapmp3.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.prinerel.lagunarutolengkapmp3.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.prinerel.lagunarutolengkapmp3.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }

        if (this.saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.prinerel.lagunarutolengkapmp3.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.prinerel.lagunarutolengkapmp3.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.prinerel.lagunarutolengkapmp3.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                // The saver guard starts out empty, the same idle value the saver receiver
                // restores after each result.
                this.saverFilename = "";
            }
        }

        if (this.loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.prinerel.lagunarutolengkapmp3.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.prinerel.lagunarutolengkapmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.prinerel.lagunarutolengkapmp3.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.prinerel.lagunarutolengkapmp3.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                // The loader guard starts out empty as well, so the first startLoader for any
                // non-empty name passes it.
                this.loaderFilename = "";
            }
        }

        if (this.updaterReceiver == null)
        {
            IntentFilter updaterFilter = new IntentFilter("com.prinerel.lagunarutolengkapmp3.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.prinerel.lagunarutolengkapmp3.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.prinerel.lagunarutolengkapmp3.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }
    }


    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder around this service, which clients use to reach
        // the AudioCacheApi methods.
        return new ServiceBinder<>(this);
    }


    @Override
    public void onDestroy()
    {
        // All receivers are unregistered first, so no late downloader, loader or saver result
        // reaches a map that is being released.
        if (this.downloaderReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saverFilename = "";
        }

        if (this.loaderReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loaderFilename = "";
        }

        if (this.updaterReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // The save runs in the separate saver service. The map stays registered through
        // startSaving, so it remains reachable after this instance has ended.
        this.saveIfChanged();
        if (this.cacheMap != null)
        {
            // Detaching the listeners stops the still-registered map from calling back into this
            // destroyed service.
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }

        this.cacheMap = null;
        super.onDestroy();
    }


    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }


    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Returning START_NOT_STICKY means the system does not recreate the service after
        // killing it just to deliver a null intent. The START action does nothing beyond the
        // onCreate setup.
        String action = intent.getAction();
        // Any action other than the five handled below falls through to START_NOT_STICKY with no
        // effect.
        if (!action.equals("com.prinerel.lagunarutolengkapmp3.AudioCache.action.START"))
        {
            if (action.equals("com.prinerel.lagunarutolengkapmp3.AudioCache.action.SAVE_CACHE"))
            {
                String filename = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.FILENAME");
                // A missing or empty FILENAME falls back to the current file name. When both are
                // empty, startSaving ignores the request.
                if ((filename == null || filename.length() == 0) && (this.currentFilename != null && this.currentFilename.length() > 0))
                {
                    filename = this.currentFilename;
                }
                // With ONLY_IF_CHANGED set and no change since the last SAVED result, nothing is
                // saved.
                boolean onlyIfChanged = intent.getBooleanExtra("com.prinerel.lagunarutolengkapmp3.extra.ONLY_IF_CHANGED", false);
                if (onlyIfChanged)
                {
                    if (!this.hasUnsavedChanges())
                    {
                        return START_NOT_STICKY;
                    }
                }
                this.saveCache(filename);
            }

            else
            {
                if (action.equals("com.prinerel.lagunarutolengkapmp3.AudioCache.action.LOAD_CACHE"))
                {
                    String filename = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.FILENAME");
                    // The same fallback as SAVE_CACHE, after which the startLoader guard applies.
                    if ((filename == null || filename.length() == 0) && (this.currentFilename != null && this.currentFilename.length() > 0))
                    {
                        filename = this.currentFilename;
                    }
                    this.startLoader(filename);
                }

                else
                {
                    if (action.equals("com.prinerel.lagunarutolengkapmp3.AudioCache.action.SET_ITEM"))
                    {
                        // nothing to do for this action
                    }

                    else
                    {
                        if (action.equals("com.prinerel.lagunarutolengkapmp3.AudioCache.action.DOWNLOAD"))
                        {
                            String fromUri = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.FROM_URI");
                            boolean overwrite = intent.getBooleanExtra("com.prinerel.lagunarutolengkapmp3.extra.OVERWRITE", false);
                            boolean autoplay = intent.getBooleanExtra("com.prinerel.lagunarutolengkapmp3.extra.AUTOPLAY", false);
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.prinerel.lagunarutolengkapmp3.extra.AUTOPLAY_INTENT");
                            // The boolean result is dropped. Callers learn the outcome from the
                            // ALREADY_IN_CACHE, STATUS_CHANGE and DOWNLOADED broadcasts.
                            this.downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
                        }

                        else
                        {
                            if (action.equals("com.prinerel.lagunarutolengkapmp3.AudioCache.action.DELETE"))
                            {
                                String fromUri = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.FROM_URI");
                                // Deleting may be refused, for example without network; in that
                                // case no broadcast is sent.
                                this.deleteCachedFile(fromUri);
                            }
                        }
                    }
                }
            }
        }
        return START_NOT_STICKY;
    }


    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind rather than onBind for clients that bind
        // again later.
        return true;
    }


    @Override
    public final boolean queueDownload(String fromUri)
    {
        // The same path as the DOWNLOAD action, with no overwrite and no autoplay.
        return this.downloadFile(fromUri, false, false, null);
    }


    @Override
    public final void setCurrentFile(String filename)
    {
        // Example: current "" with new file "a" switches with merge, so entries gathered before
        // any file was set are kept. Current "a" with "b" registers and saves "a", then switches
        // without merge. An empty name does nothing, and with no map the code goes straight to
        // switchToCache.
        if (filename.length() > 0)
        {
            if (cacheMap != null)
            {
                if (filename.equals(currentFilename))
                {
                    return;
                }

                if (currentFilename == null || currentFilename.length() <= 0)
                {
                    switchToCache(filename, true);
                    return;
                }

                // Re-registering before saving means the map stays reachable under the old name
                // even after this.cacheMap moves to the new file.
                putCacheMap(currentFilename, cacheMap);
                saveCache(currentFilename);
            }

            switchToCache(filename, false);
        }
    }


    @Override
    public final void mergeCacheFile(String filename)
    {
        // Nothing happens for a name flagged by markNotFound or for the current file.
        if (filename.length() > 0)
        {
            boolean notFound = false;

            if (filename.length() > 0)
            {
                SharedPreferences sharedPreferences = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

                if (sharedPreferences != null)
                {
                    notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
                }
            }

            if (!notFound)
            {
                if (!filename.equals(this.currentFilename))
                {
                    // The loader is started directly, not through startLoader, so loaderFilename
                    // is left alone. Results are recognised by the MERGE_AND_DELETE extra instead.
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.FILENAME", filename);
                    intent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.MERGE_AND_DELETE", true);
                    this.startService(intent);
                }
            }
        }
    }


    @Override
    public final void setItemProgress(String fromUri, int progress)
    {
        // The setters below are no-ops when there is no map. State changes go through the map, so
        // they reach mapStatusListener.
        if (this.cacheMap != null)
        {
            this.cacheMap.setProgress(fromUri, progress);
        }
    }


    @Override
    public final void setItemState(String fromUri, CacheItem.State state)
    {
        if (this.cacheMap != null)
        {
            this.cacheMap.setState(fromUri, state);
        }
    }


    @Override
    public final void setItemDownloaded(String fromUri, boolean downloaded)
    {
        if (this.cacheMap != null)
        {
            this.cacheMap.setDownloaded(fromUri, downloaded);
        }
    }


    @Override
    public final void cancelDownload(String fromUri)
    {
        if (this.cacheMap != null)
        {
            if (fromUri != null && fromUri.length() > 0)
            {
                CacheItem.State state = this.cacheMap.getState(fromUri);
                // Only QUEUED or DOWNLOADING entries can be cancelled. The entry's own state
                // changes later, when the downloader's CANCELLED broadcast arrives.
                if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING)
                {
                    Intent intent = new Intent("com.prinerel.lagunarutolengkapmp3.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.FROM_URI", fromUri);
                    intent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.TIMESTAMP", System.currentTimeMillis());
                    // The active file name is passed along with the cancel request, just as it is
                    // with the download request.
                    intent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                    this.startService(intent);
                }
            }
        }
    }


    /**
     * Returns true when the entry is downloaded, even if the deletion is still running or the path
     * is empty. Returns false without a map, a URI or network, or when the entry is not
     * downloaded.
     */
    @Override
    public final boolean deleteCachedFile(String fromUri)
    {
        if (this.cacheMap != null)
        {
            if (fromUri != null && fromUri.length() > 0)
            {
                if (NetworkUtils.isAvailable())
                {
                    if (this.cacheMap.isDownloaded(fromUri))
                    {
                        String path = this.cacheMap.getPath(fromUri);
                        if (path != null && path.length() > 0)
                        {
                            File file = new File(path);
                            // An existing file is deleted in the background. The entry is reset to
                            // not-downloaded and READY only in the callback, and only when
                            // deletion succeeded.
                            if (file.exists())
                            {
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback()
                                {
                                    @Override
                                    public final void onComplete(boolean deleted)
                                    {
                                        if (deleted)
                                        {
                                            cacheMap.setDownloaded(fromUri, false);
                                            cacheMap.setState(fromUri, CacheItem.State.READY);
                                            broadcastDeleted(fromUri, path);
                                        }

                                        else
                                        {
                                            broadcastFailed(fromUri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                task.execute(path);
                                return true;
                            }

                            // The file is already gone, so the entry is reset at once. No DELETED
                            // broadcast is sent on this path.
                            this.cacheMap.setDownloaded(fromUri, false);
                            this.cacheMap.setState(fromUri, CacheItem.State.READY);
                        }

                        return true;
                    }
                }
            }
        }

        return false;
    }


    @Override
    public final CacheItem getCacheItem(String fromUri)
    {
        CacheItem cacheItem;
        if (this.cacheMap != null)
        {
            cacheItem = this.cacheMap.getItem(fromUri);
        }
        else
        {
            // Callers always get an item, never null; CacheItem.empty() stands in when there is no
            // map.
            cacheItem = CacheItem.empty();
        }
        return cacheItem;
    }


    @Override
    public final boolean hasCacheEntry(String fromUri)
    {
        boolean result = false;
        if (this.cacheMap != null)
        {
            result = this.cacheMap.contains(fromUri);
        }

        return result;
    }


    @Override
    public final boolean isInCache(String fromUri)
    {
        boolean result = false;
        if (this.cacheMap != null)
        {
            result = this.cacheMap.isDownloaded(fromUri);
        }

        return result;
    }


    @Override
    public final String getCachePath(String fromUri)
    {
        // Returns an empty path when there is no map, not null.
        String path = "";
        if (this.cacheMap != null)
        {
            path = this.cacheMap.getPath(fromUri);
        }

        return path;
    }


    /**
     * Handles the AudioCacheUpdater's results for downloads that were recorded into a cache file
     * other than the current one. The URI comes in the KEY extra and the path in PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.prinerel.lagunarutolengkapmp3.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    String toPath = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.prinerel.lagunarutolengkapmp3.extra.AUTOPLAY", false);

                    // Autoplay fires before the bookkeeping below. A cancelled PendingIntent
                    // throws CanceledException, which is caught so the rest still runs.
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.prinerel.lagunarutolengkapmp3.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }

                            catch (PendingIntent.CanceledException e)
                            {
                                // the autoplay target was cancelled; nothing to start
                            }
                        }
                    }

                    // Only URIs still pending lower the count. Any other URI is only re-broadcast
                    // as DOWNLOADED.
                    if (AudioCacheService.this.isPendingDownload(fromUri))
                    {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);

                        if (AudioCacheService.this.pendingDownloads.isEmpty())
                        {
                            AudioCacheService.this.pendingDownloads = null;
                        }

                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

                        --AudioCacheService.this.activeDownloadCount;

                        // Example: a count of 2 drops to 1 and nothing else happens; a count of 1
                        // drops to 0, the cache is saved if changed, and stopForeground(true)
                        // removes the notification.
                        if (AudioCacheService.this.activeDownloadCount <= 0)
                        {
                            AudioCacheService.this.activeDownloadCount = 0;

                            AudioCacheService.this.saveIfChanged();

                            AudioCacheService.this.stopForeground(true);
                        }
                    }

                    else
                    {
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                    }
                }
            }

            else
            {
                String fromUri;

                if ("com.prinerel.lagunarutolengkapmp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
                {
                    // CANCELLED and ERROR from the updater send no AudioCache broadcast. They only
                    // release the pending entry and lower the count.
                    fromUri = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.KEY");

                    if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.isPendingDownload(fromUri))
                    {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);

                        if (AudioCacheService.this.pendingDownloads.isEmpty())
                        {
                            AudioCacheService.this.pendingDownloads = null;
                        }

                        --AudioCacheService.this.activeDownloadCount;
                        if (AudioCacheService.this.activeDownloadCount <= 0)
                        {
                            AudioCacheService.this.activeDownloadCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }

                else
                {
                    if ("com.prinerel.lagunarutolengkapmp3.AudioCacheUpdater.broadcast.ERROR".equals(action))
                    {
                        // The same bookkeeping as for CANCELLED just above.
                        fromUri = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.KEY");

                        if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.isPendingDownload(fromUri))
                        {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);

                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                            {
                                AudioCacheService.this.pendingDownloads = null;
                            }

                            --AudioCacheService.this.activeDownloadCount;
                            if (AudioCacheService.this.activeDownloadCount <= 0)
                            {
                                AudioCacheService.this.activeDownloadCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Handles every FileDownloader broadcast, matching each result against the active file through
     * the AUDIO_CACHE_FILENAME extra stamped in downloadFile.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.AUDIO_CACHE_FILENAME");

            // True only when the download was started under the file that is active now. A result
            // for another file still updates the active map when that map holds the URI.
            boolean current = filename != null && filename.equals(currentFilename);

            if ("com.prinerel.lagunarutolengkapmp3.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (current || cacheMap.contains(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.TO_PATH");

                        // Marking the entry as downloaded and setting DOWNLOADED fires
                        // STATUS_CHANGE, which stamps lastChangeTime so the later saveIfChanged
                        // writes the entry.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.State.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.prinerel.lagunarutolengkapmp3.extra.AUTOPLAY", false);

                        if (autoplay)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.prinerel.lagunarutolengkapmp3.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }

                                catch (PendingIntent.CanceledException e)
                                {
                                    // the autoplay target was cancelled; nothing to start
                                }
                            }
                        }

                        // This must be worked out before the URI is removed from pendingDownloads,
                        // because after removal isPendingDownload would always answer false.
                        boolean lowerCount = current || isPendingDownload(fromUri);

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Example: two downloads running, one of them finishes, and the count
                        // drops from 2 to 1, keeping the notification. The last one brings it to
                        // 0, which saves if changed and leaves the foreground state.
                        if (lowerCount)
                        {
                            activeDownloadCount = activeDownloadCount - 1;

                            if (activeDownloadCount <= 0)
                            {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // a download for another cache file is recorded by the updater service
                    if (!current)
                    {
                        // The updater is started only when the file name, URI and path are all
                        // non-empty. When the active map also holds the URI, both the update above
                        // and this hand-off happen.
                        String toPath = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.TO_PATH");

                        if (filename != null)
                        {
                            if (filename.length() > 0)
                            {
                                if (fromUri != null)
                                {
                                    if (fromUri.length() > 0)
                                    {
                                        if (toPath != null)
                                        {
                                            if (toPath.length() > 0)
                                            {
                                                Intent updaterIntent = new Intent("com.prinerel.lagunarutolengkapmp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                                                if (intent != null)
                                                {
                                                    // Every extra from the downloader, including
                                                    // AUTOPLAY and AUTOPLAY_INTENT, is copied. The three
                                                    // extras put afterwards overwrite any copied values
                                                    // with the same keys.
                                                    Bundle extras = intent.getExtras();
                                                    updaterIntent.putExtras(extras);
                                                }

                                                updaterIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.AUDIO_CACHE_FILENAME", filename);
                                                updaterIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.KEY", fromUri);
                                                updaterIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.PATH", toPath);
                                                // The updater's own SAVED, CANCELLED and ERROR
                                                // broadcasts come back to AudioCacheUpdaterReceiver.
                                                ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            else
            {
                if ("com.prinerel.lagunarutolengkapmp3.FileDownloader.broadcast.DOWNLOADING".equals(action))
                {
                    String fromUri = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0)
                    {
                        if (current || cacheMap.contains(fromUri))
                        {
                            String toPath = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.TO_PATH");
                            // The URI is marked pending here as well, so a download the downloader
                            // reports is tracked even if it did not start through downloadFile.
                            cacheMap.setState(fromUri, CacheItem.State.DOWNLOADING);
                            addPendingDownload(fromUri);
                            Intent downloadingIntent = new Intent();
                            downloadingIntent.setAction("com.prinerel.lagunarutolengkapmp3.AudioCache.broadcast.DOWNLOADING");
                            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            downloadingIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.FROM_URI", fromUri);
                            downloadingIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.TO_PATH", toPath);
                            broadcastManager.sendBroadcast(downloadingIntent);
                        }
                    }
                }

                else
                {
                    if ("com.prinerel.lagunarutolengkapmp3.FileDownloader.broadcast.PROGRESS".equals(action))
                    {
                        String fromUri = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.FROM_URI");
                        if (fromUri != null && fromUri.length() > 0)
                        {
                            // Progress for a URI that neither belongs to the active file nor is in
                            // its map leaves the notification unchanged.
                            if (!current && !cacheMap.contains(fromUri))
                            {
                                return;
                            }
                        }

                        else
                        {
                            return;
                        }

                        // Both values default to 0 when absent.
                        long progressBytes = intent.getLongExtra("com.prinerel.lagunarutolengkapmp3.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.prinerel.lagunarutolengkapmp3.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.TO_PATH");

                        // show only the file name part of the target path
                        String displayName = "";
                        if (toPath != null)
                        {
                            // A path such as "music/a.mp3" shows as
                            // "a.mp3", and a path with no separator is shown whole.
                            int separatorIndex = toPath.lastIndexOf('/');
                            if (separatorIndex < 0)
                            {
                                separatorIndex = toPath.lastIndexOf('\\');
                            }

                            if (separatorIndex >= 0)
                            {
                                displayName = toPath.substring(separatorIndex + 1);
                            }
                            else
                            {
                                displayName = toPath;
                            }
                        }

                        NotificationCompat.Builder builder = getNotificationBuilder();
                        builder = builder.setContentText(displayName);
                        // With a total of 0 (unknown or missing), setProgress(0, 0, false) shows
                        // no progress bar. With a total of 1000 and 250 received, the bar shows a
                        // quarter.
                        int maxProgress = (int) totalBytes;
                        builder = builder.setProgress(maxProgress, (int) progressBytes, false);

                        Notification notification = builder.build();

                        int notificationId = R.id.audio_download_notification;
                        // Posting with the same id that startForeground used replaces the
                        // foreground notification in place.
                        notificationManager.notify(notificationId, notification);
                    }

                    else
                    {
                        if ("com.prinerel.lagunarutolengkapmp3.FileDownloader.broadcast.CANCELLED".equals(action))
                        {
                            String fromUri = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.FROM_URI");
                            if (fromUri != null && fromUri.length() > 0)
                            {
                                if (current || cacheMap.contains(fromUri))
                                {
                                    // The CANCELLED state is announced only through the
                                    // STATUS_CHANGE that setState triggers; no separate cancel
                                    // broadcast is sent.
                                    cacheMap.setState(fromUri, CacheItem.State.CANCELLED);
                                    // The same count rule as for DOWNLOADED: results for the
                                    // active file or for pending URIs lower the count.
                                    if (current || isPendingDownload(fromUri))
                                    {
                                        if (pendingDownloads != null)
                                        {
                                            pendingDownloads.remove(fromUri);
                                            if (pendingDownloads.isEmpty())
                                            {
                                                pendingDownloads = null;
                                            }
                                        }
                                        activeDownloadCount = activeDownloadCount - 1;
                                        if (activeDownloadCount <= 0)
                                        {
                                            activeDownloadCount = 0;
                                            saveIfChanged();
                                            stopForeground(true);
                                        }
                                    }
                                }
                            }
                        }

                        else
                        {
                            if ("com.prinerel.lagunarutolengkapmp3.FileDownloader.broadcast.ERROR".equals(action))
                            {
                                String fromUri = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.FROM_URI");
                                if (fromUri != null && fromUri.length() > 0)
                                {
                                    if (current || cacheMap.contains(fromUri))
                                    {
                                        // The entry becomes ERROR before the broadcast. The
                                        // downloader's message, when present, is sent in the
                                        // ERROR_MESSAGE extra; otherwise broadcastError sends an
                                        // empty FILE.
                                        cacheMap.setState(fromUri, CacheItem.State.ERROR);
                                        String errorMessage = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.ERROR_MESSAGE");
                                        if (errorMessage != null && errorMessage.length() > 0)
                                        {
                                            Intent errorIntent = new Intent();
                                            errorIntent.setAction("com.prinerel.lagunarutolengkapmp3.AudioCache.broadcast.ERROR");
                                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                            // This broadcast carries no FILE extra. Listeners get
                                            // the URI only through the STATUS_CHANGE sent by
                                            // setState above.
                                            errorIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.ERROR_MESSAGE", errorMessage);
                                            broadcastManager.sendBroadcast(errorIntent);
                                        }
                                        else
                                        {
                                            broadcastError();
                                        }
                                        // Failed downloads release the foreground state in the
                                        // same way as finished and cancelled ones.
                                        if (current || isPendingDownload(fromUri))
                                        {
                                            if (pendingDownloads != null)
                                            {
                                                pendingDownloads.remove(fromUri);
                                                if (pendingDownloads.isEmpty())
                                                {
                                                    pendingDownloads = null;
                                                }
                                            }
                                            activeDownloadCount = activeDownloadCount - 1;
                                            if (activeDownloadCount <= 0)
                                            {
                                                activeDownloadCount = 0;
                                                saveIfChanged();
                                                stopForeground(true);
                                            }
                                        }
                                    }
                                }
                            }

                            else
                            {
                                // Actions outside the five registered ones are ignored.
                                return;
                            }
                        }
                    }
                }
            }


        }
    }

    /**
     * Handles AudioCacheLoader results. Merge loads are told apart from plain loads by the
     * MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.prinerel.lagunarutolengkapmp3.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.FILENAME");

                if (filename != null && filename.length() > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.prinerel.lagunarutolengkapmp3.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete)
                    {
                        // A merge that found no registered map under the name sends no LOADED
                        // broadcast. loaderFilename is left unchanged because merge loads never
                        // set it.
                        if (AudioCacheService.this.mergeLoadedCache(filename))
                        {
                            // The merged entries exist only in memory until saved, so the change
                            // stamp makes the next saveIfChanged write them.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    }
                    else
                    {
                        // A plain load for a file that is no longer current is not adopted.
                        if (filename.equals(currentFilename))
                        {
                            // With merge set, the map the loader registered under this name
                            // absorbs the interim map that switchToCache created, then becomes
                            // active.
                            switchToCache(filename, true);
                            if (filename.equals(nextFilename))
                            {
                                nextFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Clearing the guard lets a later LOAD_CACHE for this name start a new
                            // load.
                            loaderFilename = "";
                        }
                    }
                }

            }

            else
            {
                if ("com.prinerel.lagunarutolengkapmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action))
                {
                    String filename = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.FILENAME");

                    // Only the load tracked in loaderFilename is reported as cancelled.
                    if (filename != null && filename.equals(AudioCacheService.this.loaderFilename))
                    {
                        broadcastCancelled(filename);
                        loaderFilename = "";
                    }
                }

                else
                {
                    if ("com.prinerel.lagunarutolengkapmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
                    {
                        String filename = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.FILENAME");

                        boolean mergeAndDelete = intent.getBooleanExtra("com.prinerel.lagunarutolengkapmp3.extra.MERGE_AND_DELETE", false);

                        if (mergeAndDelete)
                        {
                            // A missing merge source is flagged so that later mergeCacheFile calls
                            // for it start no load. Flagging a null or empty name has no effect.
                            markNotFound(AudioCacheService.this, filename);
                        }
                        else
                        {
                            // A missing file for the tracked plain load is reported as a generic
                            // ERROR and frees the guard.
                            if (filename != null && filename.equals(AudioCacheService.this.loaderFilename))
                            {
                                broadcastError();
                                loaderFilename = "";
                            }
                        }
                    }

                    else
                    {
                        if ("com.prinerel.lagunarutolengkapmp3.AudioCacheLoader.broadcast.ERROR".equals(action))
                        {
                            String filename = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.FILENAME");

                            boolean mergeAndDelete = intent.getBooleanExtra("com.prinerel.lagunarutolengkapmp3.extra.MERGE_AND_DELETE", false);

                            // Errors from merge loads are dropped without a broadcast or a flag,
                            // so a later mergeCacheFile may retry that file.
                            if (!mergeAndDelete)
                            {
                                if (filename != null && filename.equals(AudioCacheService.this.loaderFilename))
                                {
                                    broadcastError();
                                    loaderFilename = "";
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Handles AudioCacheSaver results. Each result is acted on only when its FILENAME equals
     * saverFilename, so results of a save that a newer one replaced are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String filename;

            if ("com.prinerel.lagunarutolengkapmp3.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                filename = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.FILENAME");
                if (filename != null && filename.equals(saverFilename))
                {
                    // This stamp is what hasUnsavedChanges compares against. Changes stamped after
                    // it still count as unsaved.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.prinerel.lagunarutolengkapmp3.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    saverFilename = "";
                    // After any saver result the guard is cleared and a queued nextFilename is
                    // loaded. A load for a new file therefore starts only after the previous
                    // file's save has ended.
                    if (nextFilename != null && nextFilename.length() > 0)
                    {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }

            else
            {
                if ("com.prinerel.lagunarutolengkapmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action))
                {
                    filename = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.FILENAME");
                    if (filename != null && filename.equals(saverFilename))
                    {
                        // A cancelled save leaves lastSaveTime unchanged, so the changes still
                        // count as unsaved.
                        broadcastCancelled(filename);
                        saverFilename = "";
                        if (nextFilename != null && nextFilename.length() > 0)
                        {
                            startLoader(nextFilename);
                            nextFilename = "";
                        }
                    }
                }

                else
                {
                    if ("com.prinerel.lagunarutolengkapmp3.AudioCacheSaver.broadcast.ERROR".equals(action))
                    {
                        filename = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.FILENAME");
                        if (filename != null && filename.equals(saverFilename))
                        {
                            // A failed save also leaves lastSaveTime unchanged and is reported as
                            // a generic ERROR before the queued load starts.
                            broadcastError();
                            saverFilename = "";
                            if (nextFilename != null && nextFilename.length() > 0)
                            {
                                startLoader(nextFilename);
                                nextFilename = "";
                            }
                        }
                    }
                }
            }
        }
    }
}
