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

import java.io.IOException;
import java.util.HashMap;

/**
 * The launcher activity: lists the playlist's tracks and shows the track info of a tapped track.
 * Its listeners live in their own files (Audio502760$16 to $19), so it keeps its own anonymous
 * classes well below sixteen.
 */
public class Audio502760 extends Activity {

    private static final String PLAYLIST_FILE = "playlist.dat";
    private static final String PLAYLIST_ID = "boysongs";
    private static final String EXTRA = "com.ZalleRio.BoySongs.AppMusics.PlaylistManager.extra.";

    String playlistName = "";
    String coverUrl = "";
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackDuration = "";
    String trackUrl = "";
    boolean dataReady;

    private TextView playlistNameView;
    private TextView titleView;
    private TextView artistView;
    private TextView albumView;
    private TextView durationView;
    private View cover;
    private View spinner;
    private ArrayAdapter<AudioItem> tracks;

    /**
     * Lists the loaded or expanded playlist; when no saved playlist could be loaded, has the
     * manager expand a new one from the app's arrays and save it for the next start.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String prefix = Audio502760_PlaylistManager.getActionPrefix();
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                Audio502760_PlaylistManager.setLastPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.app_name)));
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
                tracks.clear();
                tracks.addAll(playlist.tracks);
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
        startService(Audio502760_PlaylistManager.loadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void onTrackClick(AudioItem item) {
        spinner.setVisibility(View.VISIBLE);
        Animation blink = new AlphaAnimation(1f, 0.3f);
        blink.setDuration(400);
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(Animation.INFINITE);
        cover.startAnimation(blink);
        new PlaylistFetcher(new Audio502760$16(this, item)).execute(item.trackUrl);
    }

    /**
     * Reads the track info of the result's first entry off the main thread, then hands it on on
     * the main thread; no entry shows empty info and a failed read shows an error.
     */
    void getTrackInfoAfterGetPlaylist(final AudioItem item, final PlaylistResult result) {
        showDialog(3);
        new Thread(() -> {
            Runnable next;
            if (result.entries.isEmpty()) {
                next = new Audio502760$18(this, item);
            } else {
                try {
                    TrackInfo info = readTrackInfo(result.entries.get(0));
                    next = () -> new Audio502760$17(this, item).onTrackInfo(info);
                } catch (RuntimeException | IOException e) {
                    next = new Audio502760$19(this);
                }
            }
            runOnUiThread(next);
        }).start();
    }

    private static TrackInfo readTrackInfo(String url) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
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
        if (id == 2) {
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
}
