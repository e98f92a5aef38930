/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step writes a PlaylistStatus to a
 * private SharedPreferences file, so that static helpers in other components can query progress
 * without holding the service. A loaded or expanded playlist is kept in a static field, and a
 * later expand or save request works on that playlist, so a load must come first. A cancel intent
 * is intercepted in onStartCommand on the main thread. There it flags the running file or expander
 * and stops the service.
 */
package com.ZalleRio.BoySongs.AppMusics;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists on a separate
 * handler thread.
 */
public class Audio502760_PlaylistManager extends IntentService {

    /**
     * Besides prefixing names, this string with its trailing dot removed is the name of the
     * SharedPreferences file that holds the status.
     */
    private static final String ACTION_PREFIX = "com.ZalleRio.BoySongs.AppMusics.Audio502760.PlaylistManager.";

    private static final String ACTION_LOAD = "com.ZalleRio.BoySongs.AppMusics.Audio502760.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ZalleRio.BoySongs.AppMusics.Audio502760.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ZalleRio.BoySongs.AppMusics.Audio502760.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ZalleRio.BoySongs.AppMusics.Audio502760.PlaylistManager.action.CANCEL";

    /**
     * These actions are sent only through LocalBroadcastManager, so receivers must be registered
     * in the same process.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.ZalleRio.BoySongs.AppMusics.Audio502760.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.ZalleRio.BoySongs.AppMusics.Audio502760.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.ZalleRio.BoySongs.AppMusics.Audio502760.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.ZalleRio.BoySongs.AppMusics.Audio502760.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.ZalleRio.BoySongs.AppMusics.Audio502760.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.ZalleRio.BoySongs.AppMusics.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.ZalleRio.BoySongs.AppMusics.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ZalleRio.BoySongs.AppMusics.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ZalleRio.BoySongs.AppMusics.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ZalleRio.BoySongs.AppMusics.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ZalleRio.BoySongs.AppMusics.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ZalleRio.BoySongs.AppMusics.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ZalleRio.BoySongs.AppMusics.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ZalleRio.BoySongs.AppMusics.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREF_STATUS = "STATUS";

    /**
     * One day in milliseconds; it is used when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECONDS = 86400000L;
    
    /**
     * Volatile because onStartCommand, onDestroy and broadcastError read it outside the worker
     * thread; setStatus mirrors every change into preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist survives the service instance; expand and save requests read it, and
     * successful loads and expansions replace it.
     */
    private static Playlist lastPlaylist;
    /**
     * Volatile because the worker thread replaces it, while onStartCommand and onDestroy set its
     * state to CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Once set by a cancel intent it is never cleared, so every later load or expand handled by
     * this same instance reports a cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    public Audio502760_PlaylistManager() {
        super("Audio502760_PlaylistManager");
    }
    
    /**
     * A max age of 0 disables the age check in loadPlaylist, so a file of any age is accepted.
     */
    static Intent loadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio502760_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is cancelled, failed, stale, missing or unreadable, and the
     * status set here tells these cases apart.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
        Playlist result = null;
        playlistFile = new Playlist.PlaylistFile();
        try {
            // The time is taken before reading, so a slow read does not add to the measured age.
            long now = System.currentTimeMillis();
            playlistFile.read(this, fileName);
            if (!playlistFile.isCancelled() &&
                    playlistFile.state != Playlist.PlaylistFile.FileState.FAILED) {
                long age = now - playlistFile.timestamp;
                // With the one-day default, a file stamped two hours ago has an age of 7200000 and
                // is FRESH. A timestamp in the future gives a negative age and counts as STALE
                // unless the max age is 0 or less.
                if (maxAgeMilliseconds <= 0
                        || age >= 0 && age <= maxAgeMilliseconds) {
                    result = new Playlist(playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException fe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ie) {
            ie.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }
    
    /**
     * Reads the status persisted by setStatus and returns UNKNOWN if none is stored; the stored
     * name must match a PlaylistStatus constant, since valueOf is used.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        SharedPreferences prefs = context
                .getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        return prefs != null && prefs.contains(PREF_STATUS)
                ? PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
    }
    
    public static String getActionPrefix() { 
        return ACTION_PREFIX; 
    }
    
    static void setLastPlaylist(Playlist p) { 
        lastPlaylist = p; 
    }

    /**
     * On success it sets SAVED and broadcasts PLAYLIST_SAVED. A null playlist, an empty or null
     * file name, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            try {
                // WRITING is the state onDestroy checks for, but onDestroy leaves it alone while
                // the status is SAVING.
                playlistFile.state = Playlist.PlaylistFile.FileState.WRITING;
                DataOutputStream dos = null;
                try {
                    dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(
                            fileName, MODE_PRIVATE)));
                    playlistFile.write(dos);
                    playlistFile.state = Playlist.PlaylistFile.FileState.DONE;

                } catch (IOException ie) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
                    throw ie;
                } finally {
                    if (dos != null) {
                        try {
                            dos.flush();
                        } finally {
                            dos.close();
                        }
                    }
                }
                setStatus(PlaylistStatus.SAVED);
                
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                localBroadcastManager.sendBroadcast(intent);
                // This return skips the error path below, which is reached only when the arguments
                // are invalid or writing failed.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name, so receivers can tell cancellation, load, expand
     * and save failures apart; null ids are left out.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }
    
    /**
     * These helpers query the persisted status rather than the instance field, so they work from
     * any component that has a ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because every broadcast path runs after onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks an unfinished read or write as cancelled so the Playlist code can stop; a file
        // being saved is left alone so the write can finish.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.state == Playlist.PlaylistFile.FileState.READING
                || playlistFile.state == Playlist.PlaylistFile.FileState.WRITING)) {
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
                || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Each intent has exactly one outcome broadcast: LOADED, NOT_LOADED, EXPANDED or ERROR. An
        // expansion with saving enabled adds a SAVED or ERROR broadcast from savePlaylist.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means one day; an explicit 0 (as from loadIntent) disables the
                // age check.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DEFAULT_MAX_AGE_MILLISECONDS);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // This becomes the input for the next expand or save request.
                        lastPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded, for example STALE or
                        // NOT_FOUND.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A local copy, so that the static field replaced at the end of a successful
                // expansion does not change the playlist used here.
                Playlist lastPlaylist = Audio502760_PlaylistManager.lastPlaylist;
                if (lastPlaylist != null) {
                    String playlistId = lastPlaylist.id;
                    // The four array ids must name string array resources; getStringArray with the
                    // default 0 finds no resource.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this check, so when the extra is true, savePlaylist
                    // runs with null and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lastPlaylist.id);
                        // Without this return the checks below would follow with ERROR_EXPANDING.
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Expand the playlist.
                            playlistExpander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.name);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The metadata of the loaded playlist is copied to the expander before
                            // expand and build produce the new playlist.
                            playlistExpander.source = lastPlaylist.source;
                            playlistExpander.version = lastPlaylist.version;
                            playlistExpander.category = lastPlaylist.category;
                            playlistExpander.tag = lastPlaylist.tag;
                            playlist = playlistExpander
                                    .expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancel that arrives during expansion overrides any playlist that was
                    // built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The hook receives the playlist as it was before expansion; the static
                        // field is switched to the expanded one only afterwards.
                        AudioService.onPlaylistExpanded(lastPlaylist);
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio502760_PlaylistManager.lastPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                        // The save runs after the EXPANDED broadcast, so receivers may see the
                        // expansion before the file is written.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                // Reached only when no playlist has been loaded or expanded yet.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the last load or expansion produced; savePlaylist reports an
                // error if that is still null.
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread while onHandleIntent may be busy on the
            // worker, so cancelling here reaches a request that is already running.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
