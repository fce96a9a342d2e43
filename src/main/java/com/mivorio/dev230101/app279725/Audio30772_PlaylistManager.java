/*
 * Runs playlist loading, expansion and saving on the background worker thread of an IntentService,
 * reporting each outcome through local broadcasts and persisting a PlaylistStatus in shared
 * preferences that other components read through the static helpers. Intents are handled one at a
 * time in onHandleIntent; a loaded or expanded playlist becomes the static currentPlaylist when
 * its success broadcast is sent, and saving writes either currentPlaylist or a freshly expanded
 * playlist. A cancel intent is caught in onStartCommand on the main thread, ahead of the queue,
 * and marks the flag, loader and expander so that the worker path reports a cancelled status. The
 * status field is assigned only through setStatus, so the in-memory value and the stored
 * preference change together.
 */
package com.mivorio.dev230101.app279725;

import static com.mivorio.dev230101.app279725.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio30772_PlaylistManager extends IntentService {

    /**
     * Callers put these three actions in intents that start the service; ACTION_CANCEL is private
     * and is checked in onStartCommand.
     */
    static final String ACTION_LOAD = "com.mivorio.dev230101.app279725.Audio30772.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.mivorio.dev230101.app279725.Audio30772.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "com.mivorio.dev230101.app279725.Audio30772.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev230101.app279725.Audio30772.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev230101.app279725.Audio30772.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev230101.app279725.Audio30772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev230101.app279725.Audio30772.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev230101.app279725.Audio30772.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = "com.mivorio.dev230101.app279725.Audio30772.PlaylistManager.broadcast.ERROR";
    
    /**
     * getPrefsName returns this name with a trailing dot appended.
     */
    public static final String PREFS_NAME = "com.mivorio.dev230101.app279725.Audio30772.PlaylistManager";
    /**
     * Stores the enum constant's name(), which readStatus turns back into a PlaylistStatus with
     * valueOf.
     */
    static final String PREF_STATUS = "STATUS";

    static final String EXTRA_STATUS = "com.mivorio.dev230101.app279725.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILENAME = "com.mivorio.dev230101.app279725.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev230101.app279725.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A value of 0 or less turns off the staleness check; when the extra is absent, onHandleIntent
     * uses one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev230101.app279725.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These resource ids default to 0 when absent and are passed unchanged to
     * Resources.getStringArray.
     */
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev230101.app279725.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev230101.app279725.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev230101.app279725.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev230101.app279725.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev230101.app279725.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so the playlist outlives any single service instance and is shared with
     * getCurrentPlaylist and setCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
     * replaces these objects.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only when a cancel intent arrives, and checked by the load and expand branches.
     */
    private volatile boolean cancelled;

    public Audio30772_PlaylistManager() {
        super("Audio30772_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness check, so the file is accepted however old its
     * timestamp is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {

        final Intent intent = new Intent(Audio30772_PlaylistManager.ACTION_LOAD, null,
                context, Audio30772_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once here; every broadcast method depends on it being set.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && Audio30772_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel any running load or expansion and stop the service
            cancelled = true;
            if ( playlistLoader != null ){
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if ( playlistExpander != null ){
                playlistExpander.cancel();
            }
            stopSelf();
        }

        // The cancel intent is still queued by super, but it matches no action in onHandleIntent,
        // so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Signal cancellation if destroying service and loading, but not saving
        if ( status != PlaylistStatus.SAVING && playlistLoader != null ){
            // Only a pending or running loader is marked, so a finished or failed state is kept.
            // Saving is skipped because savePlaylist reuses the playlistLoader field for writing.
            if ( playlistLoader.state == Playlist.PlaylistLoader.LoaderState.PENDING || playlistLoader.state == Playlist.PlaylistLoader.LoaderState.RUNNING){
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ( playlistExpander != null ){
            if ( playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING){
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Returns null and sets STALE, NOT_FOUND or ERROR_LOADING when it cannot produce a playlist;
     * if the loader ends cancelled or failed without throwing, it returns null and the status
     * stays LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long max_age) {

        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();

        try {
            // Taken before load() so that time spent loading does not count toward the playlist's
            // age.
            final long now = System.currentTimeMillis();
            playlistLoader.load(this, filename); // throws FileNotFoundException, IOException

            if ( !playlistLoader.isCancelled() && playlistLoader.state != Playlist.PlaylistLoader.LoaderState.FAILED ) {
                final long age = now - playlistLoader.timestamp;
                // Example: max_age is one day (86,400,000 ms) and the file's timestamp is
                // 90,000,000 ms before now, so the age exceeds max_age and the result is STALE. A
                // negative age, meaning a timestamp after now, is also treated as stale.
                if (max_age > 0L && (age < 0L || age > max_age)) {
                    setStatus(STALE);
                    return null;
                }
                playlist = new Playlist(playlistLoader, this);
                setStatus(FRESH);
                // AudioService is told before onHandleIntent broadcasts the result and sets
                // currentPlaylist.
                AudioService.onPlaylistLoaded(playlist);
            }

        } catch (FileNotFoundException ex) {
            setStatus(NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(ERROR_LOADING);
        }
        return playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the intent carries no max age.
                final long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, max_age);
                // Checked after loading, so a playlist that finished just as a cancel arrived is
                // discarded and reported as CANCELLED_LOADING.
                if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // When no playlist is returned, the not-loaded broadcast carries whatever status
                // loadPlaylist left, such as STALE or NOT_FOUND.
                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            }

            else if (ACTION_EXPAND.equals(action)) {

                setStatus(EXPANDING);

                // Use the most recent playlist, that is now stored in currentPlaylist
                final Playlist tempPlaylist = currentPlaylist;
                String playlistId = "";
                if ( tempPlaylist != null ){
                    playlistId = tempPlaylist.id;
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Requires the flag to be set and the filename not to be empty; a null filename
                // still passes here, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist newPlaylist = null;
                if (cancelled) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, tempPlaylist.id);
                } else {
                    final Resources res = getResources();
                    if (res != null) {
                        // Build the expanded playlist from the supplied arrays of files, titles, descriptions and track types
                        playlistExpander = new Playlist.PlaylistExpander(tempPlaylist.id, tempPlaylist.name);

                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);

                        // The expanded playlist carries over the source playlist's metadata; only
                        // the track list comes from the resource arrays.
                        playlistExpander.title = tempPlaylist.title;
                        playlistExpander.description = tempPlaylist.description;
                        playlistExpander.author = tempPlaylist.author;
                        playlistExpander.imageName = tempPlaylist.imageName;

                        newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }

                // Checked after building, because a cancel can arrive on the main thread while the
                // tracks are being added.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(EXPANDED);
                    // AudioService is notified before the broadcast makes newPlaylist the current
                    // playlist.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    broadcastPlaylistExpanded(newPlaylist);

                    if (saveAfterExpanding) {
                        // Runs within the same intent, so the status moves from EXPANDED to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds when this intent is handled; if it is null,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Writes the playlist through a PlaylistLoader and broadcasts either saved or error. It
     * returns early on success, so the error status is set only after a null argument, an empty
     * filename or an IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(SAVING);

        // Replaces the playlistLoader field; onDestroy relies on the SAVING status to leave this
        // loader unmarked.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        try {
            playlistLoader.save(this, filename); // Could throw an IOException
            setStatus(SAVED);
            broadcastPlaylistSaved(filename);
            return;

        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here so that readStatus in other components sees the same
     * value as this instance.
     */
    private void setStatus(final PlaylistStatus status) {

        this.status = status;
        writeStatusPreference(PREF_STATUS, status);
    }
    private void writeStatusPreference(final String key, final PlaylistStatus status) {

        final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the new status is stored before the following
                // broadcast is sent.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it parses the stored enum
     * name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Sets currentPlaylist before sending, so a receiver that calls getCurrentPlaylist gets the
     * playlist whose id is in the broadcast.
     */
    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Make the loaded playlist the current playlist
            currentPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {

        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        // Do not provide a playlist id, as this means none was loaded
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Like broadcastPlaylistLoaded, it updates currentPlaylist before sending the id, so later
     * saves and expansions use the expanded playlist.
     */
    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Make the expanded playlist the current playlist
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Always includes the current status so receivers can tell which operation failed or was
     * cancelled; the filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status instead of the instance field, so it works without a reference to
     * the service; onDestroy leaves the stored value as it is.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == EXPANDING);
    }

    /**
     * True while the last stored status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == LOADING || status == EXPANDING);
    }

    /**
     * True while the last stored status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == SAVING || status == EXPANDING);
    }

    /**
     * Returns PREFS_NAME followed by a dot, not the exact name passed to getSharedPreferences.
     */
    public static String getPrefsName() {
        return PREFS_NAME + ".";
    }
}
