package com.tormevex.video.downloader;

/**
 * DownloadTask ranks by ordinal, so HIGH must stay last to run first.
 */
public enum Priority {
    LOW,
    NORMAL,
    HIGH
}
