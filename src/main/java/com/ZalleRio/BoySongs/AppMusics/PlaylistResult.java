package com.ZalleRio.BoySongs.AppMusics;

import java.util.ArrayList;
import java.util.List;

/**
 * What a {@link PlaylistFetcher} found at a URL: the stream URLs of an M3U or PLS playlist, or the
 * URL itself for any other audio response.
 */
final class PlaylistResult {

    final String url;
    final List<String> entries = new ArrayList<>();

    PlaylistResult(String url) {
        this.url = url;
    }
}
