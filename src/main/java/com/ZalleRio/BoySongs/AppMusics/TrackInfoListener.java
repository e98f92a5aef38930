package com.ZalleRio.BoySongs.AppMusics;

/**
 * Receives the track info of a stream on the main thread.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
