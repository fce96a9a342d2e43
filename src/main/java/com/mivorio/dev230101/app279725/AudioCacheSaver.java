package com.mivorio.dev230101.app279725;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * IntentService that saves the map AudioCacheService registered under FILENAME to that file,
 * then sends a local SAVED, ERROR or CANCELLED broadcast carrying the request's extras. It is
 * started with startForegroundService, so it is in the foreground while it handles a request.
 */
public class AudioCacheSaver extends IntentService {

    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";

    /**
     * Volatile because the worker thread sets it and onStartCommand and onDestroy cancel it on the
     * main thread.
     */
    private volatile CancelHandle cacheTask;

    private boolean foreground;

    /**
     * Requests that onStartCommand has queued and onHandleIntent has not finished yet.
     */
    private final AtomicInteger queuedRequests = new AtomicInteger();

    private LocalBroadcastManager broadcaster;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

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

        // The channel must exist before onStartCommand posts the foreground notification to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Stops a save still running when the service is torn down, for example after CANCEL
        // calls stopSelf.
        CancelHandle task = cacheTask;
        if (task != null)
            task.cancel();
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancellation is handled in onStartCommand; a queued CANCEL only drops the notification.
        if (intent != null && !"com.mivorio.dev230101.app279725.AudioCacheSaver.action.CANCEL".equals(intent.getAction())) {
            final String fileName = intent.getStringExtra("com.mivorio.dev230101.app279725.extra.FILENAME");
            AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(fileName);
            if (audioCacheMap == null) {
                // No name, or no map registered under it.
                broadcast("com.mivorio.dev230101.app279725.AudioCacheSaver.broadcast.ERROR", intent);
            } else {
                CancelHandle task = new CancelSignal();
                cacheTask = task;
                try {
                    audioCacheMap.save(this, fileName, task);
                    if (task.isCancelled())
                        broadcast("com.mivorio.dev230101.app279725.AudioCacheSaver.broadcast.CANCELLED", intent);
                    else
                        broadcast("com.mivorio.dev230101.app279725.AudioCacheSaver.broadcast.SAVED", intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcast("com.mivorio.dev230101.app279725.AudioCacheSaver.broadcast.ERROR", intent);
                } finally {
                    cacheTask = null;
                }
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

            // CANCEL acts here because the worker thread may still be busy with a running save.
            if ("com.mivorio.dev230101.app279725.AudioCacheSaver.action.CANCEL".equals(intent.getAction())) {
                CancelHandle task = cacheTask;
                if (task != null)
                    task.cancel();

                stopForeground(true);
                foreground = false;
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
