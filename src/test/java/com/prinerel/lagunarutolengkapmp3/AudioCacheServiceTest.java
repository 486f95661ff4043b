/*
 * Robolectric tests for AudioCacheService, which downloads a track uri served by a local HTTP
 * server into "audio_cache" under the external files dir and records each entry in a saved cache
 * map file. A test builds the service through a ServiceController, sets its current cache file,
 * sends it action intents with startCommand, and then runs inline every IntentService it started
 * in turn. A BroadcastRecorder collects the service's broadcasts, and the order of their actions
 * is what most tests check. setUp clears the static cache map kept for CACHE and tearDown destroys
 * the service, so state from one test does not reach the next.
 */
package com.prinerel.lagunarutolengkapmp3;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.prinerel.lagunarutolengkapmp3.";
    /**
     * The cache map file name; it sits in the app's files dir, where getFileStreamPath finds it.
     */
    private static final String CACHE = "audio_cache.dat";
    /**
     * The bytes served at /track.mp3; a finished download must hold exactly these.
     */
    private final byte[] body = "ID3 track bytes".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalHttpServer server;
    private String uri;
    private BroadcastRecorder recorder;
    private ServiceController<AudioCacheService> controller;
    /**
     * Raised for each command, so each startCommand gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Only /track.mp3 is served, so any other path on this server fails to download.
        server = new LocalHttpServer().serve("/track.mp3", "audio/mpeg", body);
        uri = server.url("/track.mp3");
        // Records all seven cache broadcasts, so a test can check both which ones came and their
        // order.
        recorder = new BroadcastRecorder(app, P + "AudioCache.broadcast.ALREADY_IN_CACHE", P + "AudioCache.broadcast.DOWNLOADING",
                P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.LOADED",
                P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.ERROR");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Clears the map held for CACHE, so it is read from its saved file and not reused from an
        // earlier test.
        AudioCacheService.putCacheMap(CACHE, null);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test, so the service's receivers must go with it.
        controller.destroy();
        server.close();
    }

    /** A fresh service working on the given cache file, as a screen sets it up once bound. */
    private AudioCacheService startService(String cacheFile) {
        // create() alone; setCurrentFile is what ties the service to a cache file, as a screen
        // does once bound.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        controller.get().setCurrentFile(cacheFile);
        runStartedServices();
        // Broadcasts from setting the file are dropped, so the tests see only those caused by
        // their own commands.
        recorder.received.clear();
        return controller.get();
    }

    private void send(String action, String extra, String value) {
        // The action and extra names are built on the prefix, for example P +
        // "AudioCache.action.DOWNLOAD" with P + "extra.FROM_URI".
        controller.withIntent(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value)).startCommand(0, ++startId);
        runStartedServices();
    }

    /** Downloads uri into the given cache file with a service that is then stopped. */
    private void downloadWithAnotherService(String cacheFile) {
        startService(cacheFile);
        send("DOWNLOAD", "FROM_URI", uri);
        // Destroying the service and clearing its map leave only the saved file, so a later
        // service must read it back.
        controller.destroy();
        AudioCacheService.putCacheMap(cacheFile, null);
    }

    /** Runs each service started so far, and those started in turn, as the platform would. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() {
        // Idle first so the work the service has posted runs and any services it starts are
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes started intents one at a time until none are left, so a service started during
        // another's handling is also run.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(next.getComponent().getClassName());
                // Each IntentService is created, handles its intent on this thread and is
                // destroyed.
                Robolectric.buildIntentService(type, next).create().handleIntent().destroy();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadGoesThroughFileDownloaderIntoTheCacheAndIsSaved() throws Exception {
        AudioCacheService service = startService(CACHE);
        send("DOWNLOAD", "FROM_URI", uri);

        // A new download broadcasts DOWNLOADING, then DOWNLOADED, then SAVED once the map is
        // written.
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED"), recorder.actions());
        File file = new File(service.getCachePath(uri));
        assertEquals(new File(app.getExternalFilesDir(null), "audio_cache"), file.getParentFile());
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.State.DOWNLOADED, service.getCacheItem(uri).state);
        // The map read back from the saved file must also mark the uri as downloaded.
        assertTrue(AudioCacheMap.load(app, CACHE).isDownloaded(uri));

        send("DOWNLOAD", "FROM_URI", uri);
        // Index 3 is the first broadcast after the three from the first download.
        assertEquals("ALREADY_IN_CACHE", recorder.actions().get(3));
        assertEquals(file.getPath(), recorder.last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        // No download runs for a cached file, so no download notification stays behind.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() {
        AudioCacheService service = startService(CACHE);
        send("DOWNLOAD", "FROM_URI", uri);
        File file = new File(service.getCachePath(uri));
        // Only the broadcasts from the delete are checked.
        recorder.received.clear();

        send("DELETE", "FROM_URI", uri);

        assertEquals(Arrays.asList("DELETED"), recorder.actions());
        assertEquals(file.getPath(), recorder.last("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isInCache(uri));
    }

    @Test
    public void loadCacheRestoresTheSavedItems() {
        downloadWithAnotherService(CACHE);

        // A new service reads the saved file when the screen sets it as the current one.
        AudioCacheService service = startService(CACHE);
        // The new service finds the entry and its file through the saved map alone.
        assertTrue(service.isInCache(uri));
        String path = service.getCachePath(uri);
        assertTrue(new File(path).exists());

        // The state is changed in memory so the reload can be seen to restore the saved DOWNLOADED
        // state.
        service.setItemState(uri, CacheItem.State.PLAYING);
        send("LOAD_CACHE", "FILENAME", CACHE);

        assertEquals(Arrays.asList("LOADED"), recorder.actions());
        assertEquals(CacheItem.State.DOWNLOADED, service.getCacheItem(uri).state);
        // Reloading keeps the same file path for the uri.
        assertEquals(path, service.getCachePath(uri));
    }

    @Test
    public void failedDownloadGivesError() {
        AudioCacheService service = startService(CACHE);
        String missing = server.url("/missing.mp3");
        // /missing.mp3 is not served, so the download fails.
        send("DOWNLOAD", "FROM_URI", missing);

        // A failed download still ends with SAVED, so the ERROR state is written to the map, yet
        // the uri is not counted as in the cache.
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "SAVED"), recorder.actions());
        assertEquals(CacheItem.State.ERROR, service.getCacheItem(missing).state);
        assertFalse(service.isInCache(missing));
    }

    @Test
    public void mergeCacheFileTakesInAnOldFileOnceAndDeletesIt() {
        downloadWithAnotherService("Audio451860_cache.dat");
        AudioCacheService service = startService(CACHE);

        // The merge is started on the service and its started services are run below.
        service.mergeCacheFile("Audio451860_cache.dat");
        runStartedServices();

        assertEquals(Arrays.asList("LOADED"), recorder.actions());
        assertTrue(service.isInCache(uri));
        // After merging, the old cache file is deleted.
        assertFalse(app.getFileStreamPath("Audio451860_cache.dat").exists());
        service.mergeCacheFile("Audio451860_cache.dat");
        // A second merge finds no old file, so it starts no service.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void entriesCollectedBeforeAFileIsChosenAreKeptInIt() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        // The entry is made before any cache file is set; choosing the file afterwards must keep
        // it.
        service.setItemDownloaded(uri, true);
        service.setCurrentFile(CACHE);
        runStartedServices();

        assertTrue(service.isInCache(uri));
    }

    @Test
    public void downloadForAFileNoLongerCurrentIsRecordedInThatFile() throws Exception {
        AudioCacheService service = startService(CACHE);
        // The download is queued but its downloader has not run yet.
        service.queueDownload(uri);
        // The screen moves to another cache file before the downloader runs.
        service.setCurrentFile("other_cache.dat");
        runStartedServices();

        assertTrue(recorder.actions().contains("DOWNLOADED"));
        // The entry is gone from the current map, and the map saved for CACHE records the finished
        // download with an existing file.
        assertFalse(service.hasCacheEntry(uri));
        AudioCacheMap saved = AudioCacheMap.load(app, CACHE);
        assertEquals(CacheItem.State.DOWNLOADED, saved.getState(uri));
        assertTrue(new File(saved.getPath(uri)).exists());
    }
}
