package com.melnolia.robotsounds.robotvoice.robotaudiosound;

import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a file over HTTP, reporting progress to a DownloadCallback.
 */
public final class FileFetcher {

    /**
     * Sets the chunk size of progress reports, learns the total size and can stop the download.
     */
    public interface DownloadCallback {
        int getChunkSize();

        /**
         * Called after each chunk and once at the end; returning true stops the download.
         */
        boolean onProgress(long bytesSoFar);

        /**
         * Called before reading; -1 when the size is unknown.
         */
        void setTotalBytes(long totalBytes);
    }

    /**
     * Downloads uri to out. The data goes to out's path + ".part" and is renamed to out only when
     * complete, so out is never partial. A stopped download leaves no file.
     *
     * @throws IOException on a network or file error, an HTTP error status, or a content type
     *                     in unacceptableMimeTypes.
     */
    static void download(String uri, File out, String accept, Collection<String> unacceptableMimeTypes, DownloadCallback cb) throws IOException {
        // A .part file left from an earlier run is overwritten by the stream opened below.
        File partFile = new File(out.getPath() + ".part");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream os = null;
        boolean complete = false;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int status = connection.getResponseCode();
            // Any status of 400 or more fails before the body is read; lower statuses go on.
            if (status >= 400) {
                throw new IOException("HTTP error " + status + " " + connection.getResponseMessage() + " for " + uri);
            }

            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are dropped before comparing, ignoring case: "audio/ogg; codecs=opus"
                // is checked as "audio/ogg".
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
                    }
                }
            }

            // getContentLengthLong exists only from API 24; below it getContentLength returns -1
            // for sizes past Integer.MAX_VALUE.
            cb.setTotalBytes(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                connection.getContentLengthLong() :
                connection.getContentLength());

            in = connection.getInputStream();
            os = new FileOutputStream(partFile);
            int chunkSize = cb.getChunkSize();
            byte[] buffer = new byte[8192];
            long bytesSoFar = 0;
            long sinceProgress = 0;
            boolean stopped = false;
            int count;
            while (!stopped && (count = in.read(buffer)) != -1) {
                os.write(buffer, 0, count);
                bytesSoFar += count;
                sinceProgress += count;
                // Reports come once at least chunkSize bytes arrived since the last one: with full
                // 8192-byte reads and chunkSize 20000, after 24576 and 49152 bytes. A chunkSize of
                // 0 reports after every read.
                if (sinceProgress >= chunkSize) {
                    sinceProgress = 0;
                    stopped = cb.onProgress(bytesSoFar);
                }
            }
            // The final report carries the total, unless the callback already stopped the loop.
            if (!stopped) {
                stopped = cb.onProgress(bytesSoFar);
            }

            // Closed before the rename so all bytes reach the file; null keeps finally from
            // closing it twice.
            os.close();
            os = null;
            if (!stopped) {
                if (!partFile.renameTo(out)) {
                    throw new IOException("Unable to rename " + partFile + " to " + out);
                }
                complete = true;
            }
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            // Covers errors, a stop and a failed rename alike: the .part file is removed whenever
            // out wasn't produced.
            if (!complete) {
                partFile.delete();
            }
        }
    }
}
