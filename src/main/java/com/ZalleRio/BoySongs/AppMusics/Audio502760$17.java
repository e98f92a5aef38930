package com.ZalleRio.BoySongs.AppMusics;

/**
 * 
 * A {@link TrackInfoListener} that copies the received {@link TrackInfo} and the item's data into
 * the current song fields and shows the current track dialog.
 *
 */
/*package*/ final class Audio502760$17 implements TrackInfoListener {

    final Audio502760 audio;
    final AudioItem item;
    
    Audio502760$17 ( Audio502760 audio, AudioItem item ) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never open together.
        audio.removeDialog(3);
        audio.stopBlinking();
        audio.coverUrl = item.coverUrl;
        // A null info still shows the dialog, with an empty title, artist and album instead of the
        // previous track's values.
        if (info != null) {
            audio.trackTitle = info.title;
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
        } else {
            audio.trackTitle = "";
            audio.trackArtist = "";
            audio.trackAlbum = "";
        }
        audio.trackDuration = "";
        audio.trackUrl = item.trackUrl;
        audio.resetUi();
        // dataReady is set only after every track field and the UI have been updated.
        audio.dataReady = true;
        audio.stopSpinner();
        audio.showDialog(2);
    }
}
