/*
 * Tests AudioCacheService through its local binder and the intents it starts for its helper
 * services: FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Each test
 * picks up a started intent with Host.started and runs it with Host.run, so the work happens only
 * when the test allows. Entries are keyed by URL or by any string, and carry a status, progress,
 * path and cached flag. Results are checked through the broadcasts under AudioCache.broadcast.
 * that the Recorder collects. seen() reduces them to strings such as "STATUS_CHANGE QUEUED", and
 * the files written under the app's storage are checked as well.
 */
package com.ZalleRio.BoySongs.AppMusics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String P = "com.ZalleRio.BoySongs.AppMusics.";
    private static final String CACHE = P + "AudioCache.broadcast.";
    /**
     * 40000 bytes of song data, served and compared byte for byte.
     */
    private static final byte[] SONG = new byte[40000];

    private Host.Recorder broadcasts;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // With external storage mounted, StorageState.isAvailable is true; the download test sets
        // it to unmounted to show a download being refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        broadcasts = new Host.Recorder(CACHE + "STATUS_CHANGE", CACHE + "DOWNLOADING", CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE",
                CACHE + "DELETED", CACHE + "ERROR", CACHE + "SAVED", CACHE + "LOADED");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The binder hands back the service instance, so the tests call its methods directly
        // instead of only sending intents.
        service = ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
        // One non-zero byte makes the file comparison check content as well as length.
        SONG[7] = 42;
    }

    private List<String> seen() {
        List<String> seen = new ArrayList<>();
        for (Intent intent : broadcasts.intents) {
            String status = intent.getStringExtra(P + "extra.STATUS");
            // A broadcast without a STATUS extra shows as the bare action name, as DOWNLOADING and
            // DOWNLOADED do.
            seen.add(intent.getAction().substring(CACHE.length()) + (status == null ? "" : " " + status));
        }
        return seen;
    }

    private static Intent start(String action, String fileName) {
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FILENAME", fileName);
    }

    @Test
    public void downloadFetchesTheUrlIntoTheCacheAndSendsAutoplay() throws Exception {
        String url = Host.serve("/songs/a1.mp3", 200, "audio/mpeg", SONG);
        List<CharSequence> progress = new ArrayList<>();
        // This extra receiver reads the notifications each time FileDownloader reports progress,
        // keeping each one's text and progress maximum.
        new Host.Recorder(P + "FileDownloader.broadcast.PROGRESS") {
            @Override
            public void onReceive(Context context, Intent intent) {
                for (Notification n : shadowOf(Host.app().getSystemService(NotificationManager.class)).getAllNotifications()) {
                    progress.add(n.extras.getCharSequence(Notification.EXTRA_TEXT) + " " + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
                }
            }
        };
        Intent play = new Intent(Host.app(), Audio502760.class);
        assertTrue(service.download(url, false, true, PendingIntent.getActivity(Host.app(), 0, play, PendingIntent.FLAG_IMMUTABLE)));
        // The entry is QUEUED as soon as download returns, before any downloader has run.
        assertEquals(CacheItem.Status.QUEUED, service.getItem(url).status);
        Host.run(FileDownloader.class, Host.started(FileDownloader.class));
        Host.idle();

        // Each status change has its own STATUS_CHANGE broadcast, which comes before the matching
        // DOWNLOADING or DOWNLOADED broadcast.
        assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), seen());
        // The notification shows the file name from the URL path, and the progress maximum equals
        // the body size, 40000.
        assertTrue(progress.contains("a1.mp3 " + SONG.length));
        assertTrue(service.isCached(url));
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getPath(url)).toPath()));
        // The PendingIntent passed to download is sent once the file is cached, which starts
        // Audio502760.
        assertEquals(play.getComponent(), shadowOf(Host.app()).getNextStartedActivity().getComponent());

        // A URL that is already cached returns true but starts no downloader; only
        // ALREADY_IN_CACHE is broadcast.
        assertTrue(service.download(url, false, false, null));
        Host.idle();
        assertEquals(url, broadcasts.last(CACHE + "ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
        assertNull(shadowOf(Host.app()).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void pendingUrlStartsOnceAndUnmountedStorageRefuses() {
        assertTrue(service.downloadDefault("http://127.0.0.1:1/x.mp3"));
        assertTrue(service.downloadDefault("http://127.0.0.1:1/x.mp3"));
        // The second request for the same pending URL adds no second downloader start.
        Host.started(FileDownloader.class);
        assertNull(shadowOf(Host.app()).getNextStartedService());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, download returns false and no entry is created for the URL.
        assertFalse(service.downloadDefault("http://127.0.0.1:1/y.mp3"));
        assertFalse(service.hasEntry("http://127.0.0.1:1/y.mp3"));
    }

    @Test
    public void httpErrorsAndHtmlEndInError() throws Exception {
        String broken = Host.serve("/broken.mp3", 500, "audio/mpeg", new byte[0]);
        String page = Host.serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
        // A 500 response reports its status line, and a 200 with text/html is refused by its MIME
        // type. Both end with the entry in ERROR.
        String[][] cases = {{broken, "500 Internal Server Error"}, {page, "Unacceptable MIME type text/html"}};
        for (String[] c : cases) {
            service.downloadDefault(c[0]);
            Intent download = Host.started(FileDownloader.class);
            Host.run(FileDownloader.class, download);
            Host.idle();
            assertEquals(CacheItem.Status.ERROR, service.getItem(c[0]).status);
            assertEquals(c[1], broadcasts.last(CACHE + "ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
            assertEquals(c[0], broadcasts.last(CACHE + "ERROR").getStringExtra(P + "extra.FILE"));
            // No partial file is left at the path the downloader was given.
            assertFalse(new File(download.getStringExtra(P + "extra.TO_PATH")).exists());
        }
    }

    @Test
    public void downloadStoppedPartWayIsCancelled() throws Exception {
        CountDownLatch sent = new CountDownLatch(1);
        CountDownLatch stopped = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/long.mp3", exchange -> {
            // The declared length is 80000 but only 40000 bytes are sent before the wait, so the
            // download cannot finish before it is stopped.
            exchange.sendResponseHeaders(200, 2 * SONG.length);
            OutputStream body = exchange.getResponseBody();
            body.write(SONG);
            body.flush();
            sent.countDown();
            try {
                stopped.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            body.write(SONG);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/long.mp3";
        service.downloadDefault(url);
        Intent download = Host.started(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        // onHandleIntent runs on its own thread, so onDestroy can be called from the test thread
        // while the transfer is half done.
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        sent.await();
        downloader.onDestroy();
        // The rest of the body is released only after onDestroy.
        stopped.countDown();
        worker.join();
        Host.idle();
        // The stopped download leaves the entry CANCELLED and removes its file.
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);
        assertFalse(new File(service.getPath(url)).exists());
    }

    private String cachedFile(String key, String name) throws Exception {
        // Writes the song under the cache directory, then records that path and marks the key
        // cached, as a finished download would.
        File file = new File(service.cacheMap.getDirectory(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), SONG);
        service.cacheMap.setPath(key, file.getPath());
        service.setFlag(key, true);
        return file.getPath();
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        String path = cachedFile("k", "k.mp3");
        assertTrue(service.delete("k"));
        // Deletion finishes later, so the test waits for a broadcast before checking the file.
        Host.await(() -> !seen().isEmpty());
        assertEquals(path, broadcasts.last(CACHE + "DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached("k"));

        // The path now names a directory that holds a file. Deleting it fails with
        // unable_to_delete_file, and the entry stays cached.
        String dir = cachedFile("d", "dir/inside.mp3").replace("/inside.mp3", "");
        service.cacheMap.setPath("d", dir);
        assertTrue(service.delete("d"));
        Host.await(() -> broadcasts.last(CACHE + "ERROR") != null);
        assertEquals(Host.app().getString(R.string.unable_to_delete_file, dir),
                broadcasts.last(CACHE + "ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isCached("d"));

        service.cacheMap.setPath("d", dir + "/missing.mp3");
        // A path to a file that does not exist still counts as deleted, and the flag is cleared.
        // Once nothing is cached, delete returns false.
        assertTrue(service.delete("d"));
        assertFalse(service.isCached("d"));
        assertFalse(service.delete("d"));
    }

    @Test
    public void itemCallsReadAndSetTheEntries() {
        assertFalse(service.hasEntry("k"));
        // A key with no entry reads as READY with an empty path.
        assertEquals(CacheItem.Status.READY, service.getItem("k").status);
        assertEquals("", service.getPath("k"));
        StatusCallback callback = service;
        callback.setStatus("k", CacheItem.Status.QUEUED);
        callback.setProgress("k", 40);
        // Setting QUEUED again, or setting progress, broadcasts nothing, so only one STATUS_CHANGE
        // is seen.
        callback.setStatus("k", CacheItem.Status.QUEUED);
        service.setFlag("k", true);
        Host.idle();
        assertTrue(service.hasEntry("k"));
        assertTrue(service.isCached("k"));
        assertEquals(40, service.getItem("k").progress);
        assertEquals(List.of("STATUS_CHANGE QUEUED"), seen());
        // The FILE extra carries the entry's key.
        assertEquals("k", broadcasts.intents.get(0).getStringExtra(P + "extra.FILE"));
    }

    @Test
    public void saveCacheWritesTheMapOnceChanged() throws Exception {
        service.setStatus("k", CacheItem.Status.QUEUED);
        service.onStartCommand(start("SAVE_CACHE", "a.cache"), 0, 1);
        Host.run(AudioCacheSaver.class, Host.started(AudioCacheSaver.class));
        Host.idle();
        assertEquals(CacheItem.Status.QUEUED, AudioCacheMap.load(Host.app(), "a.cache").getItem("k").status);
        assertEquals("a.cache", broadcasts.last(CACHE + "SAVED").getStringExtra(P + "extra.FILENAME"));

        // Nothing changed since the previous save, so ONLY_IF_CHANGED starts no saver.
        service.onStartCommand(start("SAVE_CACHE", "a.cache").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 2);
        assertNull(shadowOf(Host.app()).getNextStartedService());

        // A directory where the cache file should go makes the save fail, and the ERROR broadcast
        // carries an empty FILE.
        Host.app().getFileStreamPath("b.cache").mkdirs();
        service.onStartCommand(start("SAVE_CACHE", "b.cache"), 0, 3);
        Host.run(AudioCacheSaver.class, Host.started(AudioCacheSaver.class));
        Host.idle();
        assertEquals("", broadcasts.last(CACHE + "ERROR").getStringExtra(P + "extra.FILE"));
    }

    @Test
    public void setCurrentLoadsTheFileAndMergesTheMapInMemory() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setPath("s", "/saved.mp3");
        saved.setCached("s", true);
        saved.save(Host.app(), "c.cache");
        service.setCurrent("c.cache", false);
        // m is set before the loader runs and is still there afterwards, so loading merges into
        // the map instead of replacing it.
        service.setStatus("m", CacheItem.Status.QUEUED);
        Host.run(AudioCacheLoader.class, Host.started(AudioCacheLoader.class));
        Host.idle();
        assertEquals("c.cache", broadcasts.last(CACHE + "LOADED").getStringExtra(P + "extra.FILENAME"));
        assertEquals("/saved.mp3", service.getPath("s"));
        assertTrue(service.isCached("s"));
        assertTrue(service.hasEntry("m"));

        // LOAD_CACHE without a file name falls back to the current name, c.cache.
        service.onStartCommand(start("LOAD_CACHE", null), 0, 1);
        assertEquals("c.cache", Host.started(AudioCacheLoader.class).getStringExtra(P + "extra.FILENAME"));

        // A one-byte file cannot be read as a cache map. A missing file and this file both end in
        // ERROR with an empty FILE.
        Host.app().openFileOutput("broken.cache", 0).write(7);
        for (String missingOrBroken : new String[] {"nothing.cache", "broken.cache"}) {
            broadcasts.intents.clear();
            service.setCurrent(missingOrBroken, false);
            Host.run(AudioCacheLoader.class, Host.started(AudioCacheLoader.class));
            Host.idle();
            assertEquals("", broadcasts.last(CACHE + "ERROR").getStringExtra(P + "extra.FILE"));
        }
    }

    private static Intent mergeAndDelete(String fileName) {
        return new Intent(Host.app(), AudioCacheLoader.class).putExtra(P + "extra.FILENAME", fileName)
                .putExtra(P + "extra.MERGE_AND_DELETE", true);
    }

    @Test
    public void mergeAndDeleteTakesInAnotherFileAndDeletesIt() throws Exception {
        // Key both is cached locally at mine.mp3, while the other file maps it to /theirs.mp3 and
        // adds key theirs.
        String replaced = cachedFile("both", "mine.mp3");
        service.setStatus("mine", CacheItem.Status.READY);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath("both", "/theirs.mp3");
        other.setStatus("theirs", CacheItem.Status.DOWNLOADED);
        other.save(Host.app(), "other.cache");

        Host.run(AudioCacheLoader.class, mergeAndDelete("other.cache"));
        Host.await(() -> !Host.app().getFileStreamPath("other.cache").exists());
        // After the merge, both keys from each side remain, and the other file's path wins for the
        // shared key.
        assertTrue(service.hasEntry("mine") && service.hasEntry("theirs"));
        assertEquals("/theirs.mp3", service.getPath("both"));
        // The local file the merged path replaced is deleted, and its path is reported in DELETED.
        assertFalse(new File(replaced).exists());
        assertEquals(replaced, broadcasts.last(CACHE + "DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertEquals("other.cache", broadcasts.last(CACHE + "LOADED").getStringExtra(P + "extra.FILENAME"));
        // The merged file itself is gone afterwards.
        assertTrue(AudioCacheService.isNotFound(Host.app(), "other.cache"));

        Host.run(AudioCacheLoader.class, mergeAndDelete("gone.cache"));
        Host.idle();
        // Merging a file that does not exist sends no ERROR broadcast.
        assertTrue(AudioCacheService.isNotFound(Host.app(), "gone.cache"));
        assertNull(broadcasts.last(CACHE + "ERROR"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String url = Host.serve("/b2.mp3", 200, "audio/mpeg", SONG);
        service.setCurrent("one.cache", false);
        service.downloadDefault(url);
        // The download was queued while one.cache was current, and the current file changes before
        // the downloader runs.
        service.setCurrent("two.cache", false);
        Host.run(FileDownloader.class, Host.started(FileDownloader.class));
        Host.idle();
        Host.run(AudioCacheUpdater.class, Host.started(AudioCacheUpdater.class));
        Host.idle();
        assertEquals(url, broadcasts.last(CACHE + "DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        // AudioCacheUpdater records the result in one.cache on disk, and the now-current map gets
        // no entry for the URL.
        assertTrue(AudioCacheMap.load(Host.app(), "one.cache").isCached(url));
        assertFalse(service.hasEntry(url));
    }

    @Test
    public void registryKeepsMapsByNameAndDestroySavesAChangedCache() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        AudioCacheService.registerCache("r.cache", map);
        assertSame(map, AudioCacheService.getCache("r.cache"));
        // Registering null under a name removes the map kept for it.
        AudioCacheService.registerCache("r.cache", null);
        assertNull(AudioCacheService.getCache("r.cache"));

        service.setCurrent("d.cache", false);
        service.setStatus("x", CacheItem.Status.DOWNLOADED);
        // Destroying the service with an unsaved change starts AudioCacheSaver, and running it
        // writes the change to d.cache.
        controller.destroy();
        Host.run(AudioCacheSaver.class, Host.started(AudioCacheSaver.class));
        assertEquals(CacheItem.Status.DOWNLOADED, AudioCacheMap.load(Host.app(), "d.cache").getItem("x").status);
    }
}
