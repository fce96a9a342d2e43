/*
 * Keeps one current audio cache map in a long-lived Android service and coordinates downloading,
 * saving and loading through other services that report back by local broadcast. Requests arrive
 * as start commands or as calls on the binder returned by onBind: downloadFile starts a
 * FileDownloader, loadFile starts an AudioCacheLoader, and saveFile registers the map in the
 * static cacheMaps under a file name and starts an AudioCacheSaver with that name. Four inner
 * receivers turn those services' reports into status changes on the current map and into
 * AudioCache.broadcast intents for the rest of the app. Every item status change stamps
 * lastChangeTime, a successful save sets lastSaveTime to the moment it started, and comparing the
 * two decides whether a save is needed. A count of started downloads keeps the service in the
 * foreground until the last one ends, when unsaved changes are saved.
 */
package com.mivorio.dev230101.app279725;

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
 * One instance serves all callers: every item query and edit goes to cacheMap, the map for
 * currentFileName, and the public setters and getters fall back to no-ops or empty values while
 * cacheMap is null, which it is after onDestroy.
 */
public class AudioCacheService extends Service
        implements CacheService {

    /**
     * Name of the private SharedPreferences file holding the not-found marks written by
     * markNotFound and read by isMarkedNotFound.
     */
    private static final String SHARED_PREFS_NAME = "AudioCacheService";
    /**
     * Key prefix for those marks: a file named "a.cache" is marked under the key
     * "notfound_a.cache".
     */
    private static final String KEY_NOT_FOUND = "notfound_";

    /**
     * Size argument passed to every AudioCacheMap this class creates, through getDefaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * URIs of downloads started, or reported as started, and not yet ended. The set is created on
     * first add and set back to null whenever a removal empties it, so it is either null or
     * non-empty; isPending handles the null case.
     */
    private Set<String> pendingDownloads;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates change the same builder
     * instead of building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Each receiver is non-null exactly while it is registered with localBroadcastManager:
     * onCreate registers one only if its field is null, and onDestroy unregisters it and nulls the
     * field.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Static, so it can be called without a service instance; every map created in this class gets
     * its size from here.
     */
    final static int getDefaultCacheSize()
    {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Registry of maps by cache file name, shared by every instance and by anything that looks
     * maps up through getCacheMap. It is created on the first putCacheMap and outlives the
     * service; being a concurrent map, it can be read and written from other threads without extra
     * locking.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Number of foreground holds taken by showForegroundNotification and not yet released. Each
     * receiver branch for an ended pending download subtracts one, clamps the value at zero and,
     * on reaching zero, saves unsaved changes and leaves the foreground.
     */
    private int foregroundCount;

    /**
     * Set by a bound client through setStatusListener; itemListener forwards to it after its own
     * broadcast, and null means no forwarding.
     */
    private CacheService.StatusListener statusListener;

    /**
     * A bound client's listener, told of every item status after the STATUS_CHANGE broadcast.
     */
    public final void setStatusListener(CacheService.StatusListener listener)
    {
        statusListener = listener;
    }

    /**
     * hasUnsavedChanges compares this with lastSaveTime: a change at 5000 ms after a save credited
     * at 4000 ms gives 5000 > 4000, so the next saveCurrentIfChanged writes again.
     */
    private long lastChangeTime;  // Time of last cache change
    private long lastSaveTime;    // Time of last save
    /**
     * Example: a save starts at 2000, an item changes at 2500, SAVED arrives at 3000; lastSaveTime
     * becomes 2000, and 2500 > 2000 keeps that change unsaved.
     */
    private long saveStartTime;   // Time the save in flight was started, before the saver read the map
    /**
     * Empty when no save is running. startSaver refuses a second save under the same name while
     * this holds it, and only saver reports naming this file are acted on.
     */
    private String saveFileName; // File currently being saved
    /**
     * Empty when no load is running. loadFile skips a request for the same name, and the loader
     * receiver treats a LOADED report for this name like one for the current file.
     */
    private String loadFileName; // File currently being loaded

    /**
     * Every call adds one hold even though the same notification id is reused, so each call has to
     * be matched by exactly one decrement when that download ends.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * An empty or null name is ignored and a null map removes the entry; these checks also keep
     * nulls out of the ConcurrentHashMap, which rejects null keys and values.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map)
    {
        if (fileName == null || fileName.length() <= 0)
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (map != null)
            cacheMaps.put(fileName, map);
        else
            cacheMaps.remove(fileName);
    }

    /**
     * True only when markNotFound has stored a mark for this exact name; an empty name reads as
     * false without opening the preferences.
     */
    static boolean isMarkedNotFound(Context context, String fileName)
    {
        boolean result = false;
        if (fileName.length() > 0)
        {
            SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            if (sharedPrefs != null)
                result = sharedPrefs.getBoolean(KEY_NOT_FOUND + fileName, false);
        }
        return result;
    }

    /**
     * Reports for any name other than saveFileName are ignored, so a late report from an earlier
     * save cannot clear the save now running. Each outcome frees saveFileName and then starts the
     * load waiting in queuedFileName, if any, so that load begins only after the save has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev230101.app279725.AudioCacheSaver.broadcast.SAVED".equals(action)) // Saver saved a file
            {
                final String fileName = intent.getStringExtra("com.mivorio.dev230101.app279725.extra.FILENAME");
                if (fileName != null && fileName.equals(saveFileName))
                {
                    // The saver wrote the map as it was when the save started: changes made since
                    // then are not in the file and stay unsaved.
                    lastSaveTime = saveStartTime;
                    // Broadcast saved
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev230101.app279725.AudioCache.broadcast.SAVED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev230101.app279725.extra.FILENAME", fileName);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    saveFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev230101.app279725.AudioCacheSaver.broadcast.CANCELLED".equals(action)) // Saver was cancelled
            {
                // A cancelled save leaves lastSaveTime as it was, so the changes it was writing
                // still count as unsaved and the next saveCurrentIfChanged tries again.
                final String fileName = intent.getStringExtra("com.mivorio.dev230101.app279725.extra.FILENAME");
                if (fileName != null && fileName.equals(saveFileName))
                {
                    broadcastCancelled(fileName);
                    saveFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev230101.app279725.AudioCacheSaver.broadcast.ERROR".equals(action)) // Saver reported an error
            {
                // Handled like a cancel, with lastSaveTime again left unchanged, but the app is
                // told through broadcastError, whose FILE extra is empty.
                final String fileName = intent.getStringExtra("com.mivorio.dev230101.app279725.extra.FILENAME");
                if (fileName != null && fileName.equals(saveFileName))
                {
                    broadcastError();
                    saveFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Name of the file cacheMap belongs to, empty until switchCacheMap first sets it. It is the
     * default target of SAVE_CACHE and LOAD_CACHE, and downloadFile tags each download with it so
     * later reports can be matched.
     */
    String currentFileName = "";
    /**
     * A load waiting for the running save; cleared when that load starts through loadFile, or when
     * a load of that name completes.
     */
    private String queuedFileName = "";
    /**
     * Handles AudioCacheLoader's reports. A normal LOADED for the current file or for the file
     * being loaded makes that map current; a LOADED flagged MERGE_AND_DELETE folds the current map
     * into the loaded one and removes the source file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev230101.app279725.AudioCacheLoader.broadcast.LOADED".equals(action)) // Loader loaded a cache
            {
                final String fileName = intent.getStringExtra("com.mivorio.dev230101.app279725.extra.FILENAME");
                if (fileName != null && fileName.length() > 0)
                {
                    // Example: current file "main", loader reports "old" with MERGE_AND_DELETE.
                    // The map registered as "old" absorbs the current map, becomes cacheMap and is
                    // registered as "main"; the "old" file is then deleted, marked not found and
                    // dropped from the registry, leaving one map under "main".
                    if (intent.getBooleanExtra("com.mivorio.dev230101.app279725.extra.MERGE_AND_DELETE", false))
                    {
                        // A report for the current file itself is skipped, which keeps the current
                        // file from being deleted.
                        if (!fileName.equals(currentFileName))
                        {
                            // The map is read from the registry; if none is registered under this
                            // name, nothing happens and no LOADED is sent.
                            AudioCacheMap map = getCacheMap(fileName);
                            if (map != null)
                            {
                                // The adopted map gets this service's listeners, so its later
                                // status changes and file deletions are broadcast like those of
                                // any current map.
                                map.deleteListener = deleteListener;
                                map.statusListener = itemListener;
                                // No merge when both are the same object or when there is no
                                // current map to fold in.
                                if (map != cacheMap && cacheMap != null) {
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                // Registering under currentFileName makes the next save of the
                                // current file write the combined entries.
                                putCacheMap(currentFileName, cacheMap);
                                // Delete the file that was just loaded
                                {
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory; the delete runs in the background and its
                                    // outcome is ignored.
                                    File file = getFileStreamPath(fileName);
                                    String path = file.getAbsolutePath();
                                    if (file.exists())
                                    {
                                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onDeleted(boolean deleted) {
                                                // Nothing to do in response to deleted or not deleted
                                            }
                                        });
                                        deleteTask.execute(path);
                                    }
                                }
                                // The mark is written and the registry entry dropped even when the
                                // file did not exist, so isMarkedNotFound reports this name from
                                // now on.
                                markNotFound(AudioCacheService.this, fileName);
                                if (cacheMaps != null)
                                    cacheMaps.remove(fileName);
                                // Stamping a change makes the merged content count as unsaved, so
                                // a later saveCurrentIfChanged writes it.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    }
                    // A file this service asked to load becomes current, like the current file.
                    else if (fileName.equals(currentFileName) || fileName.equals(loadFileName))
                    {
                        // switchCacheMap takes the map registered under this name, merges the
                        // previously current map into it because mergeOld is true, and sets
                        // currentFileName; if no map is registered it installs an empty one and
                        // starts another load.
                        switchCacheMap(fileName, true);

                        // A load that was waiting for this name is satisfied by this result and is
                        // cleared.
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }

                        // Loading counts as a change, so the loaded content is newer than
                        // lastSaveTime and is written by the next save.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev230101.app279725.AudioCacheLoader.broadcast.CANCELLED".equals(action)) // Loader was cancelled
            {
                // Only the load in flight is reported; cancels for other names are dropped.
                final String fileName = intent.getStringExtra("com.mivorio.dev230101.app279725.extra.FILENAME");
                if (fileName != null && fileName.equals(loadFileName))
                {
                    broadcastCancelled(fileName);
                    loadFileName = "";
                }
            }
            else if ("com.mivorio.dev230101.app279725.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) // File was not found
            {
                final String fileName = intent.getStringExtra("com.mivorio.dev230101.app279725.extra.FILENAME");
                // A missing source file for a merge is only marked, not reported as an error;
                // fileName may be null here, which markNotFound ignores.
                if (intent.getBooleanExtra("com.mivorio.dev230101.app279725.extra.MERGE_AND_DELETE", false)) // File was requested to merge and delete
                {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadFileName))
                {
                    broadcastError();
                    loadFileName = "";
                }
            }
            else if ("com.mivorio.dev230101.app279725.AudioCacheLoader.broadcast.ERROR".equals(action)) // Loader reported an error
            {
                // Errors from merge requests are not reported; other errors are reported only for
                // the load in flight.
                final String fileName = intent.getStringExtra("com.mivorio.dev230101.app279725.extra.FILENAME");
                if (!intent.getBooleanExtra("com.mivorio.dev230101.app279725.extra.MERGE_AND_DELETE", false))
                {
                    if (fileName != null && fileName.equals(loadFileName))
                    {
                        broadcastError();
                        loadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater's reports, including the SET_DOWNLOADED requests
     * FileDownloaderReceiver forwards for downloads started under a file other than the current
     * one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev230101.app279725.AudioCacheUpdater.broadcast.SAVED".equals(action)) // Updater saved an item
            {
                // Get the key and path
                String key = intent.getStringExtra("com.mivorio.dev230101.app279725.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.mivorio.dev230101.app279725.extra.PATH");
                    // When autoplay was requested the caller's PendingIntent is fired; if it was
                    // already cancelled the exception is swallowed and processing goes on.
                    if (intent.getBooleanExtra("com.mivorio.dev230101.app279725.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev230101.app279725.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ce) {
                                // Unable to notify the broadcaster that the download was complete
                            }
                        }
                    }
                    // Both branches broadcast DOWNLOADED, but only a key in pendingDownloads is
                    // removed from the set and gives back a foreground hold.
                    boolean pending = isPending(key);
                    if (pending) // Downloaded item was pending
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Releasing the last hold saves unsaved changes, then stopForeground(true)
                        // leaves the foreground and removes the notification; the clamp keeps
                        // extra decrements from driving the count below zero.
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                    else // Was not a pending item
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.mivorio.dev230101.app279725.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) // Updater was cancelled
            {
                // Cancels for keys that are not pending are ignored, with no broadcast.
                String key = intent.getStringExtra("com.mivorio.dev230101.app279725.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.mivorio.dev230101.app279725.AudioCacheUpdater.broadcast.ERROR".equals(action)) // Updater reported an error
            {
                // Errors are handled like cancels and are not broadcast to the app.
                String key = intent.getStringExtra("com.mivorio.dev230101.app279725.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader's reports. fileName is the cache file that was current when
     * downloadFile started the download, so currentFileMatch tells whether the report belongs to
     * the map still in use; a report is applied to cacheMap when it matches or when cacheMap
     * already has the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String fileName = intent.getStringExtra("com.mivorio.dev230101.app279725.extra.AUDIO_CACHE_FILENAME");
            // Example: a download starts while "main" is current, then the service switches to
            // "other"; the report carries "main", currentFileMatch is false, and the report
            // reaches cacheMap only if "other" also holds the URI.
            boolean currentFileMatch = (fileName != null && fileName.equals(currentFileName));
            if ("com.mivorio.dev230101.app279725.FileDownloader.broadcast.DOWNLOADING".equals(action)) // Downloader started a download
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev230101.app279725.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (currentFileMatch || cacheMap.hasItem(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.mivorio.dev230101.app279725.extra.TO_PATH");

                        // Update the status
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // Adding is harmless when downloadFile already added this URI, since the
                        // set keeps one copy; no foreground hold is taken here.
                        addPendingDownload(fromUri);
                        // Broadcast the item downloading
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev230101.app279725.AudioCache.broadcast.DOWNLOADING");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev230101.app279725.extra.FROM_URI", fromUri);
                            broadcastIntent.putExtra("com.mivorio.dev230101.app279725.extra.TO_PATH", toPath);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            if ("com.mivorio.dev230101.app279725.FileDownloader.broadcast.DOWNLOADED".equals(action)) // Downloader completed a download
            {
                final String fromUri = intent.getStringExtra("com.mivorio.dev230101.app279725.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (currentFileMatch || cacheMap.hasItem(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.mivorio.dev230101.app279725.extra.TO_PATH");

                        // Update the status
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev230101.app279725.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev230101.app279725.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ce) {
                                    // Unable to notify the broadcaster that the download was complete
                                }
                            }
                        }
                        // Computed before the URI leaves pendingDownloads, because isPending would
                        // be false afterwards; a download for the current file counts as pending
                        // either way.
                        boolean pendingDownload = (currentFileMatch || isPending(fromUri));
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Broadcast the downloaded item
                        broadcastDownloaded(fromUri, toPath);
                        // Only pending downloads give back a foreground hold.
                        if (pendingDownload) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // For a download started under another file, AudioCacheUpdater is asked to
                    // record the item in that file, since cacheMap is not that file's map. This
                    // runs whether or not the branch above also updated cacheMap.
                    if (!currentFileMatch) {
                        String toPath = intent.getStringExtra("com.mivorio.dev230101.app279725.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            // If current file is not the file that was downloaded, add the item to that file.
                            Intent addIntent = new Intent("com.mivorio.dev230101.app279725.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All extras of the report, autoplay ones included, are copied first,
                            // then the file name, key and path are set over them.
                            addIntent.putExtras(intent.getExtras());
                            addIntent.putExtra("com.mivorio.dev230101.app279725.extra.AUDIO_CACHE_FILENAME", fileName);
                            addIntent.putExtra("com.mivorio.dev230101.app279725.extra.KEY", fromUri);
                            addIntent.putExtra("com.mivorio.dev230101.app279725.extra.PATH", toPath);
                            // ContextCompat uses startForegroundService on Android O and later,
                            // which requires the started service to call startForeground soon
                            // after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, addIntent);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev230101.app279725.FileDownloader.broadcast.PROGRESS".equals(action)) // Downloader progress
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev230101.app279725.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (currentFileMatch || cacheMap.hasItem(fromUri))
                    {
                        // Missing byte counts read as zero.
                        long bytes = intent.getLongExtra("com.mivorio.dev230101.app279725.extra.PROGRESS_BYTES", 0L);
                        long bytesTotal = intent.getLongExtra("com.mivorio.dev230101.app279725.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.mivorio.dev230101.app279725.extra.TO_PATH");
                        if (toPath == null)
                        {
                            toPath = "";
                        }
                        else
                        {
                            // Only the last path segment is shown: "/data/files/audio/track.mp3"
                            // becomes "track.mp3". A backslash is tried only when there is no
                            // slash, and a name with neither is shown whole.
                            int slashPos = toPath.lastIndexOf('/');
                            if (slashPos < 0) {
                                slashPos = toPath.lastIndexOf('\\');
                            }
                            if (slashPos >= 0) {
                                toPath = toPath.substring(slashPos + 1);
                            }
                        }
                        // The shared builder is changed in place; the byte counts are cast to int
                        // for setProgress, and the false flag makes the bar determinate.
                        Notification notification = getNotificationBuilder()
                                .setContentText(toPath)
                                .setProgress((int)bytesTotal, (int)bytes, false)
                                .build();
                        // Posting under the same id as the foreground notification updates that
                        // notification in place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.mivorio.dev230101.app279725.FileDownloader.broadcast.CANCELLED".equals(action)) // Downloader cancelled
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev230101.app279725.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (currentFileMatch || cacheMap.hasItem(fromUri))
                    {
                        // Update the status
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        // Read before removal from the set, as in the DOWNLOADED branch.
                        boolean pendingDownload = (currentFileMatch || isPending(fromUri));
                        // Remove pending if canceled current file or was pending
                        if (pendingDownload)
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev230101.app279725.FileDownloader.broadcast.ERROR".equals(action)) // Downloader error
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev230101.app279725.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (currentFileMatch || cacheMap.hasItem(fromUri))
                    {
                        // Update the status
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        // A non-empty message is sent as the FILE extra of the ERROR broadcast,
                        // unlike broadcastErrorMessage, which sends the URI as FILE and the text
                        // as ERROR_MESSAGE.
                        String message = intent.getStringExtra("com.mivorio.dev230101.app279725.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0)
                        {
                            // Broadcast the error message
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev230101.app279725.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev230101.app279725.extra.FILE", message); // Use message as the file
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else
                        {
                            // Broadcast a general error
                            broadcastError();
                        }
                        boolean pendingDownload = (currentFileMatch || isPending(fromUri));
                        // Update pending if error in current file or was pending
                        if (pendingDownload)
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves to currentFileName only when a change is newer than the last credited save; with no
     * current file, startSaver returns without doing anything.
     */
    private void saveCurrentIfChanged()
    {
        if (hasUnsavedChanges())
        {
            saveFile(currentFileName); // Start background saving of the cache
        }
    }

    /**
     * Sent instead of DOWNLOADING and DOWNLOADED when downloadFile finds the item's file already
     * on disk.
     */
    private void broadcastAlreadyCached(String fromUri, String toPath)
    {
        // Broadcast the already cached item
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev230101.app279725.AudioCache.broadcast.ALREADY_IN_CACHE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev230101.app279725.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.mivorio.dev230101.app279725.extra.TO_PATH", toPath);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Created on first use for channel "audio_cache", which onCreate registers on Android O and
     * later; it is ongoing, alerts only once and hides its time, so repeated progress updates stay
     * quiet.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Creates the set lazily, in line with pendingDownloads being null whenever it would be empty.
     */
    private void addPendingDownload(String fromUri)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Whatever name is passed, the content saved is the current cacheMap.
     */
    final void saveFile(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * This setter and the two below do nothing while there is no current map.
     */
    public final void setItemSize(String key, int sizeKb)
    {
        if (cacheMap != null)
            cacheMap.setSize(key, sizeKb);
    }
    public final void setItemSizeAndStatus(String key, int sizeKb, CacheItem.CacheStatus status)
    {
        if (cacheMap != null)
            cacheMap.setSizeAndStatus(key, sizeKb, status);
    }
    public final void setItemStatus(String key, CacheItem.CacheStatus status)
    {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    /**
     * Sent for each finished download the receivers accept, carrying the source URI and the local
     * path.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        // Broadcast the downloaded item
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev230101.app279725.AudioCache.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev230101.app279725.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.mivorio.dev230101.app279725.extra.TO_PATH", toPath);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * When no map is registered under the name, an empty map is installed, registered and filled
     * by starting a load, whose LOADED report later comes back through AudioCacheLoaderReceiver.
     * currentFileName is set in both cases, so it names the new file even before that load
     * finishes.
     */
    final void switchCacheMap(String fileName, boolean mergeOld) {
        AudioCacheMap newCacheMap = getCacheMap(fileName);
        if (newCacheMap == null) {
            cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
            cacheMap.statusListener = itemListener;
            putCacheMap(fileName, cacheMap);

            loadFile(fileName);
        }
        else
        {
            newCacheMap.deleteListener = deleteListener;
            newCacheMap.statusListener = itemListener;
            if (mergeOld && cacheMap != null && newCacheMap != cacheMap) {
                newCacheMap.merge(cacheMap);
            }
            cacheMap = newCacheMap;
        }
        currentFileName = fileName;
    }

    /**
     * Returns true when the URI is already pending, when a cached file still on disk makes a
     * download unnecessary, or when a download was started. Returns false with no change for a
     * missing map or an empty URI, and false with no download when there is no connection.
     */
    public final boolean downloadFile(final String fromUri,
                                      boolean overwrite,
                                      final boolean autoplay,
                                      final PendingIntent autoplayIntent)
    {
        // A second request for a URI in flight starts nothing and takes no foreground hold.
        if (isPending(fromUri))
        {
            return true;
        }

        boolean canDownload = false;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            // Check overwrite and whether already in cache
            boolean exists = false;
            boolean doDownload = true;
            // overwrite only bypasses this already-cached shortcut; a cached item whose file has
            // vanished falls through and is downloaded again.
            if (!overwrite && cacheMap.isCached(fromUri))
            {
                String filePath = cacheMap.getFilePath(fromUri);
                File file = new File(filePath);
                exists = file.exists();
                // If exists, we don't need to download and it is already ready
                if (exists) {
                    doDownload = false; // Don't do the download
                    // Set the item status now
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    // The item is reported READY and its existing path is broadcast as
                    // ALREADY_IN_CACHE.
                    broadcastAlreadyCached(fromUri, filePath);
                    canDownload = true;
                }
            }
            if (doDownload)
            {

                // Check the connection
                if (ConnectionChecker.isConnected())
                {
                    // With no connection canDownload stays false and the item's status is left as
                    // it was.
                    canDownload = true;
                    // Set the status
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                    // Make directory for the file if it doesn't already exist
                    {
                        // The cache directory is created if needed, and a new file path is stored
                        // on the item before the intent below reads it back.
                        File path = new File(cacheMap.getDirectory());
                        path.mkdirs();
                        String newFilePath = cacheMap.makeFilePath(fromUri);
                        cacheMap.setFilePath(fromUri, newFilePath);
                    }

                    // Start the download
                    Intent downloaderIntent = new Intent(this, FileDownloader.class);
                    downloaderIntent.putExtra("com.mivorio.dev230101.app279725.extra.FROM_URI", fromUri);
                    downloaderIntent.putExtra("com.mivorio.dev230101.app279725.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                    downloaderIntent.putExtra("com.mivorio.dev230101.app279725.extra.ACCEPT_HEADER", "audio/*");

                    downloaderIntent.putExtra("com.mivorio.dev230101.app279725.extra.AUTOPLAY", autoplay);
                    // Tags the download with the file current now; FileDownloaderReceiver compares
                    // it with currentFileName when the reports arrive.
                    downloaderIntent.putExtra("com.mivorio.dev230101.app279725.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    downloaderIntent.putExtra("com.mivorio.dev230101.app279725.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloaderIntent.putExtra("com.mivorio.dev230101.app279725.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The OVERWRITE extra sent to the downloader is false in every case; the
                    // overwrite argument acts only on the cache check above.
                    downloaderIntent.putExtra("com.mivorio.dev230101.app279725.extra.OVERWRITE", false);

                    // Treat html as unacceptable
                    {
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");
                        downloaderIntent.putStringArrayListExtra("com.mivorio.dev230101.app279725.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    }
                    // Only a started download goes into the foreground: the receivers release one
                    // count per download that ends, so a request that starts none must not add one.
                    showForegroundNotification(getNotificationBuilder()
                            .setContentText("")
                            .build());
                    // The foreground hold is taken before the downloader starts, and the URI is
                    // then added to pendingDownloads so repeated requests return early at the top.
                    startService(downloaderIntent);
                    addPendingDownload(fromUri);
                }
            }
        }
        return canDownload;
    }

    public final String getCacheDirectory()
    {
        if (cacheMap != null)
        {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Ignores an empty name and a name already being loaded. loadFileName is set before the loader
     * starts, so a report arriving for this name is recognised.
     */
    final void loadFile(String fileName)
    {
        if (fileName == null || fileName.length() <= 0)
        {
            return;
        }
        if (fileName.equals(loadFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev230101.app279725.extra.FILENAME", fileName);
        loadFileName = fileName;
        startService(intent);
        if (fileName.equals(queuedFileName))
        {
            queuedFileName = "";
        }
    }

    /**
     * Sent both by the map's delete listener and by deleteCachedFile's background callback.
     */
    final void broadcastDeleted(String fromUri, String toPath)
    {
        // Broadcast the deleted item
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev230101.app279725.AudioCache.broadcast.DELETED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev230101.app279725.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.mivorio.dev230101.app279725.extra.TO_PATH", toPath);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * The pinned value is stored as the map's cached flag, the same flag isCached and
     * deleteCachedFile read.
     */
    public final void setItemPinned(String key, boolean pinned)
    {
        if (cacheMap != null)
            cacheMap.setCached(key, pinned);
    }

    /**
     * A general error with an empty FILE extra, sent when a save, a load or a download fails
     * without a message.
     */
    final void broadcastError()
    {
        // Broadcast an error
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev230101.app279725.AudioCache.broadcast.ERROR");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev230101.app279725.extra.FILE", "");
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * FILE carries the item's URI and ERROR_MESSAGE the text; used here for failed file deletions.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage)
    {
        // Broadcast an error
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev230101.app279725.AudioCache.broadcast.ERROR");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev230101.app279725.extra.ERROR_MESSAGE", errorMessage);
            broadcastIntent.putExtra("com.mivorio.dev230101.app279725.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Null-safe for both the set and the URI.
     */
    final boolean isPending(String fromUri)
    {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * Shorthand for callers: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean requestDownload(String fromUri)
    {
        boolean overwrite = false;
        boolean autoplay = false;
        return downloadFile(fromUri, overwrite, autoplay, null);
    }

    /**
     * key is the item's URI; the DELETE action passes FROM_URI here. Returns false and changes
     * nothing when there is no connection or the key is not cached. A cached key whose file is
     * already gone is reset at once with no DELETED broadcast. Otherwise the flags change and
     * DELETED or an error message is sent only after the background delete reports.
     */
    public final boolean deleteCachedFile(final String key)
    {
        boolean canDelete = false;
        if (cacheMap != null && key != null && key.length() > 0)
        {
            // Check the connection
            if (ConnectionChecker.isConnected())
            {
                if (cacheMap.isCached(key))
                {
                    canDelete = true;
                    final String path = cacheMap.getFilePath(key);
                    // A cached key with no stored path still returns true although nothing
                    // changes.
                    if (path != null && path.length() > 0)
                    {
                        final File file = new File(path);
                        if (file.exists())
                        {

                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean deleted) {
                                    if (deleted)
                                    {
                                        // The callback runs after the background delete and
                                        // updates whichever map is current at that moment.
                                        cacheMap.setCached(key, false);
                                        cacheMap.setStatus(key, CacheItem.CacheStatus.READY);

                                        // Broadcast the deleted item
                                        broadcastDeleted(key, path);
                                    }
                                    else
                                    {
                                        // Broadcast an error while trying to delete the file
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleteTask.execute(path);
                        }
                        else
                        {
                            cacheMap.setCached(key, false);
                            cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                        }
                    }
                }
            }
        }
        return canDelete;
    }

    /**
     * Without a map an empty CacheItem is returned rather than null; the getters below likewise
     * return false or an empty string.
     */
    public final CacheItem getCacheItem(String key)
    {
        if (cacheMap != null)
            return cacheMap.getItem(key);
        return CacheItem.empty();
    }

    public final boolean hasItem(String key)
    {
        if (cacheMap != null)
            return cacheMap.hasItem(key);
        return false;
    }

    public final boolean isCached(String key)
    {
        if (cacheMap != null)
            return cacheMap.isCached(key);
        return false;
    }

    public final String getFilePath(String key)
    {
        if (cacheMap != null)
            return cacheMap.getFilePath(key);
        return "";
    }

    public final String getFileName(String key)
    {
        if (cacheMap != null)
            return cacheMap.getFileName(key);
        return "";
    }

    final void broadcastLoaded(String fileName)
    {
        // Broadcast the loaded file
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev230101.app279725.AudioCache.broadcast.LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev230101.app279725.extra.FILENAME", fileName);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Used for both cancelled saves and cancelled loads, told apart only by the file name.
     */
    final void broadcastCancelled(String fileName)
    {
        // Broadcast the cancelled file
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev230101.app279725.AudioCache.broadcast.CANCELLED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev230101.app279725.extra.FILENAME", fileName);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Set in onCreate; every broadcast helper uses it, so none of them can run before onCreate.
     * LocalBroadcastManager delivers only within this process.
     */
    LocalBroadcastManager localBroadcastManager;

    public AudioCacheService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder created with this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O; low importance with lights, vibration, badge and
        // lock-screen display off keeps download progress quiet. The id has to match the one used
        // in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // cacheMap's field initializer runs before itemListener is assigned, since fields
        // initialize in textual order, so the status listener is attached here rather than at
        // construction; an EMPTY placeholder is replaced by a fresh map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
        cacheMap.statusListener = itemListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app279725.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev230101.app279725.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev230101.app279725.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev230101.app279725.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app279725.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app279725.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev230101.app279725.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app279725.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // A freshly registered receiver starts with no save in flight.
            saveFileName = "";
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app279725.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev230101.app279725.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev230101.app279725.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app279725.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            // Likewise no load is in flight for a fresh loader receiver.
            loadFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app279725.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev230101.app279725.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app279725.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no report changes state while the service is torn
        // down.
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFileName = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Unsaved changes are handed to the saver before the map is released.
        saveCurrentIfChanged();

        // Listeners are detached so the map, which may stay in the static registry, no longer
        // calls into this destroyed service.
        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent's action; START and SET_ITEM do nothing beyond starting the
        // service, and the other actions call the same methods a bound client uses.
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev230101.app279725.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.mivorio.dev230101.app279725.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev230101.app279725.extra.FILENAME");
            // An empty FILENAME falls back to the current file; if both are empty, startSaver
            // ignores the request.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            final boolean ifChanged = intent.getBooleanExtra("com.mivorio.dev230101.app279725.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED skips the save when nothing changed since the last credited save.
            if (!ifChanged || hasUnsavedChanges())
            {
                saveFile(fileName); // Start background saving of the cache
            }
        }
        else if (action.equals("com.mivorio.dev230101.app279725.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev230101.app279725.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadFile(fileName);
        }
        else if (action.equals("com.mivorio.dev230101.app279725.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.mivorio.dev230101.app279725.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.mivorio.dev230101.app279725.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev230101.app279725.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev230101.app279725.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev230101.app279725.extra.AUTOPLAY_INTENT");
            // The result is not used here; outcomes reach the app through the broadcasts.
            downloadFile(fromUri, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals("com.mivorio.dev230101.app279725.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.mivorio.dev230101.app279725.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // With START_NOT_STICKY the system does not recreate the service after its process is
        // killed just to redeliver a command.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    // The listener to call when files are deleted
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(final String fromUri, final String path, boolean result) {
            // Called by the map after it deletes an item's file; success and failure are broadcast
            // with the same actions deleteCachedFile uses.
            if (result)
            {
                broadcastDeleted(fromUri, path);
            }
            else
            {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Declared after deleteListener, whose initializer has therefore already run, so this map gets
     * a non-null delete listener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);

    /**
     * Attached to whichever map is current, by onCreate, switchCacheMap and the merge path.
     */
    private CacheService.StatusListener itemListener = new CacheService.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
            // Every status change counts as a cache change, so status-only updates can also make
            // hasUnsavedChanges true.
            lastChangeTime = System.currentTimeMillis();
            // Broadcast item's status
            {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev230101.app279725.AudioCache.broadcast.STATUS_CHANGE");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev230101.app279725.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.mivorio.dev230101.app279725.extra.FILE", fromUri);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
            // The client's listener is called after the broadcast has been sent, on the same
            // thread.
            if (statusListener != null)
            {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * The parameter shadows the field; the map passed in is registered under fileName, since the
     * saver intent carries only the name.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0 || cacheMap == null)
        {
            return;
        }
        // A second save of the file being saved is dropped, not queued.
        if (fileName.equals(saveFileName))
        {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(fileName, cacheMap);
        intent.putExtra("com.mivorio.dev230101.app279725.extra.FILENAME", fileName);
        saveFileName = fileName;
        // Taken before the saver starts, so any later change is newer than the save time credited
        // on success.
        saveStartTime = System.currentTimeMillis();

        // The saver is started as a foreground service on Android O and later.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Returns null for an empty name, for a name never registered, and before the registry exists.
     */
    static AudioCacheMap getCacheMap(String fileName)
    {
        if (fileName == null || fileName.length() <= 0)
        {
            return null;
        }
        if (cacheMaps != null)
        {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * apply writes the mark asynchronously, but the in-memory preferences see it at once, so
     * isMarkedNotFound returns true right after.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;

            SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putBoolean(KEY_NOT_FOUND + fileName, true);
                    editor.apply();
                }
            }
    }
}
