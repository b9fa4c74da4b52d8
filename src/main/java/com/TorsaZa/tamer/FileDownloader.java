package com.TorsaZa.tamer;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, and broadcasts DOWNLOADING, PROGRESS, DOWNLOADED or
 * ERROR, each with the extras as given. A refused or failed download leaves no file behind.
 */
@SuppressWarnings("deprecation")
public class FileDownloader extends IntentService {

    // Added to the destination path while the download is in progress
    static final String TEMP_SUFFIX = ".part";

    public FileDownloader() {
        super("FileDownloader");
    }

    // onHandleIntent
    @Override
    protected void onHandleIntent(Intent intent) {
        final String fromUri = intent.getStringExtra("com.example.tamer.extra.FROM_URI");
        final File toFile = new File(intent.getStringExtra("com.example.tamer.extra.TO_PATH"));

        // A file that is there and may not be overwritten is already downloaded
        if (toFile.exists() && !intent.getBooleanExtra("com.example.tamer.extra.OVERWRITE", false)) {
            // No request is made, and no DOWNLOADING or PROGRESS broadcast comes first.
            broadcast(intent, new Intent("com.example.tamer.FileDownloader.broadcast.DOWNLOADED"));
            return;
        }

        // The destination appears only through the rename below, so a partial download never sits
        // at TO_PATH. The map's getTempPath builds the same name.
        final File tempFile = new File(toFile.getPath() + TEMP_SUFFIX);
        HttpURLConnection connection = null;
        try {
            // Request
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String acceptHeader = intent.getStringExtra("com.example.tamer.extra.ACCEPT_HEADER");
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            // Refuse an HTTP error
            int code = connection.getResponseCode();
            // HttpURLConnection follows same-protocol redirects itself, so a 3xx here is one it
            // did not follow. Nothing has been written yet, so no file is left.
            if (code >= 300) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }

            // Refuse an unacceptable content type
            String contentType = connection.getContentType();
            // For example "text/html; charset=utf-8" gives text/html. Locale.ROOT keeps the
            // lower-casing independent of the device language.
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
            ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra("com.example.tamer.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                broadcastError(intent, "Unacceptable content type " + mimeType);
                return;
            }

            broadcast(intent, new Intent("com.example.tamer.FileDownloader.broadcast.DOWNLOADING"));

            // Copy into the temporary file, telling the progress at most twice a second
            final long total = connection.getContentLength();
            // The total is -1 when the server sends no length.
            long bytes = 0;
            // Starting at 0 makes the first chunk report at once.
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (SystemClock.uptimeMillis() - lastProgressTime >= 500) {
                        lastProgressTime = SystemClock.uptimeMillis();
                        broadcastProgress(intent, bytes, total);
                    }
                }
            }
            // One last report after the loop, because the throttle may have skipped the final
            // bytes.
            broadcastProgress(intent, bytes, total);

            // Move it into place
            if (!tempFile.renameTo(toFile)) {
                // A failed rename goes through the same cleanup as a failed copy.
                throw new IOException("Unable to move " + tempFile + " to " + toFile);
            }
            broadcast(intent, new Intent("com.example.tamer.FileDownloader.broadcast.DOWNLOADED"));
        } catch (IOException e) {
            // Removes any partial file. The file at TO_PATH is left as it was.
            tempFile.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // broadcastProgress
    private void broadcastProgress(Intent request, long bytes, long total) {
        broadcast(request, new Intent("com.example.tamer.FileDownloader.broadcast.PROGRESS")
            .putExtra("com.example.tamer.extra.PROGRESS_BYTES", bytes)
            .putExtra("com.example.tamer.extra.TOTAL_BYTES", total));
    }

    // broadcastError
    private void broadcastError(Intent request, String message) {
        broadcast(request, new Intent("com.example.tamer.FileDownloader.broadcast.ERROR")
            .putExtra("com.example.tamer.extra.ERROR_MESSAGE", message));
    }

    // broadcast, with the request's extras
    private void broadcast(Intent request, Intent broadcast) {
        // The request's extras are copied onto every result, so FROM_URI and TO_PATH come back
        // with it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            broadcast.addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }
}
