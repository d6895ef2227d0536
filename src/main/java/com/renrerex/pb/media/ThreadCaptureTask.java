/*
 * Records the thread it runs on as MediaPlayerCache's player thread.
 */
package com.renrerex.pb.media;

class ThreadCaptureTask implements Runnable {
    ThreadCaptureTask() {
    }

    @Override
    public void run() {
        MediaPlayerCache.playerThread = Thread.currentThread();
    }
}
