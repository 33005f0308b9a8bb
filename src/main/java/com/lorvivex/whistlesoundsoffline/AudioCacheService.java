/*
 * Runs an Android service, both bound and started by intents, that keeps an in-memory map of
 * cached audio items for one current cache file and hands file work to other services.
 * AudioCacheLoader reads a cache file, AudioCacheSaver writes one, FileDownloader fetches audio,
 * and AudioCacheUpdater records a finished download in a cache file that is no longer current.
 * Those services reply with local broadcasts, which four inner receivers turn into map updates and
 * this service's own AudioCache.broadcast.* intents. savingFilename, loadingFilename and
 * queuedFilename drop a repeated save or load of the same file and hold a load back until a save
 * of that file replies. Downloads keep the service in the foreground, counted by activeDownloads
 * and tracked by URI in pendingDownloads; once the count reaches zero, unsaved changes are saved
 * and the foreground state ends.
 */
package com.lorvivex.whistlesoundsoffline;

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

/**
 * Serves AudioCacheApi both to clients bound through onBind, which wraps this instance in a
 * ServiceBinder, and to intents handled by onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Prefix of every action and extra key built in this class; the services and receivers on the
     * other side must use the same strings.
     */
    private static final String PACKAGE = "com.lorvivex.whistlesoundsoffline";
    /**
     * SharedPreferences file that holds the "notfound_" plus file name flags written by
     * markNotFound and read by requestMerge.
     */
    private static final String PREFS_REGISTRY = "AudioCacheService";

    /**
     * Static, so it outlives any one service instance and findMap can reach it without a service
     * reference; null until the first registerMap call creates it.
     */
    private static Map<String, AudioCacheMap> cacheRegistry = null;

    /**
     * An empty name means no cache file is current yet; setCurrentFile then switches with merge
     * set, so items gathered before a file was chosen are kept.
     */
    private String currentFilename = "";
    /**
     * Set by startSaver and reset to "" by each matching saver reply; startSaver drops a request
     * for this name, and startLoader queues a load of it. It is null until onCreate sets it to "".
     */
    private String savingFilename;
    /**
     * Set when a normal load starts and reset to "" by its LOADED, CANCELLED, FILE_NOT_FOUND or
     * ERROR reply; loads started by requestMerge leave it untouched.
     */
    private String loadingFilename;
    /**
     * A load waiting for the save of the same file; the saver receiver starts it once that save's
     * SAVED, CANCELLED or ERROR reply arrives.
     */
    private String queuedFilename = "";

    /**
     * Passed to each map this service creates and set again on each registered map it adopts, so
     * delete results from the map come back here.
     */
    private AudioCacheMap.CacheEventListener mapListener = new AudioCacheMap.CacheEventListener() {
        @Override
        public final void onDeleteResult(String uri, String path, boolean result) {
            if (result) {
                sendDeleted(uri, path);
            } else {
                // The failure message is the string resource formatted with the file path.
                sendErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Package-private so the inner receivers can use it; onCreate replaces it when it is null or
     * the shared default map, and onDestroy sets it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Optional second listener, called after the broadcast when it is set.
     */
    private StatusListener listener;
    /**
     * Set in onCreate; every send and receiver registration goes through it, so these broadcasts
     * stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Attached to the map in use; each status change of any item is stamped and broadcast as
     * STATUS_CHANGE.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheItemStatus status) {
            // This stamp is what makes hasChanges true, so saveIfChanged and ONLY_IF_CHANGED saves
            // notice the change.
            lastChangeTime = System.currentTimeMillis();

            Intent statusIntent = new Intent();
            // One builder is reused for every key: setLength(0) empties it before the next suffix,
            // so each key is PACKAGE followed by one suffix only.
            StringBuilder action = new StringBuilder();
            action.append(PACKAGE);
            action.append(".AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.setAction(action.toString());
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

            action.setLength(0);
            action.append(PACKAGE);
            action.append(".extra.STATUS");
            // The status travels as its enum constant name, so a receiver can turn it back with
            // valueOf.
            statusIntent.putExtra(action.toString(), status.name());

            action.setLength(0);
            action.append(PACKAGE);
            action.append(".extra.FILE");
            statusIntent.putExtra(action.toString(), uri);
            broadcastManager.sendBroadcast(statusIntent);

            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    };
    /**
     * Each receiver field is non-null exactly while registered: onCreate creates and registers one
     * only when the field is null, and onDestroy unregisters it and clears the field.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Milliseconds from System.currentTimeMillis; compared with lastSaveTime by hasChanges.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Stamped when a save starts; copied into lastSaveTime only by a SAVED reply for the file
     * being saved.
     */
    private long saveStartTime;
    /**
     * URIs whose download was started or reported DOWNLOADING and has not yet finished; null
     * rather than empty when nothing is pending, so isPending has to check for null.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update changes the same notification rather than
     * making a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of open foreground holds, raised in download and lowered by finishDownload, which
     * never lets it go below zero.
     */
    private int activeDownloads;

    /**
     * Passes a finished download for a cache file that is no longer current to AudioCacheUpdater,
     * whose SAVED, CANCELLED or ERROR reply is handled by AudioCacheUpdaterReceiver. A null or
     * empty file name, URI or path means nothing is started.
     */
    private void startUpdater(String filename, String uri, String path, Intent intent) {
        if (filename == null
                || filename.isEmpty()
                || uri == null
                || uri.isEmpty()
                || path == null
                || path.isEmpty()) {
            return;
        }

        Intent updaterIntent = new Intent(
                PACKAGE + ".AudioCacheUpdater.action.SET_DOWNLOADED",
                null,
                getApplicationContext(),
                AudioCacheUpdater.class);

        // The given intent's extras are copied first, so the three puts below replace any extra
        // with the same key.
        if (intent != null) {
            Bundle extras = intent.getExtras();
            updaterIntent.putExtras(extras);
        }

        StringBuilder action = new StringBuilder();
        action.append(PACKAGE);
        action.append(".extra.AUDIO_CACHE_FILENAME");
        updaterIntent.putExtra(action.toString(), filename);

        action.setLength(0);
        action.append(PACKAGE);
        action.append(".extra.KEY");
        updaterIntent.putExtra(action.toString(), uri);

        action.setLength(0);
        action.append(PACKAGE);
        action.append(".extra.PATH");
        updaterIntent.putExtra(action.toString(), path);
        // On Android O and later a service started this way must call startForeground soon after
        // starting; ContextCompat uses plain startService on older versions.
        ContextCompat.startForegroundService(this, updaterIntent);
    }

    /**
     * Maps a cache file name to its map; a null map removes the entry, and a null or empty name is
     * ignored.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename == null
                || filename.length() <= 0) {
            return;
        }
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (cacheRegistry != null) {
            if (map != null) {
                cacheRegistry.put(filename, map);
            } else {
                cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or when none is
     * registered under the name.
     */
    public static AudioCacheMap findMap(String filename) {
        if (filename == null
                || filename.length() <= 0
                || cacheRegistry == null) {
            return null;
        }
        return cacheRegistry.get(filename);
    }

    /**
     * Saves the map in use under currentFilename; startSaver ignores the call while
     * currentFilename is empty.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Writes a true flag under "notfound_" plus the file name, after which requestMerge returns
     * early for that file; nothing in this class clears the flag. apply() writes the preference in
     * the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null
                || filename.length() <= 0) {
            return;
        }
        StringBuilder key = new StringBuilder();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_REGISTRY, MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        key.setLength(0);
        key.append("notfound_");
        key.append(filename);
        editor.putBoolean(key.toString(), true);
        editor.apply();
    }

    /**
     * The map is registered under the name before the saver starts, since the intent carries only
     * the file name; findMap(filename) returns this map while the save runs.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename == null
                || filename.length() <= 0
                || cacheMap == null) {
            return;
        }
        // A second request for the name already being saved is dropped, not queued. A different
        // name replaces savingFilename, so the earlier save's reply no longer matches and the
        // saver receiver ignores it.
        if (!filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, cacheMap);

            StringBuilder action = new StringBuilder();
            action.append(PACKAGE);
            action.append(".extra.FILENAME");
            intent.putExtra(action.toString(), filename);
            savingFilename = filename;
            // The start time, not the finish time, becomes lastSaveTime on success, so changes
            // made while saving still count as unsaved.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private void switchCache(String filename, boolean merge) {
        // A registered map is reused; otherwise a fresh empty map (or, with merge set, the map in
        // use, so its items are kept) is installed and registered at once and filled later by the
        // loader, whose LOADED broadcast calls back here with merge set.
        AudioCacheMap newCache = findMap(filename);
        if (newCache == null) {
            if (!merge || cacheMap == null) {
                cacheMap = new AudioCacheMap(mapListener);
            }
            // The fresh or merged map gets the status listener here; a map made by the constructor
            // above already has mapListener.
            cacheMap.statusListener = statusListener;
            registerMap(filename, cacheMap);
            startLoader(filename);
        } else {
            // Both listeners are set again because onDestroy of an earlier instance clears them on
            // every registered map.
            newCache.eventListener = mapListener;
            newCache.statusListener = statusListener;
            if (merge) {
                // mergeFrom runs only when a map is in use and differs from the registered one; a
                // map is never merged with itself.
                if (cacheMap != null && newCache != cacheMap) {
                    newCache.mergeFrom(cacheMap);
                }
            }
            cacheMap = newCache;
        }
        // Set last in both branches; if the current file changes again before the loader replies,
        // the LOADED handler sees a different currentFilename and ignores the reply.
        currentFilename = filename;
    }

    private boolean hasChanges() {
        // lastChangeTime is set on every status change and after each load or merge, while
        // lastSaveTime takes the time the save started, and only when the saver reports SAVED for
        // the file being saved, so a change made during a save still counts as unsaved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Handles a LOADED reply for a merge load: the map registered under the other file's name
     * takes the place of the map in use, after mergeFrom with the map in use, and the other file
     * is deleted, flagged not found and unregistered. Returns false for a null or empty name, for
     * the current file, or when no map is registered under the name.
     */
    private boolean mergeCache(String filename) {
        if (filename == null
                || filename.length() <= 0) {
            return false;
        }
        if (filename.equals(currentFilename)) {
            return false;
        }
        AudioCacheMap oldCache = findMap(filename);
        if (oldCache == null) {
            return false;
        }
        if (oldCache != null) {
            oldCache.eventListener = mapListener;
            oldCache.statusListener = statusListener;
            if (oldCache != cacheMap) {
                if (cacheMap != null) {
                    oldCache.mergeFrom(cacheMap);
                }
            }
            cacheMap = oldCache;
            // Registering under currentFilename makes findMap and the next save of the current
            // file use the merged map.
            registerMap(currentFilename, cacheMap);
        }
        // getFileStreamPath resolves the name inside the app's private files directory.
        File file = getFileStreamPath(filename);
        String path = file.getAbsolutePath();
        if (file.exists()) {
            // The merged cache file is deleted; the result is not used.
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean result) {
                }
            }).execute(new String[]{path});
        }
        // Flagging the file means a later requestMerge for it returns without starting a loader.
        markNotFound(this, filename);

        // Only the other file's name leaves the registry; the same map object stays registered
        // under currentFilename.
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry != null) {
                cacheRegistry.remove(filename);
            }
        }
        return true;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later;
     * setOnlyAlertOnce keeps repeated progress updates from alerting again, and setOngoing keeps
     * the notification from being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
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
     * Removing a URI that is not pending does nothing; the set is dropped once empty, which
     * isPending treats as nothing pending.
     */
    private void removePending(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    private void finishDownload() {
        // Every download() call past the pending check raises activeDownloads and calls
        // startForeground; its early returns and each completion, cancel or error path must call
        // this once so the count returns to zero and the service leaves the foreground.
        --activeDownloads;
        // Clamping to zero means extra calls, such as a DOWNLOADED reply for the current file that
        // was not pending, cannot push the count below zero; the next download then starts from
        // one.
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            // Saving before leaving the foreground writes status changes made during the
            // downloads; stopForeground(true) also removes the notification.
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns the part after the last '/', or after the last '\\' when there is no '/'. For
     * example "/data/files/a.mp3" gives "a.mp3", "a.mp3" is returned as it is, a trailing slash
     * gives "" and null gives "".
     */
    private static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        String fileName = path;
        int slash = fileName.lastIndexOf('/');
        if (slash < 0) {
            slash = fileName.lastIndexOf('\\');
        }
        if (slash >= 0) {
            fileName = fileName.substring(slash + 1);
        }
        return fileName;
    }

    /**
     * Saves the map in use under the given name, which may differ from currentFilename when
     * SAVE_CACHE names another file.
     */
    private void saveCache(String filename) {
        startSaver(filename, this.cacheMap);
    }

    /**
     * ArraySet keeps one entry per URI, so adding the same URI again from download and from a
     * DOWNLOADING reply leaves a single entry.
     */
    private void addPending(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Generic ERROR broadcast with an empty FILE extra and no message; sent for failed loads and
     * saves and for download errors without a message.
     */
    final void sendError() {
        StringBuilder action = new StringBuilder();
        Intent errorIntent = new Intent();
        action.append(PACKAGE);
        action.append(".AudioCache.broadcast.ERROR");
        errorIntent.setAction(action.toString());
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        action.setLength(0);
        action.append(PACKAGE);
        action.append(".extra.FILE");
        errorIntent.putExtra(action.toString(), "");
        this.broadcastManager.sendBroadcast(errorIntent);
    }

    final void startLoader(String filename) {
        if (filename == null
                || filename.length() <= 0) {
            return;
        }
        // A second request for the file already loading is dropped.
        if (filename.equals(this.loadingFilename)) {
            return;
        }
        // A load of the file being saved waits for the saver's reply.
        if (filename.equals(this.savingFilename)) {
            this.queuedFilename = filename;
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        StringBuilder action = new StringBuilder();
        action.append(PACKAGE);
        action.append(".extra.FILENAME");
        intent.putExtra(action.toString(), filename);
        // loadingFilename is set before the loader starts, so a request for the same file made
        // right after is dropped; unlike the saver, the loader is started with plain startService.
        loadingFilename = filename;
        startService(intent);
        // When this load was the queued one, for example when the saver receiver starts it, the
        // queue is cleared.
        if (filename.equals(this.queuedFilename)) {
            this.queuedFilename = "";
        }
    }

    /**
     * Each API method that reads or changes items passes the call to the map in use and does
     * nothing, or returns a default, after onDestroy has cleared the map.
     */
    @Override
    public final void setProgress(String uri, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(uri, progress);
        }
    }

    @Override
    public final void setItemStatus(String uri, CacheItem.CacheItemStatus status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(uri, status);
        }
    }

    /**
     * Uses the same FROM_URI and TO_PATH keys as the intents sent to FileDownloader.
     */
    final void sendDownloaded(String uri, String filePath) {
        StringBuilder action = new StringBuilder();
        Intent downloadedIntent = new Intent();
        action.append(PACKAGE);
        action.append(".AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.setAction(action.toString());
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        action.setLength(0);
        action.append(PACKAGE);
        action.append(".extra.FROM_URI");
        downloadedIntent.putExtra(action.toString(), uri);

        action.setLength(0);
        action.append(PACKAGE);
        action.append(".extra.TO_PATH");
        downloadedIntent.putExtra(action.toString(), filePath);

        this.broadcastManager.sendBroadcast(downloadedIntent);
    }

    @Override
    public final void setItemFlag(String uri, boolean cached) {
        if (this.cacheMap != null) {
            this.cacheMap.setFlag(uri, cached);
        }
    }

    /**
     * Returns true when the URI is already pending, its cached file exists, or a download was
     * started; returns false with no map, a null or empty URI, or no network.
     */
    @Override
    public final boolean download(String uri, boolean overwrite, boolean autoPlay, PendingIntent pendingIntent) {
        // An already pending URI returns at once, without a second foreground hold or a second
        // download.
        if (isPending(uri)) {
            return true;
        }
        // Empty content text replaces any file name left by an earlier progress update.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Foreground is entered before the checks below; the returns for an item already in cache,
        // no network or an empty URI call finishDownload, so activeDownloads falls back at once.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        boolean alreadyInCache = false;
        if (this.cacheMap != null
                && uri != null
                && uri.length() > 0) {
            // Only a cache entry whose file still exists counts as cached; when the file is gone
            // the item is downloaded again, and overwrite set skips the check.
            if (!overwrite && this.cacheMap.isInCache(uri)) {
                String path = this.cacheMap.getPath(uri);
                File file = new File(path);
                if (file.exists()) {
                    // Setting READY goes through the status listener, so it also stamps
                    // lastChangeTime and broadcasts STATUS_CHANGE.
                    this.cacheMap.setStatus(uri, CacheItem.CacheItemStatus.READY);
                    Intent downloadedIntent = new Intent();
                    StringBuilder action = new StringBuilder();
                    action.append(PACKAGE);
                    action.append(".AudioCache.broadcast.ALREADY_IN_CACHE");
                    downloadedIntent.setAction(action.toString());
                    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    action.setLength(0);
                    action.append(PACKAGE);
                    action.append(".extra.FROM_URI");
                    downloadedIntent.putExtra(action.toString(), uri);

                    action.setLength(0);
                    action.append(PACKAGE);
                    action.append(".extra.TO_PATH");
                    downloadedIntent.putExtra(action.toString(), path);

                    this.broadcastManager.sendBroadcast(downloadedIntent);
                    finishDownload();
                    return true;
                }
            }
            if (NetworkState.isConnected()) {
                File cacheDirectory;
                // QUEUED is set before the path exists; mkdirs creates the cache directory if
                // needed and its result is not checked.
                this.cacheMap.setStatus(uri, CacheItem.CacheItemStatus.QUEUED);
                cacheDirectory = new File(this.cacheMap.getDirectory());
                cacheDirectory.mkdirs();

                // The new path is stored in the map and then read back through getPath for the
                // TO_PATH extra.
                String path = this.cacheMap.createPath(uri);
                this.cacheMap.setPath(uri, path);
                Intent downloadIntent = new Intent(this, FileDownloader.class);

                StringBuilder action = new StringBuilder();
                action.append(PACKAGE);
                action.append(".extra.FROM_URI");
                downloadIntent.putExtra(action.toString(), uri);

                action.setLength(0);
                action.append(PACKAGE);
                action.append(".extra.TO_PATH");
                downloadIntent.putExtra(action.toString(), this.cacheMap.getPath(uri));

                action.setLength(0);
                action.append(PACKAGE);
                action.append(".extra.ACCEPT_HEADER");
                downloadIntent.putExtra(action.toString(), "audio/*");

                action.setLength(0);
                action.append(PACKAGE);
                action.append(".extra.AUTOPLAY");
                downloadIntent.putExtra(action.toString(), autoPlay);

                action.setLength(0);
                action.append(PACKAGE);
                action.append(".extra.AUDIO_CACHE_FILENAME");
                // Tags the download with the cache file current now; FileDownloaderReceiver
                // compares it with currentFilename on each reply, and a mismatch sends a
                // DOWNLOADED result to startUpdater.
                downloadIntent.putExtra(action.toString(), this.currentFilename);

                action.setLength(0);
                action.append(PACKAGE);
                action.append(".extra.TIMESTAMP");
                // Wall-clock time the request was built, in milliseconds.
                downloadIntent.putExtra(action.toString(), System.currentTimeMillis());

                if (pendingIntent != null) {
                    action.setLength(0);
                    action.append(PACKAGE);
                    action.append(".extra.AUTOPLAY_INTENT");
                    downloadIntent.putExtra(action.toString(), pendingIntent);
                }

                action.setLength(0);
                action.append(PACKAGE);
                action.append(".extra.OVERWRITE");
                downloadIntent.putExtra(action.toString(), alreadyInCache);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");

                action.setLength(0);
                action.append(PACKAGE);
                action.append(".extra.UNACCEPTABLE_MIME_TYPES");
                downloadIntent.putStringArrayListExtra(action.toString(), unacceptableTypes);
                startService(downloadIntent);
                // The URI becomes pending only after the service is started; the foreground hold
                // taken above is released by finishDownload when a reply for it arrives.
                addPending(uri);
                return true;
            }
        }
        // Reached with no map, an empty URI or no network, and also when a cached entry's file is
        // missing while offline; the hold taken above is released at once.
        finishDownload();
        return alreadyInCache;
    }

    /**
     * Sent from the map's delete callback and from deleteItem once a file is gone.
     */
    final void sendDeleted(String uri, String filePath) {
        Intent deletedIntent = new Intent();
        StringBuilder action = new StringBuilder();
        action.append(PACKAGE);
        action.append(".AudioCache.broadcast.DELETED");
        deletedIntent.setAction(action.toString());
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        action.setLength(0);
        action.append(PACKAGE);
        action.append(".extra.FROM_URI");
        deletedIntent.putExtra(action.toString(), uri);

        action.setLength(0);
        action.append(PACKAGE);
        action.append(".extra.TO_PATH");
        deletedIntent.putExtra(action.toString(), filePath);

        this.broadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Asks AudioCacheLoader to read another cache file with MERGE_AND_DELETE set; its LOADED reply
     * makes mergeCache fold that file into the map in use and delete it. The name must not be
     * null, and files flagged not found or equal to currentFilename are skipped.
     */
    @Override
    public final void requestMerge(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        boolean notFound = false;
        if (filename.length() > 0) {
            StringBuilder key = new StringBuilder();
            SharedPreferences prefs = getSharedPreferences(PREFS_REGISTRY, MODE_PRIVATE);
            if (prefs != null) {
                key.append("notfound_");
                key.append(filename);
                notFound = prefs.getBoolean(key.toString(), false);
            }
        }
        if (notFound) {
            return;
        }
        if (filename.equals(currentFilename)) {
            return;
        }
        // Unlike startLoader, this leaves loadingFilename and the save queue untouched, so a merge
        // load can run alongside a normal load or a save.
        Intent intent = new Intent(this, AudioCacheLoader.class);
        StringBuilder action = new StringBuilder();
        action.append(PACKAGE);
        action.append(".extra.FILENAME");
        intent.putExtra(action.toString(), filename);
        action.setLength(0);
        action.append(PACKAGE);
        action.append(".extra.MERGE_AND_DELETE");
        intent.putExtra(action.toString(), true);
        startService(intent);
    }

    /**
     * ERROR broadcast carrying a message and the URI under FILE.
     */
    final void sendErrorMessage(String uri, String outMsg) {
        StringBuilder action = new StringBuilder();
        Intent errorIntent = new Intent();
        action.append(PACKAGE);
        action.append(".AudioCache.broadcast.ERROR");
        errorIntent.setAction(action.toString());
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        action.setLength(0);
        action.append(PACKAGE);
        action.append(".extra.ERROR_MESSAGE");
        errorIntent.putExtra(action.toString(), outMsg);

        action.setLength(0);
        action.append(PACKAGE);
        action.append(".extra.FILE");
        errorIntent.putExtra(action.toString(), uri);

        this.broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Four cases: with no map in use, switches without merging; for the current name, does
     * nothing; with no current name, switches with merge so earlier items are kept; otherwise
     * saves the current file, then switches without merging. The name must not be null.
     */
    @Override
    public final void setCurrentFile(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        if (this.cacheMap == null) {
            this.switchCache(filename, false);
            return;
        }
        if (filename.equals(this.currentFilename)) {
            return;
        }
        if (this.currentFilename == null
                || this.currentFilename.length() <= 0) {
            this.switchCache(filename, true);
            return;
        }
        // Registering here keeps the old map findable under its name even when startSaver drops
        // the request because that file is already being saved, so a later switch back finds it.
        AudioCacheService.registerMap(this.currentFilename, this.cacheMap);
        this.saveCache(this.currentFilename);
        // The save of the old map runs while switchCache installs the new one; the old map object
        // stays registered under its name.
        this.switchCache(filename, false);
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPending(String uri) {
        return this.pendingDownloads != null && uri != null && this.pendingDownloads.contains(uri);
    }

    /**
     * Downloads without overwriting a cached file, without autoplay and without a PendingIntent.
     */
    @Override
    public final boolean downloadFile(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING item can be cancelled; the status change and the release of the
     * foreground hold come later, from FileDownloader's CANCELLED reply.
     */
    @Override
    public final void cancelDownload(String uri) {
        if (this.cacheMap == null
                || uri == null
                || uri.length() <= 0) {
            return;
        }
        CacheItem.CacheItemStatus itemStatus = this.cacheMap.getStatus(uri);
        boolean canDo = itemStatus == CacheItem.CacheItemStatus.QUEUED
                || itemStatus == CacheItem.CacheItemStatus.DOWNLOADING;
        if (!canDo) {
            return;
        }
        StringBuilder action = new StringBuilder();
        action.append(PACKAGE);
        action.append(".FileDownloader.action.CANCEL");
        Intent cancelIntent = new Intent(
                action.toString(),
                null,
                getApplicationContext(),
                FileDownloader.class);

        action.setLength(0);
        action.append(PACKAGE);
        action.append(".extra.FROM_URI");
        cancelIntent.putExtra(action.toString(), uri);

        action.setLength(0);
        action.append(PACKAGE);
        action.append(".extra.TIMESTAMP");
        cancelIntent.putExtra(action.toString(), System.currentTimeMillis());

        action.setLength(0);
        action.append(PACKAGE);
        action.append(".extra.AUDIO_CACHE_FILENAME");
        cancelIntent.putExtra(action.toString(), this.currentFilename);
        startService(cancelIntent);
    }

    /**
     * Returns false with no map, an empty URI, no network, or an item not in cache. Returns true
     * when the path is empty (nothing done), when the file is already gone (map updated at once),
     * or when an asynchronous delete was started, whose result arrives later through the callback.
     */
    @Override
    public final boolean deleteItem(final String uri) {
        if (cacheMap == null
                || uri == null
                || uri.length() <= 0
                || !NetworkState.isConnected()
                || !cacheMap.isInCache(uri)) {
            return false;
        }

        final String filePath = cacheMap.getPath(uri);
        if (filePath == null
                || filePath.length() <= 0) {
            return true;
        }
        File file = new File(filePath);

        // With the file already gone the map is updated without a DELETED broadcast.
        if (!file.exists()) {
            cacheMap.setFlag(uri, false);
            cacheMap.setStatus(uri, CacheItem.CacheItemStatus.READY);
            return true;
        }

        // On success the flag is cleared and READY set before DELETED is broadcast; on failure
        // only an ERROR message goes out and the item stays flagged.
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    cacheMap.setFlag(uri, false);
                    cacheMap.setStatus(uri, CacheItem.CacheItemStatus.READY);
                    sendDeleted(uri, filePath);
                } else {
                    sendErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
                }
            }
        }).execute(new String[]{filePath});
        return true;
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is in use.
     */
    @Override
    public final CacheItem getItem(String uri) {
        if (this.cacheMap == null) {
            return CacheItem.empty();
        }
        return this.cacheMap.getItem(uri);
    }

    @Override
    public final boolean hasItem(String uri) {
        if (this.cacheMap == null) {
            return false;
        }
        return this.cacheMap.hasItem(uri);
    }

    @Override
    public final boolean isInCache(String uri) {
        if (this.cacheMap == null) {
            return false;
        }
        return this.cacheMap.isInCache(uri);
    }

    @Override
    public final String getCachePath(String uri) {
        // An empty string, not null, when no map is in use.
        if (this.cacheMap == null) {
            return "";
        }
        return this.cacheMap.getPath(uri);
    }

    /**
     * Sent after a normal or merge load has been applied to the map in use.
     */
    final void sendLoaded(String filename) {
        StringBuilder action = new StringBuilder();
        Intent loadedIntent = new Intent();
        action.append(PACKAGE);
        action.append(".AudioCache.broadcast.LOADED");
        loadedIntent.setAction(action.toString());
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        action.setLength(0);
        action.append(PACKAGE);
        action.append(".extra.FILENAME");
        loadedIntent.putExtra(action.toString(), filename);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Used by both the loader and saver receivers, with the file name under FILENAME.
     */
    final void sendCancelled(String filename) {
        StringBuilder action = new StringBuilder();
        Intent cancelledIntent = new Intent();
        action.append(PACKAGE);
        action.append(".AudioCache.broadcast.CANCELLED");
        cancelledIntent.setAction(action.toString());
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);

        action.setLength(0);
        action.append(PACKAGE);
        action.append(".extra.FILENAME");
        cancelledIntent.putExtra(action.toString(), filename);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first, because every receiver registered below goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the id matches the one
        // getNotificationBuilder uses, and low importance keeps the download notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Listeners are attached only to a map owned by this service, never to
        // AudioCacheMap.defaultMap.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.defaultMap) {
            this.cacheMap = new AudioCacheMap(this.mapListener);
        }
        this.cacheMap.statusListener = this.statusListener;
        if (this.downloaderReceiver == null) {
            StringBuilder action = new StringBuilder();
            // Each filter lists the reply actions its receiver checks in onReceive.
            IntentFilter downloaderFilter = new IntentFilter(PACKAGE + ".FileDownloader.broadcast.DOWNLOADED");
            action.append(PACKAGE);
            action.append(".FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction(action.toString());
            action.setLength(0);
            action.append(PACKAGE);
            action.append(".FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction(action.toString());
            action.setLength(0);
            action.append(PACKAGE);
            action.append(".FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction(action.toString());
            action.setLength(0);
            action.append(PACKAGE);
            action.append(".FileDownloader.broadcast.ERROR");
            downloaderFilter.addAction(action.toString());
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                broadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }
        if (this.saverReceiver == null) {
            StringBuilder action = new StringBuilder();
            IntentFilter saverFilter = new IntentFilter(PACKAGE + ".AudioCacheSaver.broadcast.SAVED");
            action.append(PACKAGE);
            action.append(".AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction(action.toString());

            action.setLength(0);
            action.append(PACKAGE);
            action.append(".AudioCacheSaver.broadcast.ERROR");
            saverFilter.addAction(action.toString());
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                // Replaces the initial null with "", the value the rest of the class uses for no
                // save running.
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            StringBuilder action = new StringBuilder();
            IntentFilter loaderFilter = new IntentFilter(PACKAGE + ".AudioCacheLoader.broadcast.LOADED");
            action.append(PACKAGE);
            action.append(".AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction(action.toString());

            action.setLength(0);
            action.append(PACKAGE);
            action.append(".AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction(action.toString());

            action.setLength(0);
            action.append(PACKAGE);
            action.append(".AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addAction(action.toString());
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                // Replaces the initial null with "", the value the rest of the class uses for no
                // load running.
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            StringBuilder action = new StringBuilder();
            IntentFilter updaterFilter = new IntentFilter(PACKAGE + ".AudioCacheUpdater.broadcast.SAVED");
            action.append(PACKAGE);
            action.append(".AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction(action.toString());

            action.setLength(0);
            action.append(PACKAGE);
            action.append(".AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addAction(action.toString());
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so replies from saves, loads or downloads still
        // running are no longer handled by this instance.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // A final save is started while the map is still attached; listeners are detached
        // afterwards from it and from every registered map, so no map, though it may stay in the
        // registry, still reaches this service.
        saveIfChanged();
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.eventListener = null;
        }
        if (cacheRegistry != null) {
            for (AudioCacheMap map : cacheRegistry.values()) {
                map.statusListener = null;
                map.eventListener = null;
            }
        }
        // With no map in use, the API methods become no-ops or return defaults.
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every intent sent here must carry an action; with START_NOT_STICKY the system does not
        // restart the service with a null intent after stopping it.
        String action = intent.getAction();
        if (action.equals(PACKAGE + ".AudioCache.action.START")) {
            // Nothing to do for this action.
        } else if (action.equals(PACKAGE + ".AudioCache.action.SAVE_CACHE")) {
            // With no FILENAME extra the current file is saved; when both are empty, startSaver
            // ignores the request.
            String filename = intent.getStringExtra(PACKAGE + ".extra.FILENAME");
            if ((filename == null
                    || filename.length() == 0)
                    && this.currentFilename != null
                    && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when hasChanges reports unsaved work.
            boolean onlyIfChanged = intent.getBooleanExtra(PACKAGE + ".extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanges()) {
                this.saveCache(filename);
            }
        } else if (action.equals(PACKAGE + ".AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra(PACKAGE + ".extra.FILENAME");
            if ((filename == null
                    || filename.length() == 0)
                    && this.currentFilename != null
                    && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            // Only starts the load; the LOADED handler installs the result only when the name
            // equals currentFilename, so loading another file this way just ends with
            // loadingFilename cleared.
            this.startLoader(filename);
        } else if (action.equals(PACKAGE + ".AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action.
        } else if (action.equals(PACKAGE + ".AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra(PACKAGE + ".extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(PACKAGE + ".extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra(PACKAGE + ".extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra(PACKAGE + ".extra.AUTOPLAY_INTENT");
            // Same path as the API call, including the foreground hold and the pending check.
            this.download(uri, overwrite, autoPlay, pendingIntent);
        } else if (action.equals(PACKAGE + ".AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra(PACKAGE + ".extra.FROM_URI");
            this.deleteItem(uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles AudioCacheUpdater replies for downloads whose cache file was no longer current when
     * they finished.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            StringBuilder action = new StringBuilder();
            String intentAction = intent.getAction();
            if ((AudioCacheService.PACKAGE + ".AudioCacheUpdater.broadcast.SAVED").equals(intentAction)) {
                action.append(AudioCacheService.PACKAGE);
                action.append(".extra.KEY");
                String uri = intent.getStringExtra(action.toString());
                if (uri != null
                        && uri.length() > 0) {
                    action.setLength(0);
                    action.append(AudioCacheService.PACKAGE);
                    action.append(".extra.PATH");
                    String path = intent.getStringExtra(action.toString());

                    action.setLength(0);
                    action.append(AudioCacheService.PACKAGE);
                    action.append(".extra.AUTOPLAY");
                    boolean autoPlay = intent.getBooleanExtra(action.toString(), false);
                    if (autoPlay) {
                        action.setLength(0);
                        action.append(AudioCacheService.PACKAGE);
                        action.append(".extra.AUTOPLAY_INTENT");
                        PendingIntent pendingIntent = intent.getParcelableExtra(action.toString());
                        if (pendingIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored and the rest of the reply
                                // is still handled.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Example: a download starts for file A, the app switches to B, and B's map
                    // has no item for the URI. The DOWNLOADED reply leaves the URI pending, so
                    // this SAVED reply releases the hold. If B's map did have the item, the
                    // DOWNLOADED handler already released it, and only the broadcast is sent here.
                    if (AudioCacheService.this.isPending(uri)) {
                        AudioCacheService.this.removePending(uri);
                        AudioCacheService.this.sendDownloaded(uri, path);
                        AudioCacheService.this.finishDownload();
                    } else {
                        AudioCacheService.this.sendDownloaded(uri, path);
                    }
                }
            } else if ((AudioCacheService.PACKAGE + ".AudioCacheUpdater.broadcast.CANCELLED").equals(intentAction)) {
                // CANCELLED and ERROR replies send nothing and change no map; they only release a
                // still pending download's hold.
                action.append(AudioCacheService.PACKAGE);
                action.append(".extra.KEY");
                String uri = intent.getStringExtra(action.toString());
                if (uri != null
                        && uri.length() > 0) {
                    if (AudioCacheService.this.isPending(uri)) {
                        AudioCacheService.this.removePending(uri);
                        AudioCacheService.this.finishDownload();
                    }
                }
            } else if ((AudioCacheService.PACKAGE + ".AudioCacheUpdater.broadcast.ERROR").equals(intentAction)) {
                action.append(AudioCacheService.PACKAGE);
                action.append(".extra.KEY");
                String uri = intent.getStringExtra(action.toString());
                if (uri != null
                        && uri.length() > 0) {
                    if (AudioCacheService.this.isPending(uri)) {
                        AudioCacheService.this.removePending(uri);
                        AudioCacheService.this.finishDownload();
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            StringBuilder action = new StringBuilder();
            String intentAction = intent.getAction();
            action.append(AudioCacheService.PACKAGE);
            action.append(".extra.AUDIO_CACHE_FILENAME");
            // Tells whether the reply belongs to the cache file current now; it is computed once
            // for the whole reply.
            String intentFilename = intent.getStringExtra(action.toString());
            boolean isCurrent = false;
            if (intentFilename != null
                    && intentFilename.equals(currentFilename)) {
                isCurrent = true;
            }
            if ((AudioCacheService.PACKAGE + ".FileDownloader.broadcast.DOWNLOADING").equals(intentAction)) {
                action.setLength(0);
                action.append(AudioCacheService.PACKAGE);
                action.append(".extra.FROM_URI");
                String uri = intent.getStringExtra(action.toString());
                if (uri != null
                        && uri.length() > 0) {
                    // Results for another file are still shown when the current map already has
                    // an entry for the URI.
                    if (isCurrent
                            || AudioCacheService.this.cacheMap.hasItem(uri)) {
                        action.setLength(0);
                        action.append(AudioCacheService.PACKAGE);
                        action.append(".extra.TO_PATH");
                        String path = intent.getStringExtra(action.toString());
                        AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheItemStatus.DOWNLOADING);
                        // Marks the URI pending even if it did not come through download on this
                        // instance, so a later reply counts it off; the clamp in finishDownload
                        // absorbs a finish without a matching start.
                        AudioCacheService.this.addPending(uri);

                        Intent downloadingIntent = new Intent();
                        action.setLength(0);
                        action.append(AudioCacheService.PACKAGE);
                        action.append(".AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.setAction(action.toString());
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        action.setLength(0);
                        action.append(AudioCacheService.PACKAGE);
                        action.append(".extra.FROM_URI");
                        downloadingIntent.putExtra(action.toString(), uri);

                        action.setLength(0);
                        action.append(AudioCacheService.PACKAGE);
                        action.append(".extra.TO_PATH");
                        downloadingIntent.putExtra(action.toString(), path);
                        AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ((AudioCacheService.PACKAGE + ".FileDownloader.broadcast.DOWNLOADED").equals(intentAction)) {
                action.setLength(0);
                action.append(AudioCacheService.PACKAGE);
                action.append(".extra.FROM_URI");
                String uri = intent.getStringExtra(action.toString());
                if (uri != null
                        && uri.length() > 0) {
                    if (isCurrent
                            || AudioCacheService.this.cacheMap.hasItem(uri)) {
                        action.setLength(0);
                        action.append(AudioCacheService.PACKAGE);
                        action.append(".extra.TO_PATH");
                        String path = intent.getStringExtra(action.toString());

                        // The cached flag is set before the DOWNLOADED status, so a status
                        // listener already sees the item as cached.
                        AudioCacheService.this.cacheMap.setFlag(uri, true);
                        AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheItemStatus.DOWNLOADED);
                        action.setLength(0);
                        action.append(AudioCacheService.PACKAGE);
                        action.append(".extra.AUTOPLAY");
                        boolean autoPlay = intent.getBooleanExtra(action.toString(), false);
                        // For another cache file the updater's SAVED reply sends autoplay.
                        if (autoPlay && isCurrent) {
                            action.setLength(0);
                            action.append(AudioCacheService.PACKAGE);
                            action.append(".extra.AUTOPLAY_INTENT");
                            PendingIntent pendingIntent = intent.getParcelableExtra(action.toString());
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before removePending, since removal would make isPending false.
                        boolean finish = isCurrent || AudioCacheService.this.isPending(uri);
                        AudioCacheService.this.removePending(uri);
                        AudioCacheService.this.sendDownloaded(uri, path);
                        if (finish) {
                            AudioCacheService.this.finishDownload();
                        }
                    }
                    // Runs whether or not the map in use knew the URI, so the download is also
                    // recorded in the cache file it was started for.
                    if (!isCurrent) {
                        action.setLength(0);
                        action.append(AudioCacheService.PACKAGE);
                        action.append(".extra.TO_PATH");
                        String path = intent.getStringExtra(action.toString());
                        AudioCacheService.this.startUpdater(intentFilename, uri, path, intent);
                    }
                }
            } else if ((AudioCacheService.PACKAGE + ".FileDownloader.broadcast.PROGRESS").equals(intentAction)) {
                action.setLength(0);
                action.append(AudioCacheService.PACKAGE);
                action.append(".extra.FROM_URI");
                String uri = intent.getStringExtra(action.toString());
                if (uri != null
                        && uri.length() > 0) {
                    if (isCurrent
                            || AudioCacheService.this.cacheMap.hasItem(uri)) {
                        action.setLength(0);
                        action.append(AudioCacheService.PACKAGE);
                        action.append(".extra.PROGRESS_BYTES");
                        // Both counts default to 0 when missing and are cast to int for
                        // setProgress; for example 512000 of 1024000 bytes shows the bar half
                        // full.
                        long bytesReceived = intent.getLongExtra(action.toString(), 0L);

                        action.setLength(0);
                        action.append(AudioCacheService.PACKAGE);
                        action.append(".extra.TOTAL_BYTES");
                        long fileSize = intent.getLongExtra(action.toString(), 0L);

                        action.setLength(0);
                        action.append(AudioCacheService.PACKAGE);
                        action.append(".extra.TO_PATH");
                        String path = intent.getStringExtra(action.toString());
                        String fileTitle = path != null ? AudioCacheService.getFileName(path) : "";
                        Notification notification = AudioCacheService.this.getNotificationBuilder()
                                .setContentText(fileTitle)
                                .setProgress((int) fileSize, (int) bytesReceived, false)
                                .build();
                        // Using the same id as startForeground updates the foreground notification
                        // in place.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ((AudioCacheService.PACKAGE + ".FileDownloader.broadcast.CANCELLED").equals(intentAction)) {
                action.setLength(0);
                action.append(AudioCacheService.PACKAGE);
                action.append(".extra.FROM_URI");
                String uri = intent.getStringExtra(action.toString());

                if (uri != null
                        && uri.length() > 0) {
                    if (isCurrent
                            || AudioCacheService.this.cacheMap.hasItem(uri)) {
                        // The CANCELLED status is set only on an item the map in use knows.
                        AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheItemStatus.CANCELLED);
                    }
                    // A download for a cache file left since is still counted off while pending.
                    if (isCurrent || AudioCacheService.this.isPending(uri)) {
                        AudioCacheService.this.removePending(uri);
                        AudioCacheService.this.finishDownload();
                    }
                }
            } else if ((AudioCacheService.PACKAGE + ".FileDownloader.broadcast.ERROR").equals(intentAction)) {
                action.setLength(0);
                action.append(AudioCacheService.PACKAGE);
                action.append(".extra.FROM_URI");
                String uri = intent.getStringExtra(action.toString());
                if (uri != null
                        && uri.length() > 0) {
                    if (isCurrent
                            || AudioCacheService.this.cacheMap.hasItem(uri)) {
                        // A message is forwarded with the URI under FILE; without one the generic
                        // sendError broadcast is used, whose FILE extra is empty.
                        AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheItemStatus.ERROR);
                        action.setLength(0);
                        action.append(AudioCacheService.PACKAGE);
                        action.append(".extra.ERROR_MESSAGE");
                        String outMsg = intent.getStringExtra(action.toString());
                        if (outMsg != null
                                && outMsg.length() > 0) {
                            Intent sendIntent = new Intent();
                            action.setLength(0);
                            action.append(AudioCacheService.PACKAGE);
                            action.append(".AudioCache.broadcast.ERROR");
                            sendIntent.setAction(action.toString());
                            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            action.setLength(0);
                            action.append(AudioCacheService.PACKAGE);
                            action.append(".extra.FILE");
                            sendIntent.putExtra(action.toString(), uri).putExtra(AudioCacheService.PACKAGE + ".extra.ERROR_MESSAGE", outMsg);
                            AudioCacheService.this.broadcastManager.sendBroadcast(sendIntent);
                        } else {
                            AudioCacheService.this.sendError();
                        }
                    }
                    if (isCurrent || AudioCacheService.this.isPending(uri)) {
                        AudioCacheService.this.removePending(uri);
                        AudioCacheService.this.finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies for both normal loads and the merge loads started by
     * requestMerge, told apart by the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            StringBuilder action = new StringBuilder();
            String filename;
            String intentAction = intent.getAction();
            if ((AudioCacheService.PACKAGE + ".AudioCacheLoader.broadcast.LOADED").equals(intentAction)) {
                action.append(AudioCacheService.PACKAGE);
                action.append(".extra.FILENAME");
                filename = intent.getStringExtra(action.toString());
                if (filename != null
                        && filename.length() > 0) {
                    action.setLength(0);
                    action.append(AudioCacheService.PACKAGE);
                    action.append(".extra.MERGE_AND_DELETE");
                    boolean merging = intent.getBooleanExtra(action.toString(), false);
                    if (merging) {
                        // A merge reply leaves loadingFilename untouched, since merge loads never
                        // set it.
                        if (AudioCacheService.this.mergeCache(filename)) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.sendLoaded(filename);
                        }
                    } else {
                        AudioCacheService.this.loadingFilename = "";
                        if (filename.equals(AudioCacheService.this.currentFilename)) {
                            // Applied only when the file is still current; switchCache with merge
                            // set adopts the map now registered under the name and, when it
                            // differs from the map in use, calls mergeFrom with the map in use.
                            AudioCacheService.this.switchCache(filename, true);
                            if (filename.equals(AudioCacheService.this.queuedFilename)) {
                                AudioCacheService.this.queuedFilename = "";
                            }
                            // The stamp makes hasChanges true, so the next saveIfChanged writes
                            // the loaded and merged state back.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.sendLoaded(filename);
                        }
                    }
                }
            } else if ((AudioCacheService.PACKAGE + ".AudioCacheLoader.broadcast.CANCELLED").equals(intentAction)) {
                // Cancels are forwarded only for the normal load in progress; a merge load's
                // cancel is ignored.
                action.append(AudioCacheService.PACKAGE);
                action.append(".extra.FILENAME");
                filename = intent.getStringExtra(action.toString());
                if (filename != null
                        && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.sendCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ((AudioCacheService.PACKAGE + ".AudioCacheLoader.broadcast.FILE_NOT_FOUND").equals(intentAction)) {
                action.append(AudioCacheService.PACKAGE);
                action.append(".extra.FILENAME");
                filename = intent.getStringExtra(action.toString());
                action.setLength(0);
                action.append(AudioCacheService.PACKAGE);
                action.append(".extra.MERGE_AND_DELETE");
                boolean merging = intent.getBooleanExtra(action.toString(), false);
                // A missing file from a merge load is flagged so requestMerge stops asking for it;
                // for the normal load in progress, a generic ERROR is sent.
                if (merging) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null
                        && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.sendError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ((AudioCacheService.PACKAGE + ".AudioCacheLoader.broadcast.ERROR").equals(intentAction)) {
                action.append(AudioCacheService.PACKAGE);
                action.append(".extra.FILENAME");
                filename = intent.getStringExtra(action.toString());
                action.setLength(0);
                action.append(AudioCacheService.PACKAGE);
                action.append(".extra.MERGE_AND_DELETE");
                boolean merging = intent.getBooleanExtra(action.toString(), false);
                // An error during a merge load is ignored without a flag, so a later requestMerge
                // tries the file again.
                if (!merging) {
                    if (filename != null
                            && filename.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.sendError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies; each one is acted on only when its file name matches
     * savingFilename, then savingFilename is reset and any queued load is started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            StringBuilder action = new StringBuilder();
            String filename;
            String intentAction = intent.getAction();
            if ((AudioCacheService.PACKAGE + ".AudioCacheSaver.broadcast.SAVED").equals(intentAction)) {
                action.append(AudioCacheService.PACKAGE);
                action.append(".extra.FILENAME");
                filename = intent.getStringExtra(action.toString());
                if (filename != null
                        && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Example: a change at 100 ms, a save starting at 200 and a change at 250
                    // during the save; SAVED sets lastSaveTime to 200, which is below 250, so
                    // hasChanges stays true.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    Intent completeIntent = new Intent();
                    action.setLength(0);
                    action.append(AudioCacheService.PACKAGE);
                    action.append(".AudioCache.broadcast.SAVED");
                    completeIntent.setAction(action.toString());
                    completeIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    action.setLength(0);
                    action.append(AudioCacheService.PACKAGE);
                    action.append(".extra.FILENAME");
                    completeIntent.putExtra(action.toString(), filename);
                    AudioCacheService.this.broadcastManager.sendBroadcast(completeIntent);
                    // Reset before the queued load starts, because startLoader would queue the
                    // load again while the name still matches savingFilename.
                    AudioCacheService.this.savingFilename = "";

                    if (AudioCacheService.this.queuedFilename != null
                            && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if ((AudioCacheService.PACKAGE + ".AudioCacheSaver.broadcast.CANCELLED").equals(intentAction)) {
                action.append(AudioCacheService.PACKAGE);
                action.append(".extra.FILENAME");
                filename = intent.getStringExtra(action.toString());
                if (filename != null
                        && filename.equals(AudioCacheService.this.savingFilename)) {
                    // A cancelled save leaves lastSaveTime as it was, so its changes still count
                    // as unsaved.
                    AudioCacheService.this.sendCancelled(filename);
                    AudioCacheService.this.savingFilename = "";

                    if (AudioCacheService.this.queuedFilename != null
                            && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if ((AudioCacheService.PACKAGE + ".AudioCacheSaver.broadcast.ERROR").equals(intentAction)) {
                action.append(AudioCacheService.PACKAGE);
                action.append(".extra.FILENAME");
                filename = intent.getStringExtra(action.toString());
                if (filename != null
                        && filename.equals(AudioCacheService.this.savingFilename)) {
                    // A failed save also leaves lastSaveTime as it was, so the next saveIfChanged
                    // tries again.
                    AudioCacheService.this.sendError();
                    AudioCacheService.this.savingFilename = "";

                    if (AudioCacheService.this.queuedFilename != null
                            && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }
        }
    }
}
