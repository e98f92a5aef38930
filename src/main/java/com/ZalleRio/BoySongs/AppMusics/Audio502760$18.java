package com.ZalleRio.BoySongs.AppMusics;

/**
 * 
 * A {@link Runnable} that shows the current track dialog with empty track information, using
 * only the item's data.
 *
 */
/*package*/ final class Audio502760$18 implements Runnable {

    final Audio502760 audio;
    final AudioItem item;
    
    Audio502760$18 ( Audio502760 audio, AudioItem item ) {
        this.audio = audio;
        this.item = item;
    }
    
    /**
     * Same result as the track info listener receiving null info, except that the spinner is
     * stopped before the fields are set.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.stopBlinking();
        audio.stopSpinner();
        audio.coverUrl = item.coverUrl;
        audio.trackTitle = "";
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackDuration = "";
        audio.trackUrl = item.trackUrl;
        audio.resetUi();
        // dataReady is set after every field and the UI are in place.
        audio.dataReady = true;
        audio.showDialog(2);
    }
}
