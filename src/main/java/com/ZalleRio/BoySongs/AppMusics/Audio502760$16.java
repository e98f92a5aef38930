package com.ZalleRio.BoySongs.AppMusics;

/**
 * A {@link PlaylistFetcher.PlaylistListener} that hands the result on to {@link Audio502760} so that
 * it can fetch the track information for the given item.
 */
/*package*/ final class Audio502760$16 implements PlaylistFetcher.PlaylistListener {
    
    final Audio502760 audio;
    final AudioItem item;
    
    Audio502760$16 ( Audio502760 audio, AudioItem item ) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Passes the result on together with the same item, so the track info is fetched for that
     * item.
     */
    @Override
    public final void onResult(PlaylistResult result) {
        audio.getTrackInfoAfterGetPlaylist(item, result);
    }

    @Override
    public final void onError(String errorStatus, int errorCode) {
        // Only the error codes -3 and -1 keep the error status text.
        switch (errorCode) {
        case -3:
        case -1:
            audio.playlistName = errorStatus;
            break;
        default:
            // Any other code leaves playlistName unchanged and is otherwise dropped.
            return;
        }
    }
}
