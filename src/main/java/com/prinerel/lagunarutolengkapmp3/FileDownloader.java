/*
 * Downloads files in an IntentService, so requests run one at a time on its worker thread, while
 * onStartCommand handles cancel requests at once on the main thread. Each stage is reported
 * through LocalBroadcastManager as a DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED
 * broadcast that carries the request's extras plus FROM_URI. The worker records the active URL,
 * timestamp and progress listener in volatile fields, and a cancel compares its own extras against
 * them before setting the cancel flags. broadcastManager is assigned in onCreate, so nothing can
 * broadcast before that.
 */
package com.prinerel.lagunarutolengkapmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    private volatile String sourceUrl;
    private volatile long timestamp;
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the saved file, or null when parameters are missing or an IOException occurs; other
     * exceptions, such as an undeterminable file name, propagate to the caller.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (null == fromUri || null == toPath)
            return null;

        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            // When the target is a directory, the file name is guessed from the URL and the file
            // is placed inside that directory.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, filename);
        }

        // An existing file is returned untouched without network access, and the caller then
        // reports it as downloaded.
        if (!overwrite && toFile.exists())
            return toFile;

        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference-counted, so the single release in finally frees the lock no matter
                // how often it was acquired; a failed acquire is only logged, and the download
                // continues without the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            Intent intent = new Intent();
            intent.setAction("com.prinerel.lagunarutolengkapmp3.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                intent.putExtras(originalIntent.getExtras());
            }
            intent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.FROM_URI", fromUri);
            intent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.TO_PATH", toFile.getAbsolutePath());
            broadcastManager.sendBroadcast(intent);

            // The listener gets its own copy of the request intent, so progress broadcasts carry
            // the request's extras.
            progressListener = new ProgressListener(fromUri, new Intent(originalIntent));

            Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.prinerel.lagunarutolengkapmp3.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.prinerel.lagunarutolengkapmp3.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the running download as cancelled so its listener returns true from onProgress and
        // the worker reports CANCELLED instead of DOWNLOADED.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is queued too, but is no download.
        if ("com.prinerel.lagunarutolengkapmp3.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        sourceUrl = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.prinerel.lagunarutolengkapmp3.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.prinerel.lagunarutolengkapmp3.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, and timestamp defaults to 0, which cancel matching treats as
        // unset.
        boolean overwrite = intent.getBooleanExtra("com.prinerel.lagunarutolengkapmp3.extra.OVERWRITE", true);

        // A missing source or target is reported as ERROR, whose FROM_URI may itself be null.
        if (sourceUrl == null || toPath == null) {
            broadcastError(sourceUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloaded = downloadFile(sourceUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked after the download returns, so a cancel wins even if a file was saved.
        if (cancelled) {
            broadcastCancelled(sourceUrl, intent);
            return;
        }

        if (downloaded != null)
        {
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.prinerel.lagunarutolengkapmp3.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloadedIntent.putExtras(intent.getExtras());
            }
            downloadedIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.FROM_URI", sourceUrl);
            downloadedIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.TO_PATH", downloaded.getAbsolutePath());
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.prinerel.lagunarutolengkapmp3.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.prinerel.lagunarutolengkapmp3.extra.TIMESTAMP", 0);
                // A cancel older than the running request is ignored: a cancel with timestamp 100
                // against a running request stamped 200 gives match false, while a 0 on either
                // side always gives match true.
                boolean match = !(timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp);

                // A null URI cancels whatever is running; an empty one never matches; otherwise it
                // must equal the active URL and pass the timestamp test.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(sourceUrl) && match) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(sourceUrl, intent);
                    stopSelf();
                }
            }
        }
        // The intent is still queued, cancel ones included, so it will also reach onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private final class ProgressListener implements Downloader.DownloadListener {
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // The buffer is 5% of the total size but never below 2097152 bytes: 100000000 total
            // bytes gives 5000000, while 10000000 gives 500000, so the floor applies; before
            // setTotalBytes runs, the total is 0 and the floor is used.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long bytesTransferred) {
            // Progress broadcasts stop once cancelled, and the returned flag tells the downloader
            // the request was cancelled.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.prinerel.lagunarutolengkapmp3.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.FROM_URI", fromUri);
                intent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.PROGRESS_BYTES", bytesTransferred);
                intent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            this.totalBytes = bytes;
        }
    }
}
