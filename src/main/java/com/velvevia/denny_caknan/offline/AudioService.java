package com.velvevia.denny_caknan.offline;

/**
 * Keeps the playlist that the PlaylistManager last loaded or expanded, for playback. No player is
 * part of this code.
 */
public class AudioService {

    /**
     * Volatile so other threads see the latest playlist set from the PlaylistManager worker
     * thread.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loadedPlaylist) {

        playlist = loadedPlaylist;
    }

    static void onPlaylistExpanded(Playlist expandedPlaylist) {

        playlist = expandedPlaylist;
    }
}
