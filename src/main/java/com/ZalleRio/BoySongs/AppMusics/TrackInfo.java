package com.ZalleRio.BoySongs.AppMusics;

/**
 * The title, artist and album read from a stream.
 */
final class TrackInfo {

    final String title;
    final String artist;
    final String album;

    TrackInfo(String title, String artist, String album) {
        this.title = title;
        this.artist = artist;
        this.album = album;
    }
}
