/*
 * Cancels are recorded as they arrive, on the main thread, in a static map of URI to cancel time.
 * Requests run later on the worker and check that map against their own TIMESTAMP: before
 * starting, after each read, and before the rename. A copy that fails or is cancelled has its
 * temporary file deleted, so the target path only ever receives a complete download.
 */
package com.elvovex.dj_feeling_good_remix_offline_playstore;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, through a temporary file that
 * is renamed once complete. Broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES),
 * DOWNLOADED, CANCELLED and ERROR (ERROR_MESSAGE), each with the request's extras. The CANCEL
 * action stops the download of FROM_URI requested before its TIMESTAMP, running or queued.
 */
public class FileDownloader extends AudioCacheWorker {
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = PREFIX + "extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
    /**
     * Progress is broadcast once at least 65536 more bytes have been written since the last
     * report, and again when the count reaches the announced total.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    /**
     * The time of the latest cancel request for each URI. Static, as a cancel may reach another
     * instance than the one that runs the download.
     */
    private static final Map<String, Long> cancelRequests = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader", false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Acted on here, on the main thread, so that a download running on the worker sees it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

            if (fromUri != null) {
                // put keeps only the latest time per URI. Without TIMESTAMP, the current time is
                // used, which cancels every request for that URI stamped no later than now.
                cancelRequests.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents still reach this queue through super.onStartCommand, but they were fully
        // handled on arrival.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        File file = new File(toPath);

        if (isCancelled(intent)) {
            broadcast(resultIntent("CANCELLED", intent));
            return;
        }
        // Without OVERWRITE, an existing target counts as done and nothing is fetched.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && file.exists()) {
            broadcast(resultIntent("DOWNLOADED", intent));
            return;
        }
        broadcast(resultIntent("DOWNLOADING", intent));

        File tempFile = new File(toPath + AudioCacheMap.TEMP_SUFFIX);
        String errorMessage;

        try {
            errorMessage = download(intent, fromUri, tempFile);
            // The rename only happens with no error and no cancel. A failed rename becomes the
            // error.
            if (errorMessage == null && !isCancelled(intent) && !tempFile.renameTo(file)) {
                errorMessage = "Unable to write " + toPath;
            }
        } catch (IOException e) {
            errorMessage = e.toString();
        }
        if (errorMessage == null && !isCancelled(intent)) {
            broadcast(resultIntent("DOWNLOADED", intent));
            return;
        }
        // Runs on every outcome but success. An error message wins over a cancel, since a
        // cancelled copy returns null.
        tempFile.delete();
        if (errorMessage == null) {
            broadcast(resultIntent("CANCELLED", intent));
        } else {
            Intent error = resultIntent("ERROR", intent);

            error.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
            broadcast(error);
        }
    }

    /**
     * Copies the answer for {@code fromUri} to {@code tempFile}, stopping early on a cancel.
     * Returns why the answer was refused, or {@code null}.
     */
    private String download(Intent request, String fromUri, File tempFile) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();

        try {
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);

            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int responseCode = connection.getResponseCode();

            if (responseCode < 200 || responseCode >= 300) {
                return "HTTP " + responseCode + " " + connection.getResponseMessage();
            }
            String contentType = connection.getContentType();
            List<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

            if (contentType != null && unacceptable != null) {
                // For example, "audio/MPEG; charset=x" becomes "audio/mpeg". The list entries must
                // be lowercase to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);

                if (unacceptable.contains(mimeType)) {
                    return "Unacceptable content type " + mimeType;
                }
            }
            // When the length is unknown this is -1, so only the 64 KiB steps are reported. With
            // full 8192-byte reads and a total of 150000, reports go out at 65536, 131072 and
            // 150000.
            long totalBytes = connection.getContentLengthLong();
            long bytes = 0;
            long reported = 0;
            byte[] buffer = new byte[8192];

            tempFile.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(tempFile)) {
                // The read comes before the cancel check, so the chunk read when a cancel is seen
                // is dropped.
                for (int count; (count = in.read(buffer)) != -1 && !isCancelled(request); ) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes - reported >= PROGRESS_STEP || bytes == totalBytes) {
                        reported = bytes;
                        broadcastProgress(request, bytes, totalBytes);
                    }
                }
            }
            return null;
        } finally {
            connection.disconnect();
        }
    }

    private void broadcastProgress(Intent request, long bytes, long totalBytes) {
        Intent progress = resultIntent("PROGRESS", request);

        progress.putExtra(EXTRA_PROGRESS_BYTES, bytes);
        progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcast(progress);
    }

    private static boolean isCancelled(Intent request) {
        Long cancelTime = cancelRequests.get(request.getStringExtra(EXTRA_FROM_URI));

        // With a request TIMESTAMP of 1000, a cancel stamped 1500 stops it. A new request stamped
        // 2000 runs, because 1500 < 2000.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }
}
