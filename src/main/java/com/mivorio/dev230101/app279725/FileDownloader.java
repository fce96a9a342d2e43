/*
 * Runs file downloads one request at a time on the IntentService worker thread and reports each
 * stage through local broadcasts. onHandleIntent reads the request extras. downloadFile then
 * resolves the target file, holds a Wi-Fi lock and hands the transfer to DownloadManager with a
 * ProgressReporter. After that, DOWNLOADED, ERROR or CANCELLED is broadcast. Cancel intents are
 * caught in onStartCommand on the main thread, which sets the shared volatile flags that the
 * worker and the reporter read, and broadcasts copy the request's extras so receivers can match
 * them to their request.
 */
package com.mivorio.dev230101.app279725;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * Source URI and timestamp of the request now on the worker thread; onStartCommand compares
     * cancel intents against them from the main thread, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy; once set, onHandleIntent reports CANCELLED instead
     * of DOWNLOADED.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; every broadcast goes through it, so they stay inside this app's
     * process.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Callback handed to DownloadManager for one download; it builds PROGRESS broadcasts and hands
     * the cancel flag back on each call.
     */
    final class ProgressReporter implements DownloadManager.ProgressCallback
    {
        /**
         * Separate copy of the cancel flag, set from the main thread by onStartCommand and
         * onDestroy.
         */
        volatile boolean cancelled;

        private String fromUri;
        private long totalBytes;
        private Intent requestIntent;

        ProgressReporter(String fromUri, Intent requestIntent)
        {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getChunkSize()
        {
            // Five percent of the total, but never below 2 MiB. A 100 MiB total gives 5 MiB, and a
            // 10 MiB total gives 0.5 MiB, so 2 MiB wins. Before setTotalBytes runs, totalBytes is
            // 0, which also gives 2 MiB.
            return Math.max((int)(0.05 * totalBytes), 2*1024*1024);
        }

        @Override
        public final boolean onProgress(long numBytes)
        {
            // After a cancel no more progress is broadcast, and the return value passes the flag
            // back to the caller.
            if (!cancelled)
            {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PROGRESS);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Send back the request intent's extras
                if (requestIntent != null)
                {
                    broadcastIntent.putExtras(requestIntent.getExtras());
                }

                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, numBytes);
                // This is whatever setTotalBytes last stored, or 0 if it was never called.
                broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

                broadcaster.sendBroadcast(broadcastIntent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }
    }
    /**
     * Reporter of the current download, kept in a field so the main thread can flag it cancelled.
     */
    volatile ProgressReporter reporter;

    /**
     * Returns the target file when it was downloaded, or when it already existed and overwrite is
     * false. Returns null on a null argument or an IOException, and throws
     * IllegalArgumentException when no filename can be guessed for a directory target.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent)
    {
        File downloadedFile = null;

        if (fromUri != null && toPath != null)
        {
            File file = new File(toPath);

            // If output is a directory then generate filename from the source URI
            if (file.isDirectory())
            {
                // No content disposition or MIME type is given, so the name is guessed from the
                // URI alone.
                String filename = URLUtil.guessFileName(fromUri, null, null);

                if (filename != null)
                {
                    file = new File(file, filename);
                }
                else
                {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // Check if file exists and should not be overwritten
            if (!overwrite && file.exists())
            {
                // Reusing the existing file skips the download entirely, and onHandleIntent still
                // broadcasts DOWNLOADED for it.
                downloadedFile = file;
            }
            else
            {
                Context context = getApplicationContext();

                WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

                try
                {
                    // The lock is not reference counted, so the single release in finally frees it
                    // however many times acquire ran.
                    if (wifiLock != null)
                    {
                        // Hold a Wi-Fi lock while downloading; acquiring it may be unsupported
                        wifiLock.setReferenceCounted(false);

                        // A failed acquire is only logged, and the download goes on without the
                        // lock.
                        try
                        {
                            wifiLock.acquire();
                        }
                        catch (UnsupportedOperationException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    String filename = file.getAbsolutePath();

                    // DOWNLOADING announces the resolved absolute path before any bytes are
                    // fetched.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Send back the request intent's extras
                    if (requestIntent != null)
                    {
                        broadcastIntent.putExtras(requestIntent.getExtras());
                    }

                    broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    broadcastIntent.putExtra(EXTRA_TO_PATH, filename);

                    broadcaster.sendBroadcast(broadcastIntent);

                    // A fresh reporter is made for each download and stored in the field before
                    // the blocking call, so a cancel arriving mid-transfer can reach it.
                    reporter = new ProgressReporter(fromUri, new Intent(requestIntent));
                    // Blocks the worker thread until the transfer returns or throws.
                    DownloadManager.download(fromUri, file, acceptHeader, unacceptableMimeTypes, reporter);

                    // Set whenever download returns without throwing; onHandleIntent tells a
                    // cancel apart afterwards by the cancelled flag.
                    downloadedFile = file;
                }
                catch(IOException e)
                {
                    e.printStackTrace();

                    // The error is broadcast here and null is returned, so onHandleIntent sends no
                    // DOWNLOADED for this request.
                    broadcastError(fromUri, e.getMessage(), requestIntent);
                }
                finally
                {
                    // Release the lock
                    if (wifiLock != null && wifiLock.isHeld())
                    {
                        wifiLock.release();
                    }
                }
            }
        }

        return downloadedFile;
    }

    // Broadcast errors
    private void broadcastError(String fromUri, String errorMessage, Intent requestIntent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Send back the request intent's extras
        if (requestIntent != null)
        {
            broadcastIntent.putExtras(requestIntent.getExtras());
        }

        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Can be sent twice for one download: once when onStartCommand accepts a cancel, and again
     * when onHandleIntent later finds the flag set.
     */
    private void broadcastCancelled(String fromUri, Intent requestIntent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Send back the request intent's extras
        if (requestIntent != null)
        {
            broadcastIntent.putExtras(requestIntent.getExtras());
        }

        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must run before any intent is handled, since every broadcast path uses broadcaster.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Flags both the service and the running reporter, so a download still on the worker
        // thread sees the cancel.
        cancelled = true;
        if (reporter != null) reporter.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Stored in fields so that onStartCommand can match later cancel intents against this
        // request.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath != null)
        {
            File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Was this cancelled?
            if (cancelled)
            {
                broadcastCancelled(fromUri, intent);
            }
            else
            {
                if (downloadedFile != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_DOWNLOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Send back the request intent's extras
                    broadcastIntent.putExtras(intent.getExtras());

                    broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    broadcastIntent.putExtra(EXTRA_TO_PATH, downloadedFile.getAbsolutePath());

                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
        }
        else
        {
            // A missing source or target is reported as an error instead of downloading; fromUri
            // may be null here.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread while onHandleIntent may be blocked in a download, which lets a
        // cancel take effect mid-transfer; the intent is still passed to super and so is also
        // queued.
        if (intent != null)
        {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                boolean ok = true;
                // Rejects a cancel stamped before the running request. With 2000 running, a cancel
                // at 1500 is ignored and one at 2500 is accepted. A 0 on either side skips this
                // check.
                if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp)
                {
                    ok = false;
                }

                // Do a basic sanity check to ensure that the URI is valid for this running download
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && ok))
                {
                    // Reached for a null URI, which cancels whatever runs, or for a non-empty URI
                    // equal to the running one that passed the timestamp check.
                    cancelled = true;

                    if (reporter != null) reporter.cancelled = true;

                    // Reports the running download's URI rather than the cancel intent's, which
                    // may be null.
                    broadcastCancelled(this.fromUri, intent);

                    stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    // Intent actions
    public static final String ACTION_CANCEL = "com.mivorio.dev230101.app279725.FileDownloader.action.CANCEL";

    // Extras common to start intent and broadcasts
    public static final String EXTRA_FROM_URI      = "com.mivorio.dev230101.app279725.extra.FROM_URI";

    // Extras for the start intent
    public static final String EXTRA_TIMESTAMP     = "com.mivorio.dev230101.app279725.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH       = "com.mivorio.dev230101.app279725.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev230101.app279725.extra.ACCEPT_HEADER";
    /**
     * Carries an ArrayList of MIME types, read with getStringArrayListExtra and passed through to
     * DownloadManager.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev230101.app279725.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE     = "com.mivorio.dev230101.app279725.extra.OVERWRITE";

    // Extras for progress broadcast
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev230101.app279725.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES   = "com.mivorio.dev230101.app279725.extra.TOTAL_BYTES";

    // Extras for error broadcast
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev230101.app279725.extra.ERROR_MESSAGE";

    // Broadcasts
    public static final String BROADCAST_DOWNLOADED  = "com.mivorio.dev230101.app279725.FileDownloader.broadcast.DOWNLOADED";
    /**
     * Sent once the target path is resolved, before the transfer starts.
     */
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev230101.app279725.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS    = "com.mivorio.dev230101.app279725.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_ERROR       = "com.mivorio.dev230101.app279725.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED   = "com.mivorio.dev230101.app279725.FileDownloader.broadcast.CANCELLED";
}
