package com.ZalleRio.BoySongs.AppMusics;

import android.widget.Toast;

/**
 * A {@link Runnable} that closes the progress dialog and shows an error when the track info
 * could not be fetched.
 */
/*package*/ final class Audio502760$19 implements Runnable {

    final Audio502760 audio;
    
    Audio502760$19 ( Audio502760 audio ) {
        this.audio = audio;
    }
    
    /**
     * Only the dialog is removed. Blinking, the spinner and the track fields are left as they are.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }
}
