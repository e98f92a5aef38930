/*
 * Tests Audio502760_PlaylistManager through the intents it handles: LOAD, SAVE, EXPAND and CANCEL.
 * Action and extra names are built from two string prefixes. The playlist passes between calls
 * through the manager's static last playlist, and the manager stores its status in shared
 * preferences, where the static status checks read it. A Recorder collects the five broadcast
 * actions in the order received, and handle() reduces the last one to the form "PLAYLIST_SAVED
 * null". A null status there means the broadcast carried no STATUS extra.
 */
package com.ZalleRio.BoySongs.AppMusics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio502760_PlaylistManagerTest {

    /**
     * Actions carry "Audio502760.PlaylistManager." but extras carry only "PlaylistManager.", so
     * the two prefixes are not interchangeable.
     */
    private static final String ACTION = "com.ZalleRio.BoySongs.AppMusics.Audio502760.PlaylistManager.";
    private static final String EXTRA = "com.ZalleRio.BoySongs.AppMusics.PlaylistManager.extra.";

    private Host.Recorder broadcasts;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        broadcasts = new Host.Recorder(ACTION + "broadcast.PLAYLIST_LOADED", ACTION + "broadcast.PLAYLIST_NOT_LOADED",
                ACTION + "broadcast.PLAYLIST_EXPANDED", ACTION + "broadcast.PLAYLIST_SAVED", ACTION + "broadcast.ERROR");
    }

    private static Intent intent(String action, String fileName) {
        // The intent names the manager class explicitly, and the file name may be null or empty;
        // the tests use both.
        return new Intent(ACTION + "action." + action, null, Host.app(), Audio502760_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", fileName);
    }

    private static Intent expand(String fileName) {
        // Four parallel string arrays, passed by resource id; expanding builds one track per
        // index.
        return intent("EXPAND", fileName).putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
    }

    /** Runs the intent in a new manager and returns the last broadcast's action and status. */
    private String handle(Intent intent) throws Exception {
        Host.run(Audio502760_PlaylistManager.class, intent);
        Host.idle();
        // Throws when no broadcast was recorded at all, since the index would be -1.
        Intent last = broadcasts.intents.get(broadcasts.intents.size() - 1);
        // Strips the action prefix plus "broadcast.", so an intent for
        // broadcast.PLAYLIST_NOT_LOADED with STATUS STALE becomes "PLAYLIST_NOT_LOADED STALE".
        return last.getAction().substring(ACTION.length() + "broadcast.".length()) + " " + last.getStringExtra(EXTRA + "STATUS");
    }

    private static String describe(Playlist p) {
        // Flattens every playlist field and every track field, so a saved and reloaded playlist
        // can be compared by value.
        StringBuilder s = new StringBuilder(p.id + "," + p.name + "," + p.source + "," + p.version + "," + p.category + "," + p.tag);
        for (AudioItem item : p.tracks) {
            s.append(';').append(String.join(",", item.trackUrl, item.coverUrl, item.title, item.description, item.trackType));
        }
        return s.toString();
    }

    @Test
    public void savedPlaylistLoadsBackWithEveryFieldAndTrack() throws Exception {
        Playlist playlist = new Playlist("id1", "Mix");
        playlist.source = "web";
        playlist.version = 7;
        playlist.category = "pop";
        playlist.tag = "new";
        playlist.tracks.add(new AudioItem("http://a/1.mp3", "http://a/1.png", "One", "First", "mp3"));
        playlist.tracks.add(new AudioItem("http://a/2.m3u", "", "Two", "Second", "m3u"));
        Audio502760_PlaylistManager.setLastPlaylist(playlist);
        assertEquals("PLAYLIST_SAVED null", handle(intent("SAVE", "saved.dat")));

        // With the in-memory playlist cleared, a matching description can only come from reading
        // saved.dat.
        Audio502760_PlaylistManager.setLastPlaylist(null);
        assertEquals("PLAYLIST_LOADED null", handle(Audio502760_PlaylistManager.loadIntent(Host.app(), "saved.dat")));
        // Index 1 is the load's broadcast, because index 0 was the save's.
        assertEquals("id1", broadcasts.intents.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(describe(playlist), describe(Audio502760_PlaylistManager.getLastPlaylist()));
        assertEquals(PlaylistStatus.FRESH, Audio502760_PlaylistManager.getStatus(Host.app()));
    }

    @Test
    public void loadReportsStaleMissingUnreadableAndUnnamedFiles() throws Exception {
        Audio502760_PlaylistManager.setLastPlaylist(new Playlist("id", "name"));
        handle(intent("SAVE", "old.dat"));
        // Sleeping 20 ms makes old.dat older than the 10 ms maximum age passed below, so the load
        // reports STALE.
        Thread.sleep(20);
        assertEquals("PLAYLIST_NOT_LOADED STALE",
                handle(intent("LOAD", "old.dat").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", handle(intent("LOAD", "none.dat")));
        // A zero-byte file exists but cannot be read as a playlist. It still gives
        // PLAYLIST_NOT_LOADED, while an empty file name gives the general ERROR broadcast.
        Host.app().openFileOutput("empty.dat", 0).close();
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", handle(intent("LOAD", "empty.dat")));
        assertEquals("ERROR ERROR_LOADING", handle(intent("LOAD", "")));
    }

    @Test
    public void expandBuildsTheTracksFromTheArraysAndSavesWhenAsked() throws Exception {
        // With no last playlist set, there is nothing to expand into.
        assertEquals("ERROR ERROR_EXPANDING", handle(expand(null)));

        Audio502760_PlaylistManager.setLastPlaylist(new Playlist("id", "name"));
        // A null file name is fine when nothing is to be saved; the broadcast is EXPANDED with no
        // status.
        assertEquals("PLAYLIST_EXPANDED null", handle(expand(null)));
        Playlist expanded = Audio502760_PlaylistManager.getLastPlaylist();
        String[] titles = Host.app().getResources().getStringArray(R.array.track_titles);
        assertEquals(titles.length, expanded.tracks.size());
        AudioItem last = expanded.tracks.get(titles.length - 1);
        assertEquals(Arrays.asList(titles[titles.length - 1],
                        Host.app().getResources().getStringArray(R.array.track_files)[titles.length - 1],
                        Host.app().getResources().getStringArray(R.array.track_types)[titles.length - 1]),
                Arrays.asList(last.title, last.trackUrl, last.trackType));

        // With SAVE_AFTER_EXPANDING, the last broadcast is SAVED, and the file then loads back
        // equal to the expanded playlist.
        assertEquals("PLAYLIST_SAVED null", handle(expand("expanded.dat").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
        assertEquals("PLAYLIST_LOADED null", handle(Audio502760_PlaylistManager.loadIntent(Host.app(), "expanded.dat")));
        assertEquals(describe(expanded), describe(Audio502760_PlaylistManager.getLastPlaylist()));
    }

    @Test
    public void cancelMakesLaterLoadAndExpandReportCancellation() throws Exception {
        Audio502760_PlaylistManager.setLastPlaylist(new Playlist("id", "name"));
        handle(intent("SAVE", "p.dat"));
        // The service is built directly so the CANCEL and the later intents reach the same
        // instance, which keeps the cancellation between calls.
        Audio502760_PlaylistManager manager = Robolectric.buildService(Audio502760_PlaylistManager.class).create().get();
        manager.onStartCommand(intent("CANCEL", null), 0, 1);
        manager.onHandleIntent(intent("LOAD", "p.dat"));
        Host.idle();
        // The load right after CANCEL reports CANCELLED_LOADING through the ERROR broadcast.
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), broadcasts.last(ACTION + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        // A second, later request is cancelled as well, so one CANCEL covers more than the next
        // call.
        manager.onHandleIntent(expand(null));
        Host.idle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), broadcasts.last(ACTION + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void statusChecksReadTheStoredStatus() throws Exception {
        assertEquals(PlaylistStatus.UNKNOWN, Audio502760_PlaylistManager.getStatus(Host.app()));
        // The preferences name is the action prefix without its last dot, and the key STATUS holds
        // the enum name. Writing EXPANDING makes all three checks true.
        Host.app().getSharedPreferences(ACTION.substring(0, ACTION.length() - 1), 0).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audio502760_PlaylistManager.isExpanding(Host.app()));
        assertTrue(Audio502760_PlaylistManager.isLoadingOrExpanding(Host.app()));
        assertTrue(Audio502760_PlaylistManager.isSavingOrExpanding(Host.app()));
        // Saving with an empty name stores ERROR_SAVING, which neither combined check treats as in
        // progress.
        handle(intent("SAVE", ""));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio502760_PlaylistManager.getStatus(Host.app()));
        assertFalse(Audio502760_PlaylistManager.isLoadingOrExpanding(Host.app()));
        assertFalse(Audio502760_PlaylistManager.isSavingOrExpanding(Host.app()));
    }
}
