/*
 * Robolectric tests that drive the Audio502760 activity from start-up to what the user sees. The
 * first test runs the playlist manager intents the activity starts, restarts the activity, and
 * checks the track list and playlist name. Another test checks how the cover view scales. The tap
 * tests serve a playlist from a local server and click a track. PlaylistFetcher then reads the
 * playlist, and the track info comes from the shadowed MediaMetadataRetriever. Metadata and
 * exceptions are registered per stream URL, so each case chooses whether the first stream has
 * info, none, or fails.
 */
package com.ZalleRio.BoySongs.AppMusics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio502760Test {

    @Before
    public void setUp() throws Exception {
        // Every test begins from Host.reset, so a playlist or server set up by an earlier test is
        // not relied on.
        Host.reset();
    }

    private static Audio502760 start() {
        // setup() takes the activity through create, start and resume, so its views exist and have
        // been laid out before any lookup.
        return Robolectric.buildActivity(Audio502760.class).setup().get();
    }

    private static String titles(ListView list) {
        // Appends each adapter item's toString followed by '|', so items A and B give "A|B|"; the
        // expected strings add the trailing '|' to match.
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            titles.append(list.getItemAtPosition(i)).append('|');
        }
        return titles.toString();
    }

    @Test
    public void firstStartExpandsAndSavesTheArraysAndSecondStartLoadsTheFile() throws Exception {
        Audio502760 first = start();
        // The first start takes two rounds of the manager before the list is complete; each round
        // runs the intent most recently started for the manager and lets the main looper finish.
        Host.run(Audio502760_PlaylistManager.class, Host.started(Audio502760_PlaylistManager.class));
        Host.idle();
        Host.run(Audio502760_PlaylistManager.class, Host.started(Audio502760_PlaylistManager.class));
        Host.idle();
        String expected = String.join("|", first.getResources().getStringArray(R.array.track_titles)) + "|";
        assertEquals(expected, titles(first.findViewById(R.id.tracks)));

        // Clearing the in-memory playlist means the second activity can only show the titles by
        // reading the file written during the first start.
        Audio502760_PlaylistManager.setLastPlaylist(null);
        Audio502760 second = start();
        Host.run(Audio502760_PlaylistManager.class, Host.started(Audio502760_PlaylistManager.class));
        Host.idle();
        // No further manager intent follows the load, so the second start does not expand the
        // arrays again.
        assertNull(shadowOf(Host.app()).getNextStartedService());
        assertEquals(expected, titles(second.findViewById(R.id.tracks)));
        assertEquals(second.getString(R.string.app_name),
                ((TextView) second.findViewById(R.id.playlist_name)).getText().toString());
    }

    private static String measure(String dimension, int width, int height, FrameLayout parent) {
        // The view is 50% of the width of the ancestor with id main; when no such ancestor exists,
        // only the dimension attribute decides the size.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.dimension, dimension)
                .addAttribute(R.attr.parentId, "@id/main").addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView view = new AspectRatioImageView(Host.app(), attrs);
        view.setImageResource(R.drawable.cover); // 160x90
        if (parent != null) {
            parent.addView(view);
        }
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void coverMeasuresToItsDrawablesAspectRatio() {
        AspectRatioImageView cover = start().findViewById(R.id.cover);
        assertEquals(cover.getMeasuredWidth() * 90 / 160.0, cover.getMeasuredHeight(), 1);

        // With "width", a width of 320 fixes the height: 320 * 90 / 160 = 180, and the 1000
        // allowed is ignored.
        assertEquals("320x180", measure("width", 320, 1000, null));
        assertEquals("320x180", measure("height", 1000, 180, null));
        // With both dimensions, 320 wide would need 180 tall, but only 100 fits, so height wins:
        // 100 * 160 / 90 = 177.8, rounded to 178.
        assertEquals("178x100", measure("width|height", 320, 100, null));
        // The ancestor with id main is 400 wide, and widthRatio 0.5 caps the width at 200.
        FrameLayout main = new FrameLayout(Host.app());
        main.setId(R.id.main);
        main.setLayoutParams(new FrameLayout.LayoutParams(400, 300));
        FrameLayout inner = new FrameLayout(Host.app());
        main.addView(inner);
        // The measured width stays 320, while the height follows the capped 200 width: 200 * 90 /
        // 160 = 112.5, shown as 113.
        assertEquals("320x113", measure("width", 320, 1000, inner));
    }

    /** Taps a track that the server at url stands for, and waits until done holds. */
    private static Audio502760 tap(String url, java.util.function.Predicate<Audio502760> done) throws Exception {
        Audio502760 activity = start();
        ListView list = activity.findViewById(R.id.tracks);
        ((ArrayAdapter<AudioItem>) list.getAdapter()).add(new AudioItem(url, "cover.png", "T", "D", "m3u"));
        // Clicking the item starts the fetch of its URL as a playlist; done decides which outcome
        // the caller waits for.
        list.performItemClick(null, 0, 0);
        Host.await(() -> done.test(activity));
        return activity;
    }

    private static String dialogMessage() {
        return shadowOf((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void tappingATrackShowsTheFirstStreamsTrackInfo() throws Exception {
        String stream = "http://127.0.0.1:1/stream";
        // Only the first stream has metadata, so the dialog text proves the first entry of the
        // playlist is the one that was read.
        ShadowMediaMetadataRetriever.addMetadata(stream, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
        ShadowMediaMetadataRetriever.addMetadata(stream, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(stream, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        // PlaylistFetcher drops the #EXTM3U and #EXTINF lines, which leaves two entries: the
        // stream and the second URL.
        String m3u = Host.serve("/list.m3u", 200, "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:-1,One\n" + stream + "\nhttp://127.0.0.1:1/second\n").getBytes());
        Audio502760 activity = tap(m3u, a -> a.dataReady);
        assertEquals("Title\nArtist\nAlbum", dialogMessage());
        assertEquals("Title", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        // The activity keeps the URL that was tapped, not the stream URL resolved from it.
        assertEquals(m3u, activity.trackUrl);

        // The path "/list" has no .pls suffix, so only the audio/x-scpls type makes this a PLS. Of
        // its lines, only File1= yields an entry.
        String pls = Host.serve("/list", 200, "audio/x-scpls", ("[playlist]\nNumberOfEntries=1\nFile1=" + stream + "\nTitle1=One\n").getBytes());
        tap(pls, a -> a.dataReady);
        assertEquals("Title\nArtist\nAlbum", dialogMessage());
    }

    @Test
    public void emptyPlaylistFailedReadAndHttpErrorEachEndTheirOwnWay() throws Exception {
        // A playlist with no entries still ends in the info dialog, with all three lines empty.
        tap(Host.serve("/empty.m3u", 200, "audio/x-mpegurl", "#EXTM3U\n".getBytes()), a -> a.dataReady);
        assertEquals("\n\n", dialogMessage());

        String broken = "http://127.0.0.1:1/broken";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        // The body has no final newline, but readLine still returns the File1 line. The exception
        // registered for that stream ends in the toast rather than a dialog.
        tap(Host.serve("/broken.pls", 200, "audio/x-scpls", ("File1=" + broken).getBytes()), a -> ShadowToast.getLatestToast() != null);
        assertEquals(Host.app().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // A 404 makes PlaylistFetcher report error code -3 with the status text, and that text
        // becomes the playlist name.
        Audio502760 missing = tap(Host.serve("/gone.m3u", 404, "text/plain", new byte[0]), a -> !"".equals(a.playlistName));
        assertEquals("Not Found", missing.playlistName);
    }
}
