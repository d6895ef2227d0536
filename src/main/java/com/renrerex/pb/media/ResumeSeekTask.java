/*
 * Second half of PlaybackCheckTask's restart: unmutes if that task muted the audio, then pauses
 * and seeks the surface context back to the saved time.
 */
package com.renrerex.pb.media;

import javafx.util.Duration;

class ResumeSeekTask implements Runnable {
    final PlaybackCheckTask owner;
    final boolean mute;
    final Duration startTime;

    ResumeSeekTask(PlaybackCheckTask owner, boolean mute, Duration startTime) {
        this.owner = owner;
        this.mute = mute;
        this.startTime = startTime;
    }

    @Override
    public void run() {
        // mute is true only when the checker muted audio that had been audible, so an earlier mute
        // stays in place.
        if(this.mute) {
            this.owner.owner.mediaPlayer.audio().setMute(false);
        }

        this.owner.owner.mediaPlayer.controls().pause();
        this.owner.owner.seek(this.startTime);
    }
}
