/*
 * Starts playback silently: it mutes audible audio, registers a PlaybackStartListener that is told
 * whether this step muted, and then calls play().
 */
package com.renrerex.pb.media;

class StartMutedPlaybackTask implements Runnable {
    final SurfaceContext owner;

    StartMutedPlaybackTask(SurfaceContext owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        boolean wasAudible = !this.owner.mediaPlayer.audio().isMute();
        if(wasAudible) {
            this.owner.mediaPlayer.audio().setMute(true);
        }

        PlaybackStartListener listener = new PlaybackStartListener(this, wasAudible);
        // The listener is attached before play(), so it is in place for the events that play()
        // triggers.
        this.owner.mediaPlayer.events().addMediaPlayerEventListener(listener);
        this.owner.mediaPlayer.controls().play();
    }
}
