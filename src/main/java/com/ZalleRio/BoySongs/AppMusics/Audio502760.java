/*
 * Lists a playlist's tracks and, when one is tapped, shows that track's title, artist and album in
 * a dialog. On creation the activity registers for the playlist manager's local broadcasts and
 * then asks the manager to load the saved playlist; when none loads, it asks for one expanded from
 * the app's arrays, and a loaded or expanded playlist fills the list. A tap runs PlaylistFetcher
 * on the track's URL, and the metadata of the first fetched entry is read on a worker thread. One
 * of the nested listeners or tasks then applies the outcome on the main thread by writing the
 * shared track fields, refreshing the views and opening dialog 2, while progress dialog 3 is shown
 * in between.
 */
package com.ZalleRio.BoySongs.AppMusics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;

/**
 * The launcher activity: lists the playlist's tracks and shows the track info of a tapped track.
 */
public class Audio502760 extends Activity {

    /**
     * Private file that the manager is asked to load at start and that an expanded playlist is
     * saved to.
     */
    private static final String PLAYLIST_FILE = "playlist.dat";
    private static final String PLAYLIST_ID = "boysongs";
    /**
     * Prefix of the manager's extra keys; each key sent below is this prefix plus a name such as
     * FILENAME.
     */
    private static final String EXTRA = "com.ZalleRio.BoySongs.AppMusics.PlaylistManager.extra.";

    /**
     * Current-track state: the nested listeners and tasks write these fields, resetUi copies them
     * to the views, and onPrepareDialog reads the title, artist and album.
     */
    String playlistName = "";
    String coverUrl = "";
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackDuration = "";
    String trackUrl = "";
    /**
     * Set to true by CurrentTrackListener and EmptyTrackInfoTask once a track's info, read or
     * empty, has been applied.
     */
    boolean dataReady;

    private TextView playlistNameView;
    private TextView titleView;
    private TextView artistView;
    private TextView albumView;
    private TextView durationView;
    private View cover;
    private View spinner;
    /**
     * Backs the track list; each AudioItem shows as its title through its toString.
     */
    private ArrayAdapter<AudioItem> tracks;

    /**
     * Lists the loaded or expanded playlist; when no saved playlist could be loaded, has the
     * manager expand a new one from the app's arrays and save it for the next start.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String prefix = Audio502760_PlaylistManager.getActionPrefix();
            // Only the three actions in the filter from onCreate arrive here, so anything other
            // than NOT_LOADED is LOADED or EXPANDED.
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                Audio502760_PlaylistManager.setLastPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.app_name)));
                // The four arrays are indexed in parallel, one track per index, and
                // SAVE_AFTER_EXPANDING has the result written to PLAYLIST_FILE.
                startService(new Intent(prefix + "action.EXPAND", null, context, Audio502760_PlaylistManager.class)
                        .putExtra(EXTRA + "FILENAME", PLAYLIST_FILE)
                        .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                        .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            } else {
                Playlist playlist = Audio502760_PlaylistManager.getLastPlaylist();
                playlistName = playlist.name;
                // Clearing first keeps a second broadcast, such as EXPANDED after LOADED, from
                // doubling the list.
                tracks.clear();
                tracks.addAll(playlist.tracks);
                // Besides the new playlist name, this also reapplies the current-track fields to
                // their views.
                resetUi();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio502760);
        cover = findViewById(R.id.cover);
        spinner = findViewById(R.id.spinner);
        playlistNameView = findViewById(R.id.playlist_name);
        titleView = findViewById(R.id.track_title);
        artistView = findViewById(R.id.track_artist);
        albumView = findViewById(R.id.track_album);
        durationView = findViewById(R.id.track_duration);
        tracks = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.tracks);
        list.setAdapter(tracks);
        list.setOnItemClickListener((parent, view, position, id) -> onTrackClick(tracks.getItem(position)));

        String prefix = Audio502760_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // Started only after the receiver is registered, so a quick reply from the manager cannot
        // arrive before anything listens for it.
        startService(Audio502760_PlaylistManager.loadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Unregistering keeps the manager's later broadcasts from reaching a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void onTrackClick(AudioItem item) {
        spinner.setVisibility(View.VISIBLE);
        // Fades the cover from full to 30% opacity over 400 ms and back again, endlessly, until
        // stopBlinking clears it.
        Animation blink = new AlphaAnimation(1f, 0.3f);
        blink.setDuration(400);
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(Animation.INFINITE);
        cover.startAnimation(blink);
        // The fetch's result or error comes back on the main thread to a TrackPlaylistListener,
        // which carries the tapped item along.
        new PlaylistFetcher(new TrackPlaylistListener(this, item)).execute(item.trackUrl);
    }

    /**
     * Reads the track info of the result's first entry off the main thread, then hands it on on
     * the main thread; no entry shows empty info and a failed read shows an error.
     */
    void getTrackInfoAfterGetPlaylist(final AudioItem item, final PlaylistResult result) {
        // Progress dialog 3 stays up until one of the tasks below calls removeDialog(3).
        showDialog(3);
        new Thread(() -> {
            // Chosen on the worker thread but run on the main thread, since every choice touches
            // views or dialogs.
            Runnable next;
            if (result.entries.isEmpty()) {
                next = new EmptyTrackInfoTask(this, item);
            } else {
                try {
                    // Only the first entry is read, e.g. the first FileN= URL of a .pls list, or
                    // the tapped URL itself when the fetcher treated it as a stream.
                    TrackInfo info = readTrackInfo(result.entries.get(0));
                    next = () -> new CurrentTrackListener(this, item).onTrackInfo(info);
                } catch (RuntimeException | IOException e) {
                    next = new TrackInfoErrorTask(this);
                }
            }
            runOnUiThread(next);
        }).start();
    }

    private static TrackInfo readTrackInfo(String url) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map is empty; extractMetadata returns null for a missing tag, and the
            // finally block frees the native retriever even when a call throws.
            retriever.setDataSource(url, new HashMap<String, String>());
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        } finally {
            retriever.release();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: showDialog builds each id once through here and reuses it until
        // removeDialog drops it.
        if (id == 2) {
            // Created with an empty message so the dialog has a message view that onPrepareDialog
            // can fill in on every opening.
            return new AlertDialog.Builder(this).setTitle(R.string.current_track).setMessage("")
                    .setPositiveButton(android.R.string.ok, null).create();
        } else if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Dialog 2 is created once and shows the current track each time it opens.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == 2) {
            ((AlertDialog) dialog).setMessage(trackTitle + "\n" + trackArtist + "\n" + trackAlbum);
        }
    }

    /**
     * Copies the playlist name and current-track fields into their views; trackDuration is set to
     * empty by both tasks that call this.
     */
    void resetUi() {
        playlistNameView.setText(playlistName);
        titleView.setText(trackTitle);
        artistView.setText(trackArtist);
        albumView.setText(trackAlbum);
        durationView.setText(trackDuration);
    }

    void stopSpinner() {
        spinner.setVisibility(View.GONE);
    }

    void stopBlinking() {
        cover.clearAnimation();
    }

    /**
     * A {@link PlaylistFetcher.PlaylistListener} that hands the result on to {@link Audio502760} so that
     * it can fetch the track information for the given item.
     */
    static final class TrackPlaylistListener implements PlaylistFetcher.PlaylistListener {
    
        final Audio502760 audio;
        final AudioItem item;
    
        TrackPlaylistListener ( Audio502760 audio, AudioItem item ) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResult(PlaylistResult result) {
            // Runs on the main thread, since PlaylistFetcher calls it from onPostExecute.
            audio.getTrackInfoAfterGetPlaylist(item, result);
        }

        @Override
        public final void onError(String errorStatus, int errorCode) {
            // Only the error codes -3 and -1 keep the error status text.
            switch (errorCode) {
            case -3:
            case -1:
                // The stored text shows only when resetUi next runs, e.g. after the next playlist
                // broadcast or track lookup.
                audio.playlistName = errorStatus;
                break;
            default:
                return;
            }
        }
    }

    /**
     * 
     * A {@link TrackInfoListener} that copies the received {@link TrackInfo} and the item's data into
     * the current song fields and shows the current track dialog.
     *
     */
    static final class CurrentTrackListener implements TrackInfoListener {

        final Audio502760 audio;
        final AudioItem item;
    
        CurrentTrackListener ( Audio502760 audio, AudioItem item ) {
            this.audio = audio;
            this.item = item;
        }
    
        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Removing dialog 3 rather than dismissing it drops it, so the next lookup builds a
            // fresh progress dialog.
            audio.removeDialog(3);
            audio.stopBlinking();
            audio.coverUrl = item.coverUrl;
            // A null info is treated like a track with no tags, so all three fields become empty.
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
            // Every field is written before showDialog(2), because onPrepareDialog builds the
            // dialog's message from them as it opens.
            audio.resetUi();
            audio.dataReady = true;
            audio.stopSpinner();
            audio.showDialog(2);
        }
    }

    /**
     * 
     * A {@link Runnable} that shows the current track dialog with empty track information, using
     * only the item's data.
     *
     */
    static final class EmptyTrackInfoTask implements Runnable {

        final Audio502760 audio;
        final AudioItem item;
    
        EmptyTrackInfoTask ( Audio502760 audio, AudioItem item ) {
            this.audio = audio;
            this.item = item;
        }
    
        @Override
        public final void run() {
            // Same steps as CurrentTrackListener with all tags empty, for a fetched list that held
            // no entries.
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
            audio.dataReady = true;
            audio.showDialog(2);
        }
    }

    /**
     * A {@link Runnable} that closes the progress dialog and shows an error when the track info
     * could not be fetched.
     */
    static final class TrackInfoErrorTask implements Runnable {

        final Audio502760 audio;
    
        TrackInfoErrorTask ( Audio502760 audio ) {
            this.audio = audio;
        }
    
        @Override
        public final void run() {
            // Only the progress dialog is removed; the current-track fields and their views keep
            // their earlier values.
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

        }
    }
}
