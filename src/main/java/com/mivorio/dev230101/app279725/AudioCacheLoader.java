package com.mivorio.dev230101.app279725;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads the cache file named by FILENAME into a new AudioCacheMap, registers it
 * with AudioCacheService.putCacheMap, then sends a local LOADED, FILE_NOT_FOUND, ERROR or
 * CANCELLED broadcast carrying the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Volatile because the worker thread sets it and onStartCommand and onDestroy cancel it on the
     * main thread.
     */
    private volatile CancelHandle cacheTask;

    private LocalBroadcastManager broadcaster;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The reply carries the request's extras, MERGE_AND_DELETE among them, so the service can
     * tell which request it answers.
     */
    private void broadcast(String action, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        broadcaster.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a load still running when the service is torn down, for example after CANCEL
        // calls stopSelf.
        CancelHandle task = cacheTask;
        if (task != null)
            task.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancellation is handled in onStartCommand; a queued CANCEL does nothing here.
        if (intent == null || "com.mivorio.dev230101.app279725.AudioCacheLoader.action.CANCEL".equals(intent.getAction()))
            return;

        final String fileName = intent.getStringExtra("com.mivorio.dev230101.app279725.extra.FILENAME");
        if (fileName == null || fileName.length() == 0) {
            broadcast("com.mivorio.dev230101.app279725.AudioCacheLoader.broadcast.ERROR", intent);
            return;
        }

        AudioCacheMap audioCacheMap = new AudioCacheMap();
        CancelHandle task = new CancelSignal();
        cacheTask = task;
        try {
            audioCacheMap.load(this, fileName, task);
            if (task.isCancelled()) {
                broadcast("com.mivorio.dev230101.app279725.AudioCacheLoader.broadcast.CANCELLED", intent);
            } else {
                // Registered before the broadcast, so the service finds the map when LOADED
                // arrives.
                AudioCacheService.putCacheMap(fileName, audioCacheMap);
                broadcast("com.mivorio.dev230101.app279725.AudioCacheLoader.broadcast.LOADED", intent);
            }
        } catch (FileNotFoundException fex) {
            broadcast("com.mivorio.dev230101.app279725.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            broadcast("com.mivorio.dev230101.app279725.AudioCacheLoader.broadcast.ERROR", intent);
        } finally {
            cacheTask = null;
        }
    }

    /**
     * CANCEL acts here, on the main thread, because the worker thread may still be busy with the
     * load it should stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.mivorio.dev230101.app279725.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
            CancelHandle task = cacheTask;
            if (task != null)
                task.cancel();
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
