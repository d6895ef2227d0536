/*
 * Releases a given embedded player, then clears the owner's video surface and player references.
 */
package com.renrerex.pb.media;

import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer;

class ReleasePlayerTask implements Runnable {
    final SurfaceContext              owner;
    final EmbeddedMediaPlayer player;

    ReleasePlayerTask(SurfaceContext owner, EmbeddedMediaPlayer player) {
        this.owner = owner;
        this.player = player;
    }

    @Override
    public void run() {
        this.player.release();
        // The references are cleared after release() so the owner no longer points at the released
        // player.
        this.owner.videoSurface = null;
        this.owner.mediaPlayer = null;
    }
}
