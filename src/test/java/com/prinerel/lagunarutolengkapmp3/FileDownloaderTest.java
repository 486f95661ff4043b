/*
 * Runs FileDownloader as an IntentService under Robolectric against a LocalHttpServer on the
 * loopback address. It checks the local broadcasts the service sends, recorded by suffix through
 * BroadcastRecorder. request() builds the download intent with a source URI, a target path, an
 * audio Accept header and text/html as a refused MIME type. The tests cover a full download and
 * its progress extras, a directory as target, and failures from a 404, a refused type and missing
 * extras. They also cover cancellation sent mid-download through the server's midway hook. A fresh
 * server is created for each test and closed afterwards.
 */
package com.prinerel.lagunarutolengkapmp3;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String P = "com.prinerel.lagunarutolengkapmp3.";
    /**
     * 3000 bytes of the value 7, served by every path; the progress assertions expect exactly this
     * length, and /slow splits it into two 1500-byte halves.
     */
    private final byte[] body = new byte[3000];
    private LocalHttpServer server;
    private Context context;
    private BroadcastRecorder recorder;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(body, (byte) 7);
        server = new LocalHttpServer().serve("/track.mp3", "audio/mpeg", body).serve("/slow", "audio/mpeg", body)
                .serve("/page", "text/html", body);
        context = RuntimeEnvironment.getApplication();
        // Every FileDownloader broadcast action is recorded, so the order checks also catch ones
        // that should not appear.
        recorder = new BroadcastRecorder(context, P + "FileDownloader.broadcast.DOWNLOADING", P + "FileDownloader.broadcast.PROGRESS",
                P + "FileDownloader.broadcast.DOWNLOADED", P + "FileDownloader.broadcast.CANCELLED", P + "FileDownloader.broadcast.ERROR");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Intent request(String uri, File to) {
        // The unacceptable list holds text/html, the type /page is served with, so a download of
        // /page is refused.
        return new Intent(context, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.TO_PATH", to.getPath())
                .putExtra(P + "extra.ACCEPT_HEADER", "audio/*")
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new java.util.ArrayList<>(Arrays.asList("text/html")));
    }

    @Test
    public void downloadsAndBroadcastsEachStep() throws Exception {
        File to = new File(context.getCacheDir(), "a/track.mp3");
        // handleIntent runs onHandleIntent synchronously on the test thread, so the whole download
        // has finished when it returns.
        Robolectric.buildIntentService(FileDownloader.class, request(server.url("/track.mp3"), to)).create().handleIntent().destroy();

        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), recorder.actions());
        assertArrayEquals(body, Files.readAllBytes(to.toPath()));
        Intent progress = recorder.last("PROGRESS");
        // The last PROGRESS reports the full 3000 bytes against a total of 3000, the
        // Content-Length the server sends.
        assertEquals(3000L, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(3000L, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        Intent done = recorder.last("DOWNLOADED");
        assertEquals(server.url("/track.mp3"), done.getStringExtra(P + "extra.FROM_URI"));
        // The target was given as a file path, so it comes back as that same file's absolute path.
        assertEquals(to.getAbsolutePath(), done.getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void directoryTargetTakesItsNameFromTheUri() {
        // The cache directory itself is the target, so the file is named after the URI's last path
        // segment, track.mp3.
        Robolectric.buildIntentService(FileDownloader.class, request(server.url("/track.mp3"), context.getCacheDir())).create().handleIntent();

        assertEquals(new File(context.getCacheDir(), "track.mp3").getAbsolutePath(),
                recorder.last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void missingFileOrRefusedTypeGivesError() {
        File to = new File(context.getCacheDir(), "missing.mp3");
        // The server has no /missing.mp3 context and answers 404.
        Robolectric.buildIntentService(FileDownloader.class, request(server.url("/missing.mp3"), to)).create().handleIntent();
        Robolectric.buildIntentService(FileDownloader.class, request(server.url("/page"), to)).create().handleIntent();
        // An intent with no extras at all.
        Robolectric.buildIntentService(FileDownloader.class, new Intent(context, FileDownloader.class)).create().handleIntent();

        // The two fetches each announce DOWNLOADING before failing, while the extras-less intent
        // goes straight to ERROR; its message, the latest ERROR, is the invalid-parameters string.
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR", "ERROR"), recorder.actions());
        assertEquals(context.getString(R.string.error_invalid_parameters), recorder.last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void cancelForTheRunningUriStopsIt() {
        String uri = server.url("/slow");
        IntentServiceController<FileDownloader> controller =
                Robolectric.buildIntentService(FileDownloader.class, request(uri, new File(context.getCacheDir(), "slow.mp3"))).create();
        // The cancel arrives while the download runs, between the two halves of the body.
        server.midway = () -> controller.get().onStartCommand(
                new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", uri), 0, 2);
        // The server calls midway on its own dispatcher thread while this thread is still blocked
        // reading, so the cancel reaches the service during the running download.
        controller.handleIntent();

        // The cancel's CANCELLED, then the worker's own; PROGRESS is a race.
        List<String> actions = recorder.actions();
        assertEquals("DOWNLOADING", actions.get(0));
        assertEquals(2, Collections.frequency(actions, "CANCELLED"));
        assertFalse(actions.contains("DOWNLOADED"));
    }

    @Test
    public void cancelForAnotherUriLeavesTheDownloadAlone() {
        String uri = server.url("/slow");
        IntentServiceController<FileDownloader> controller =
                Robolectric.buildIntentService(FileDownloader.class, request(uri, new File(context.getCacheDir(), "slow.mp3"))).create();
        // A cancel naming /track.mp3, which is not the URI being downloaded.
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", server.url("/track.mp3"));
        server.midway = () -> controller.get().onStartCommand(cancel, 0, 2);
        controller.handleIntent();
        // IntentService queues the cancel too, and hands it to onHandleIntent in its turn.
        controller.get().onHandleIntent(cancel);

        List<String> actions = recorder.actions();
        // The /slow download still completes, and the later handling of the queued cancel adds no
        // broadcast after it.
        assertEquals("DOWNLOADED", actions.get(actions.size() - 1));
        assertEquals(uri, recorder.last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        // Neither the mid-download cancel nor its queued handling produced a CANCELLED or an
        // ERROR.
        assertFalse(actions.contains("CANCELLED") || actions.contains("ERROR"));
    }
}
