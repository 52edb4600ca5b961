package com.liulishuo.okdownload.core.cause;

/** The app's own download states, one for each view of the download notification. */
public enum DownloadCause {
    PREPARE, CONNECTED, RUNNING, PAUSED, FAILED, COMPLETED, RETRY
}
