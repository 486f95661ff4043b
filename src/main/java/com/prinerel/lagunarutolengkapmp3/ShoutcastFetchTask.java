package com.prinerel.lagunarutolengkapmp3;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast status page (7.html) of a live stream's server. The page's body is
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song title".
 * A failure is reported to a TrackInfoListener through onError, with the stream's URI as the message,
 * and to every callback through onError(Throwable).
 */
public class ShoutcastFetchTask extends MetadataTask<String> {
    public interface TrackInfoListener extends MetadataTask.Callback {
        void onError(String message, int code);
    }

    /** The server answered, but not with a status page. */
    static final int ERROR_BAD_PAGE = -1;
    /** The server could not be reached or the connection broke. */
    static final int ERROR_CONNECTION = -2;
    /** The server answered with an HTTP error status. */
    static final int ERROR_HTTP_STATUS = -3;

    private static final int MAX_PAGE_BYTES = 64 * 1024;

    private String uri;
    private int errorCode;

    public ShoutcastFetchTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackData doInBackground(String... uris) {
        uri = uris[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            // The server sends the stream itself, not the page, to clients that are no browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP_STATUS;
                return null;
            }
            String page = read(connection.getInputStream());
            TrackData trackData = parse(Html.fromHtml(page).toString().trim());
            if (trackData == null)
                errorCode = ERROR_BAD_PAGE;
            return trackData;
        } catch (IOException | IllegalArgumentException e) {
            errorCode = ERROR_CONNECTION;
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(TrackData trackData) {
        if (trackData == null) {
            if (callback instanceof TrackInfoListener)
                ((TrackInfoListener) callback).onError(uri, errorCode);
            error = new IOException("No status page for " + uri + " (" + errorCode + ")");
        }
        super.onPostExecute(trackData);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while (page.size() < MAX_PAGE_BYTES && (read = in.read(buffer)) != -1)
                page.write(buffer, 0, read);
            return page.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** Null when the text is not the seven fields of a status page. */
    private static TrackData parse(String text) {
        // The song title may itself hold commas
        String[] fields = text.split(",", 7);
        if (fields.length != 7)
            return null;
        try {
            TrackData trackData = new TrackData(fields[6].trim());
            trackData.currentListeners = Integer.parseInt(fields[0].trim());
            trackData.serverStatus = Integer.parseInt(fields[1].trim());
            trackData.peakListeners = Integer.parseInt(fields[2].trim());
            trackData.maxListeners = Integer.parseInt(fields[3].trim());
            trackData.uniqueListeners = Integer.parseInt(fields[4].trim());
            trackData.bitrate = Integer.parseInt(fields[5].trim());
            return trackData;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
