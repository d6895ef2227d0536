package com.renrerex.pb.media;

import javafx.beans.property.StringProperty;

/** On the FX thread: points each property that asked for the image at the downloaded file. */
class DownloadFinishedTask implements Runnable {
    final DownloadTask task;

    DownloadFinishedTask(DownloadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        String fileUrl = task.owner.file.toURI().toString();
        for (StringProperty property : task.owner.bindings) {
            property.set(fileUrl);
        }
    }
}
