package com.tormevex.video.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tormevex.video.DownloadService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 下载到 DownloadService.DL_PATH, 按优先级执行, 失败重试, 回调在主线程
 */
public class DownloadManager {
    private final ThreadPoolExecutor executor;
    /**
     * All callbacks are posted here so that listeners run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Ids start at 1 and grow with each accepted add. -1 is kept for an empty url.
     */
    private final AtomicInteger idGenerator = new AtomicInteger(0);

    private DownloadManager(int threadPoolSize) {
        // Core size equals max size, so threads start directly until the pool is full. Priority
        // order only applies to tasks waiting in the unbounded queue, which needs its Runnables to
        // be Comparable.
        executor = new ThreadPoolExecutor(threadPoolSize, threadPoolSize, 60, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>());
    }

    /**
     * 添加下载任务, 返回下载id, url为空时返回-1
     */
    public int add(DownloadRequest request) {
        // A null or empty url is rejected before an id is used.
        if (TextUtils.isEmpty(request.url)) {
            return -1;
        }
        int downloadId = idGenerator.incrementAndGet();
        executor.execute(new DownloadTask(downloadId, request));
        return downloadId;
    }

    private class DownloadTask implements Runnable, Comparable<DownloadTask> {
        private final int downloadId;
        private final DownloadRequest request;
        private final DownloadCallback callback;
        private int statusCode = -1;

        DownloadTask(int downloadId, DownloadRequest request) {
            this.downloadId = downloadId;
            this.request = request;
            this.callback = request.downloadCallback;
        }

        @Override
        public int compareTo(DownloadTask other) {
            // 优先级高的先执行, 同优先级先来先执行
            int cmp = other.request.priority.ordinal() - request.priority.ordinal();
            return cmp != 0 ? cmp : downloadId - other.downloadId;
        }

        @Override
        public void run() {
            // retryTime 0 gives one attempt. retryTime 2 gives up to three attempts.
            for (int tries = 0; ; tries++) {
                try {
                    final String filePath = download();
                    post(new Runnable() {
                        public void run() {
                            callback.onSuccess(downloadId, filePath);
                        }
                    });
                    return;
                } catch (final Exception e) {
                    if (tries >= request.retryTime) {
                        post(new Runnable() {
                            public void run() {
                                // statusCode holds the last response code read in any attempt, or
                                // -1 if none was ever read.
                                callback.onFailure(downloadId, statusCode, e.toString());
                            }
                        });
                        return;
                    }
                }
                post(new Runnable() {
                    public void run() {
                        callback.onRetry(downloadId);
                    }
                });
                try {
                    // An interrupt during the wait ends the task without a failure callback.
                    Thread.sleep(request.retryIntervalMillis);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        private String download() throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(request.url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            statusCode = conn.getResponseCode();
            // Any non-2xx status, for example 404, fails this attempt and may be retried.
            if (statusCode / 100 != 2) {
                throw new IOException("HTTP " + statusCode);
            }
            // -1 when the server sends no length.
            final long total = conn.getContentLengthLong();
            post(new Runnable() {
                public void run() {
                    callback.onStart(downloadId, total);
                }
            });
            // The file is named after the last path segment, for example "app.apk" for
            // ".../app.apk?x=1". Equal names overwrite each other, and an empty name becomes
            // download_<id>.
            String name = new File(new URL(request.url).getPath()).getName();
            File file = new File(DownloadService.DL_PATH, TextUtils.isEmpty(name) ? "download_" + downloadId : name);
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            long written = 0;
            long lastProgress = System.currentTimeMillis();
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    written += len;
                    // At most one progress post per progressIntervalMillis.
                    if (System.currentTimeMillis() - lastProgress >= request.progressIntervalMillis) {
                        lastProgress = System.currentTimeMillis();
                        progress(written, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // With an unknown length of -1, the truncation check is skipped.
            if (total > 0 && written < total) {
                throw new IOException("incomplete download " + written + "/" + total);
            }
            // The final report passes written as the total, so listeners see 100% even when the
            // length was unknown.
            progress(written, written);
            return file.getAbsolutePath();
        }

        private void progress(final long written, final long total) {
            post(new Runnable() {
                public void run() {
                    callback.onProgress(downloadId, written, total);
                }
            });
        }

        private void post(Runnable runnable) {
            // Without a callback nothing is posted, so a request may leave it out.
            if (callback != null) {
                mainHandler.post(runnable);
            }
        }
    }

    public static class Builder {
        /**
         * The default pool has 3 threads.
         */
        private int threadPoolSize = 3;

        /**
         * The context is ignored.
         */
        public Builder context(Context context) {
            return this;
        }

        public Builder threadPoolSize(int threadPoolSize) {
            this.threadPoolSize = threadPoolSize;
            return this;
        }

        public DownloadManager build() {
            return new DownloadManager(threadPoolSize);
        }
    }
}
