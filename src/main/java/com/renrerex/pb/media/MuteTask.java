/*
 * Deferred step that applies the mute flag captured at construction to the owning
 * FxPlayerContext's player when run.
 */
package com.renrerex.pb.media;

class MuteTask implements Runnable {
    final FxPlayerContext   owner;
    final boolean mute;

    MuteTask(FxPlayerContext owner, boolean mute) {
        this.owner = owner;
        this.mute = mute;
    }

    @Override
    public void run() {
        this.owner.getPlayer().setMute(this.mute);
    }
}
