package com.ZalleRio.BoySongs.AppMusics;

/**
 * One track of a {@link Playlist}.
 */
final class AudioItem {

    final String trackUrl;
    final String coverUrl;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String trackUrl, String coverUrl, String title, String description, String trackType) {
        this.trackUrl = trackUrl;
        this.coverUrl = coverUrl;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * The track list shows the title.
     */
    @Override
    public String toString() {
        return title;
    }
}
