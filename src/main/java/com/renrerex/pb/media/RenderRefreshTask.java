/*
 * Refreshes the surface context behind a buffer format callback; this task is queued once the
 * video buffers are allocated.
 */
package com.renrerex.pb.media;

class RenderRefreshTask implements Runnable {
    final VideoBufferFormatCallback owner;

    RenderRefreshTask(VideoBufferFormatCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.owner.refresh();
    }
}
