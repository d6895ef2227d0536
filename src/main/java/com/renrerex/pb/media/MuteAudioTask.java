/*
 * Deferred step that, when run, sets the mute flag of the owning surface context's player audio to
 * the value captured at construction.
 */
package com.renrerex.pb.media;

class MuteAudioTask implements Runnable {
    final SurfaceContext owner;
    final boolean          mute;

    MuteAudioTask(SurfaceContext owner, boolean mute) {
        this.owner = owner;
        this.mute = mute;
    }

    @Override
    public void run() {
        this.owner.getPlayer().audio().setMute(this.mute);
    }
}
