/*
 * Drives Audio30772_PlaylistManager through the Host rule. Each test starts the service with an
 * action intent, then reads extras from the intent that host.await returns for a full broadcast
 * action. The current playlist is static state that every test touches, so setCurrentPlaylist in
 * @Before reinstalls a one-track playlist "pl-1" each time. Tests that need the failure paths
 * clear it with null. Results are also checked through the status that readStatus and the is…
 * helpers read from shared preferences.
 */
package com.mivorio.dev230101.app279725;

import static com.mivorio.dev230101.app279725.Audio30772_PlaylistManager.*;
import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    @Rule
    public final Host host = new Host();

    /**
     * Prefix joined to suffixes such as PLAYLIST_SAVED to form the full action each await waits
     * for.
     */
    private static final String B = "Audio30772.PlaylistManager.broadcast.";

    @Before
    public void setCurrent() {
        // The id "pl-1" and name "walks" given here are what the load and expand tests later read
        // back as EXTRA_PLAYLIST_ID and loaded.name.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("pl-1", "walks");
        expander.title = "Walks";
        expander.description = "Out and about";
        expander.author = "Ann";
        expander.imageName = "walk.png";
        // addTracks takes parallel arrays of files, titles, descriptions and track types, so one
        // element each gives exactly one track.
        setCurrentPlaylist(expander.addTracks(new String[] {"a.mp3"}, new String[] {"A"},
                new String[] {"first"}, new String[] {"music"}).build());
    }

    private Intent intent(String action, String filename) {
        // The intent names the service class explicitly; a null filename is allowed, as expand
        // passes one.
        return new Intent(action, null, host.app, Audio30772_PlaylistManager.class).putExtra(EXTRA_FILENAME, filename);
    }

    private Intent expand() {
        // Only the resource ids of the string arrays are sent, and the manager reads the arrays
        // itself.
        return intent(ACTION_EXPAND, null).putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
    }

    @Test
    public void savedPlaylistLoadsBackFresh() throws Exception {
        host.start(intent(ACTION_SAVE, "walks.pl"));
        assertEquals("walks.pl", host.await(B + "PLAYLIST_SAVED").getStringExtra(EXTRA_FILENAME));
        // Clearing the current playlist means whatever getCurrentPlaylist returns afterwards can
        // only come from the load.
        setCurrentPlaylist(null);

        host.start(createLoadIntent(host.app, "walks.pl"));
        assertEquals("pl-1", host.await(B + "PLAYLIST_LOADED").getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, readStatus(host.app));
        Playlist loaded = getCurrentPlaylist();
        // assertSame shows that loading also assigns the same object to AudioService.playlist.
        assertSame(loaded, AudioService.playlist);
        // Joining the fields with spaces compares all the saved metadata in one assertion.
        assertEquals("walks Walks Out and about Ann walk.png",
                loaded.name + " " + loaded.title + " " + loaded.description + " " + loaded.author + " " + loaded.imageName);
        Playlist.Track track = loaded.tracks.get(0);
        assertEquals("a.mp3 A first music", track.file + " " + track.title + " " + track.description + " " + track.trackType);
        assertEquals(1, loaded.tracks.size());
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
        // A file that was never saved gives NOT_FOUND under PLAYLIST_NOT_LOADED, not an ERROR
        // broadcast.
        host.start(createLoadIntent(host.app, "none.pl"));
        assertEquals("NOT_FOUND", host.await(B + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA_STATUS));

        host.start(intent(ACTION_SAVE, "old.pl"));
        host.await(B + "PLAYLIST_SAVED");
        // Sleeping 30 ms against a 10 ms maximum age makes the saved file at least 30 ms old, well
        // over the limit, so the load reports STALE.
        Thread.sleep(30);
        host.start(intent(ACTION_LOAD, "old.pl").putExtra(EXTRA_MAX_AGE_MILLISECS, 10L));
        assertEquals("STALE", host.await(B + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA_STATUS));

        // An empty filename gives an ERROR broadcast with ERROR_LOADING rather than NOT_FOUND.
        host.start(createLoadIntent(host.app, ""));
        assertEquals("ERROR_LOADING", host.await(B + "ERROR").getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void expandBuildsTheCurrentPlaylistFromTheArraysAndCanSaveIt() throws Exception {
        host.start(expand());
        assertEquals("pl-1", host.await(B + "PLAYLIST_EXPANDED").getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist expanded = getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        assertEquals("Walks", expanded.title);
        String[] titles = host.app.getResources().getStringArray(R.array.playlist_titles);
        // The expanded playlist has one track per entry of the titles array, and reading titles[1]
        // needs at least two entries.
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[1], expanded.tracks.get(1).title);
        assertEquals(PlaylistStatus.EXPANDED, readStatus(host.app));

        // With EXTRA_SAVE_AFTER_EXPANDING set, the expanded broadcast is awaited first and the
        // saved one second, and the save uses EXTRA_FILENAME.
        host.start(expand().putExtra(EXTRA_FILENAME, "expanded.pl").putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
        host.await(B + "PLAYLIST_EXPANDED");
        assertEquals("expanded.pl", host.await(B + "PLAYLIST_SAVED").getStringExtra(EXTRA_FILENAME));
    }

    @Test
    public void expandAndSaveNeedACurrentPlaylist() throws Exception {
        setCurrentPlaylist(null);
        host.start(expand());
        assertEquals("ERROR_EXPANDING", host.await(B + "ERROR").getStringExtra(EXTRA_STATUS));

        host.start(intent(ACTION_SAVE, "nothing.pl"));
        assertEquals("ERROR_SAVING", host.await(B + "ERROR").getStringExtra(EXTRA_STATUS));
        // getFileStreamPath points into the app's files directory, showing that the failed save
        // wrote nothing.
        assertFalse(host.app.getFileStreamPath("nothing.pl").exists());
    }

    @Test
    public void statusHelpersReadTheStoredStatus() {
        // Nothing is stored before this point, so the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(host.app));
        // The status is stored as the enum name in a string preference. commit writes it
        // synchronously, so the helpers see it at once.
        host.app.getSharedPreferences(PREFS_NAME, 0).edit().putString(PREF_STATUS, "LOADING").commit();
        assertTrue(isLoadingOrExpanding(host.app));
        assertFalse(isExpanding(host.app) || isSavingOrExpanding(host.app));
        host.app.getSharedPreferences(PREFS_NAME, 0).edit().putString(PREF_STATUS, "EXPANDING").commit();
        assertTrue(isExpanding(host.app) && isSavingOrExpanding(host.app));
    }
}
