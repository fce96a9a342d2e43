package com.mivorio.dev230101.app279725;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Copies what a URL (http, https or file) answers into a file, reporting its progress.
 */
public class DownloadManager {

    public interface ProgressCallback {
        int getChunkSize();

        /**
         * Returns true to stop the transfer.
         */
        boolean onProgress(long numBytes);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Throws IOException, with a message that says why, for a failed HTTP status, a MIME type in
     * unacceptableMimeTypes, or a read or write fault. A transfer that the callback stops returns
     * normally. Either way no partial file is left behind.
     */
    public static void download(String fromUri, File file, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressCallback callback)
            throws IOException {
        URLConnection connection = new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null && acceptHeader.length() > 0)
                connection.setRequestProperty("Accept", acceptHeader);
            connection.connect();

            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                int code = http.getResponseCode();
                if (code < 200 || code > 299)
                    throw new IOException("HTTP " + code + " " + http.getResponseMessage() + ": " + fromUri);
            }

            // "text/html; charset=utf-8" is checked as "text/html".
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
            }

            callback.setTotalBytes(Math.max(0L, connection.getContentLengthLong()));
            copy(connection.getInputStream(), file, callback);
        } finally {
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection) connection).disconnect();
        }
    }

    /**
     * Deletes the file unless the whole body was written to it.
     */
    private static void copy(InputStream in, File file, ProgressCallback callback) throws IOException {
        boolean complete = false;
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            long numBytes = 0;
            long reported = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                numBytes += read;
                if (numBytes - reported >= callback.getChunkSize()) {
                    reported = numBytes;
                    if (callback.onProgress(numBytes))
                        return;
                }
            }
            complete = true;
        } finally {
            if (!complete)
                file.delete();
        }
    }
}
