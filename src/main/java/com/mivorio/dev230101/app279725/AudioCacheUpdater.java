/*
 * Marks one key as downloaded in a cache map kept in a named file, on the IntentService worker
 * thread. A SET_DOWNLOADED intent loads the map, sets the key's path, cached flag and DOWNLOADED
 * status, saves the map, and reports SAVED, CANCELLED or ERROR as a local broadcast that carries
 * the request's extras. onStartCommand runs on the main thread before each intent is queued: on
 * Android O and later it puts the service in the foreground, and a CANCEL intent signals whichever
 * load or save is running through the shared cacheTask field. queuedRequests lets the worker leave
 * the foreground once the queue drains.
 */
package com.mivorio.dev230101.app279725;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioCacheUpdater extends IntentService {

    /**
     * The same id is passed to every startForeground call, so repeated requests update one
     * notification instead of adding more.
     */
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";

    /**
     * Written by the worker and by onDestroy, and read by onStartCommand on the main thread to
     * cancel, hence volatile.
     */
    private volatile CancelHandle cacheTask;

    /**
     * Lets onDestroy and onHandleIntent call stopForeground only while the foreground notification
     * is up.
     */
    private boolean foreground;

    /**
     * Requests that onStartCommand has queued and onHandleIntent has not finished yet.
     */
    private final AtomicInteger queuedRequests = new AtomicInteger();

    private LocalBroadcastManager broadcaster;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copies the request's extras (file, key, path) so receivers can tell which request was
     * cancelled; a null intent gives a broadcast with no extras.
     */
    private void broadcastCancelled(Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev230101.app279725.AudioCacheUpdater.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcast.putExtras(intent);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Sent for a missing or empty extra, an IOException while loading, or a failed save.
     */
    private void broadcastError(Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev230101.app279725.AudioCacheUpdater.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcast.putExtras(intent);
        broadcaster.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any intent is handled, since every result broadcast goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from O on, matching the check in onStartCommand that posts the
        // notification on this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Hidden on the lock screen, with no badge, lights or vibration, so the save
            // notification stays quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a load or save still running when the service is torn down; the worker holds its
        // own reference, so nulling the field does not hide the signal from it.
        if (cacheTask != null) {
            cacheTask.cancel();
            cacheTask = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each failure leaves through this label instead of returning, so the queuedRequests
        // decrement at the end runs for every intent.
        handling:
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app279725.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev230101.app279725.extra.AUDIO_CACHE_FILENAME");
                // A missing or empty extra ends the request with an ERROR broadcast before any
                // file access; key and path are checked the same way.
                if (file == null || file.length() == 0) {
                    broadcastError(intent);
                    break handling;
                }

                final String key = intent.getStringExtra("com.mivorio.dev230101.app279725.extra.KEY");
                if (key == null || key.length() == 0) {
                    broadcastError(intent);
                    break handling;
                }

                final String path = intent.getStringExtra("com.mivorio.dev230101.app279725.extra.PATH");
                if (path == null || path.length() == 0) {
                    broadcastError(intent);
                    break handling;
                }

                AudioCacheMap audioCacheMap = new AudioCacheMap();
                // Kept in a field so onStartCommand, on the main thread, can cancel it while this
                // worker thread loads. The worker reads its own reference, since onDestroy nulls
                // the field.
                final CancelHandle loadTask = new CancelSignal();
                cacheTask = loadTask;

                // load the existing cache map
                try {
                    // The signal is handed to load so a CANCEL can stop it; cancellation is then
                    // detected by checking the signal after load returns.
                    audioCacheMap.load(this, file, loadTask);
                    if (loadTask.isCancelled()) {
                        broadcastCancelled(intent);
                        cacheTask = null;
                        break handling;
                    }
                    cacheTask = null;
                } catch (FileNotFoundException fex) {
                    // nothing... just won't have data
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    broadcastError(intent);
                    cacheTask = null;
                    break handling;
                }

                // Reached after a good load or when the file does not exist yet.
                audioCacheMap.setFilePath(key, path);
                audioCacheMap.setCached(key, true);
                audioCacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                // A fresh signal for the save, so the load's signal state does not carry over.
                final CancelHandle saveTask = new CancelSignal();
                cacheTask = saveTask;
                try {
                    audioCacheMap.save(this, file, saveTask);
                    if (saveTask.isCancelled()) {
                        broadcastCancelled(intent);
                        break handling;
                    }
                    cacheTask = null;

                    // send completed broadcast
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev230101.app279725.AudioCacheUpdater.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtras(intent);
                    broadcaster.sendBroadcast(broadcast);

                    // Skips the ERROR broadcast below, which is reached only when save threw an
                    // IOException.
                    break handling;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                broadcastError(intent);


            } else if ("com.mivorio.dev230101.app279725.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }

        // Drops the notification once no other request is queued; the next intent's
        // onStartCommand puts the service back in the foreground.
        if (queuedRequests.decrementAndGet() == 0 && foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Counted before super queues the intent, so the worker cannot reach zero while this
        // request is pending. Example: two requests give 2; after the first is handled it is 1 and
        // the notification stays; after the second it is 0 and the notification goes.
        queuedRequests.incrementAndGet();
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();

                foreground = true;
                startForeground(notificationId, notification);
            }

            String action = intent.getAction();

            // An intent with no action is still queued; onHandleIntent does nothing with it except
            // decrement the count.
            if (action == null)
                return super.onStartCommand(intent, flags, startId);

            // CANCEL is acted on here, on the main thread, because the worker may be busy with the
            // very load or save to be stopped; stopSelf with no start id stops the service even
            // with requests still queued.
            if (action.equals("com.mivorio.dev230101.app279725.AudioCacheUpdater.action.CANCEL")) {
                if (cacheTask != null)
                    cacheTask.cancel();

                stopForeground(true);
                foreground = false;
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
