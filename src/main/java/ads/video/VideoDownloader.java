/*
 * Downloads a video URL to a local file on one background thread, retries failed attempts, and
 * delivers the result on the main thread. startDownload bumps a request id and submits a
 * DownloadTask. The task runs downloadFile, then posts a DownloadCompletion to the main handler,
 * which calls the callback or schedules a delayed retry through the same handler. The volatile
 * requestId and cancelled flag are shared across threads: each task, retry timer and completion
 * compares the id it captured with the current one and silently drops work from a superseded
 * request. After release, startDownload returns at once and no callback is made.
 */
package ads.video;

import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

class VideoDownloader {
    interface DownloadCallback {
        void onSuccess(String localPath);

        void onFailure();
    }

    /**
     * Counts total attempts, including the first: attempts start at 1 and a retry is scheduled
     * only while attempt < 3, so there are at most three downloads.
     */
    private static final int MAX_RETRY_COUNT = 3;
    private static final int MAX_REDIRECT_COUNT = 5;
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 10000;
    /**
     * The delay grows by this step per attempt and is capped at MAX_RETRY_DELAY_MS.
     */
    private static final int RETRY_DELAY_MS = 500;
    private static final int MAX_RETRY_DELAY_MS = 1000;

    /**
     * Completions and retry timers run on this main-looper handler, so DownloadCallback methods
     * are invoked on the main thread.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread means at most one download runs at a time; later submissions queue behind
     * it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    volatile boolean cancelled;
    /**
     * Generation counter raised by each new request or invalidation; tasks capture it at
     * submission and stop or discard their result once it differs.
     */
    volatile int requestId;
    /**
     * Holds only the most recently submitted attempt, which cancelPending interrupts.
     */
    private volatile Future<?> downloadFuture;

    /**
     * Makes all in-flight and scheduled work stale without setting cancelled, so later
     * startDownload calls still work.
     */
    void invalidateRequests() {
        requestId++;
        cancelPending();
    }

    void startDownload(String videoUrl, File outputFile, DownloadCallback callback) {
        if (cancelled) {
            return;
        }
        // Interrupts the previous download and clears its retry timers before the new id is taken.
        cancelPending();
        int currentRequestId = ++requestId;
        submitDownload(videoUrl, outputFile, callback, 1, currentRequestId);
    }

    /**
     * Terminal: cancelled is never reset, and the executor accepts no further tasks.
     */
    void release() {
        cancelled = true;
        cancelPending();
        executor.shutdownNow();
    }

    private void cancelPending() {
        // A null token removes every runnable posted to this handler, both pending retry timers
        // and completions not yet run.
        mainHandler.removeCallbacksAndMessages(null);
        if (downloadFuture != null && !downloadFuture.isDone()) {
            // cancel(true) interrupts the worker thread; downloadFile checks the interrupt flag
            // between reads.
            downloadFuture.cancel(true);
        }
    }

    final void scheduleDownload(String videoUrl, File outputFile, DownloadCallback callback, int attempt, int currentRequestId) {
        // Example: attempt 2 waits min(500, 1000) = 500 ms, attempt 3 waits min(1000, 1000) = 1000
        // ms, and attempt 1 would wait 0 ms.
        long delay = Math.min((long) (attempt - 1) * RETRY_DELAY_MS, MAX_RETRY_DELAY_MS);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked again when the timer fires, because the request may have been superseded
                // or released during the delay.
                if (cancelled || currentRequestId != requestId) {
                    return;
                }
                submitDownload(videoUrl, outputFile, callback, attempt, currentRequestId);
            }
        }, delay);
    }

    private void submitDownload(String videoUrl, File outputFile, DownloadCallback callback, int attempt, int currentRequestId) {
        // Overwriting downloadFuture keeps cancelPending aimed at the latest attempt.
        downloadFuture = executor.submit(new DownloadTask(videoUrl, outputFile, currentRequestId, callback, attempt));
    }

    private final class DownloadTask implements Runnable {
        private final String videoUrl;
        private final File outputFile;
        private final int currentRequestId;
        private final DownloadCallback callback;
        private final int attempt;

        private DownloadTask(String videoUrl, File outputFile, int currentRequestId, DownloadCallback callback, int attempt) {
            this.videoUrl = videoUrl;
            this.outputFile = outputFile;
            this.currentRequestId = currentRequestId;
            this.callback = callback;
            this.attempt = attempt;
        }

        /**
         * Runs on the executor thread; the result is always posted back, even when stale, and
         * DownloadCompletion filters it there.
         */
        @Override
        public void run() {
            boolean success = downloadFile(videoUrl, outputFile, currentRequestId);
            mainHandler.post(new DownloadCompletion(this, success));
        }
    }

    private final class DownloadCompletion implements Runnable {
        private final DownloadTask task;
        private final boolean success;

        private DownloadCompletion(DownloadTask task, boolean success) {
            this.task = task;
            this.success = success;
        }

        @Override
        public void run() {
            // A stale or released request gets no callback at all.
            if (cancelled || task.currentRequestId != requestId) {
                return;
            }
            if (success) {
                task.callback.onSuccess(task.outputFile.getAbsolutePath());
                return;
            }
            // Example: attempt 1 fails, so attempt 2 runs after 500 ms; if that fails, attempt 3
            // runs after 1000 ms; if that fails too, onFailure is called.
            if (task.attempt < MAX_RETRY_COUNT) {
                scheduleDownload(task.videoUrl, task.outputFile, task.callback, task.attempt + 1, task.currentRequestId);
                return;
            }
            task.callback.onFailure();
        }
    }

    // Downloads into a ".tmp" file first and renames it into place only when complete.
    final boolean downloadFile(String videoUrl, File outputFile, int currentRequestId) {
        HttpURLConnection connection = null;
        InputStream input = null;
        OutputStream output = null;
        // The temp file sits beside the target, so the final rename stays within one directory.
        File tempFile = new File(outputFile.getAbsolutePath() + ".tmp");
        try {
            File parentDir = outputFile.getParentFile();
            // A failure to create the directory counts as a failed attempt and leads to a retry
            // like any other.
            if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
                return false;
            }
            // An old file is removed first, so no file remains at the target path after a failed
            // attempt.
            if (outputFile.exists() && !outputFile.delete()) {
                return false;
            }
            if (tempFile.exists() && !tempFile.delete()) {
                return false;
            }

            connection = openFollowingRedirects(videoUrl, currentRequestId);
            // Null means the request went stale, the redirect limit was passed, or a redirect had
            // no Location.
            if (connection == null) {
                return false;
            }
            int responseCode = connection.getResponseCode();
            // Only 2xx responses are accepted; any other code fails this attempt.
            if (responseCode < 200 || responseCode >= 300) {
                return false;
            }
            input = connection.getInputStream();
            output = new FileOutputStream(tempFile);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = input.read(buffer)) != -1) {
                // Checked between 8 KB chunks so that cancellation, a newer request or an
                // interrupt stops the copy within one read.
                if (cancelled || currentRequestId != requestId || Thread.currentThread().isInterrupted()) {
                    return false;
                }
                output.write(buffer, 0, len);
            }
            output.flush();
            // The stream is closed before the rename, and nulling it stops the finally block from
            // closing it twice.
            output.close();
            output = null;
            // An empty body or a failed rename counts as a failure.
            return tempFile.length() > 0 && tempFile.renameTo(outputFile);
        } catch (Exception e) {
            return false;
        } finally {
            closeQuietly(input);
            closeQuietly(output);
            if (connection != null) {
                connection.disconnect();
            }
            // After a successful rename the temp file no longer exists; on any failure the partial
            // file is deleted here.
            if (tempFile.exists()) {
                tempFile.delete();
            }
        }
    }

    // Follows redirects by hand; gives up after MAX_REDIRECT_COUNT hops or when the request is stale.
    private HttpURLConnection openFollowingRedirects(String videoUrl, int currentRequestId) throws IOException {
        String currentUrl = videoUrl;
        // Runs at most six connections, the original plus five redirect hops; a sixth redirect
        // response ends the loop with null.
        for (int redirectCount = 0; redirectCount <= MAX_REDIRECT_COUNT; redirectCount++) {
            if (cancelled || currentRequestId != requestId || Thread.currentThread().isInterrupted()) {
                return null;
            }
            URL url = new URL(currentUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            // Automatic following is off so that each hop is counted and the staleness check runs
            // before every connection.
            connection.setInstanceFollowRedirects(false);
            connection.connect();
            int responseCode = connection.getResponseCode();
            if (!isRedirectCode(responseCode)) {
                return connection;
            }
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            if (location == null || location.isEmpty()) {
                return null;
            }
            // A relative Location such as /v.mp4 is resolved against the URL that returned it.
            currentUrl = new URL(url, location).toString();
        }
        return null;
    }

    private boolean isRedirectCode(int responseCode) {
        // 301, 302 and 303 have named constants; 307 and 308 are given as literals.
        return responseCode == HttpURLConnection.HTTP_MOVED_PERM
                || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                || responseCode == HttpURLConnection.HTTP_SEE_OTHER
                || responseCode == 307
                || responseCode == 308;
    }

    /**
     * Accepts null and swallows close errors so that cleanup in finally cannot throw.
     */
    private void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }
}
