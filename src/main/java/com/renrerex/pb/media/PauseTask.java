/*
 * Pauses the media player that is reached through the listener's owner chain, for use as a
 * deferred step.
 */
package com.renrerex.pb.media;

class PauseTask implements Runnable {
    final PlaybackStartListener task;

    PauseTask(PlaybackStartListener task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.owner.owner.mediaPlayer.controls().pause();
    }
}
