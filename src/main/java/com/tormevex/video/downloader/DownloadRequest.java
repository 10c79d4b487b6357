package com.tormevex.video.downloader;

import java.util.concurrent.TimeUnit;

public class DownloadRequest {
    String url;
    DownloadCallback downloadCallback;
    /**
     * The number of retries after the first attempt. 0 means no retry.
     */
    int retryTime;
    /**
     * By default there is one second between retries and between progress posts.
     */
    long retryIntervalMillis = 1000;
    long progressIntervalMillis = 1000;
    Priority priority = Priority.NORMAL;

    public static class Builder {
        /**
         * build returns this same instance, so setter calls made after build still change it.
         */
        private final DownloadRequest request = new DownloadRequest();

        public Builder url(String url) {
            request.url = url;
            return this;
        }

        public Builder downloadCallback(DownloadCallback downloadCallback) {
            request.downloadCallback = downloadCallback;
            return this;
        }

        public Builder retryTime(int retryTime) {
            request.retryTime = retryTime;
            return this;
        }

        public Builder retryInterval(long interval, TimeUnit unit) {
            request.retryIntervalMillis = unit.toMillis(interval);
            return this;
        }

        public Builder progressInterval(long interval, TimeUnit unit) {
            request.progressIntervalMillis = unit.toMillis(interval);
            return this;
        }

        public Builder priority(Priority priority) {
            request.priority = priority;
            return this;
        }

        public DownloadRequest build() {
            return request;
        }
    }
}
