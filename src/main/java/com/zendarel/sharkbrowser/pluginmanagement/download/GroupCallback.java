package com.zendarel.sharkbrowser.pluginmanagement.download;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.cause.EndCause;

/** Progress of a DownloadGroup: each task's end with the count still running, then the group's end. */
public interface GroupCallback {
    void taskEnd(DownloadGroup group, DownloadTask task, EndCause cause, Exception realCause, int remainCount);

    void queueEnd(DownloadGroup group);
}
