package com.mivorio.dev230101.app279725;

/**
 * Stand-in for the playback service, which is not part of this module: only the two hooks that
 * Audio30772_PlaylistManager calls, keeping the playlist handed to it as the one playback uses.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
