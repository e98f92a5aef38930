package com.ZalleRio.BoySongs.AppMusics;

/**
 * Stand-in for the app's player service, which is not part of these files: it only keeps the
 * playlist that the playlist manager hands over as the player's current playlist.
 */
final class AudioService {

    static volatile Playlist currentPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
