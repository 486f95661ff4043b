package com.prinerel.lagunarutolengkapmp3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Blocking HTTP download of one URI into a file, reporting progress to a listener that may stop it.
 */
public final class Downloader {
    public interface DownloadListener {
        int getBufferSize();

        void setTotalBytes(long bytes);

        /** Returns true to stop the download. */
        boolean onProgress(long bytesTransferred);
    }

    private Downloader() {
    }

    /** Returns false when the listener stopped the download before its end. */
    public static boolean download(String uri, File to, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            // Any code other than 200, such as 404 or 206, throws at this point.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " for " + uri);
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are stripped before the exact, case-sensitive lookup, so "audio/mpeg;
                // charset=x" is checked as "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim();
                if (unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable MIME type " + mimeType + " for " + uri);
            }
            // This is -1 when the length is unknown or too large for an int.
            listener.setTotalBytes(connection.getContentLength());
            File parent = to.getParentFile();
            if (parent != null)
                parent.mkdirs();
            // The listener's buffer size must be positive.
            byte[] buffer = new byte[listener.getBufferSize()];
            long transferred = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    transferred += read;
                    // Returning here closes both streams but keeps the partly written file on
                    // disk.
                    if (listener.onProgress(transferred))
                        return false;
                }
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }
}
