/*
 * Installs a one-shot playing handler on the context's player; when playback starts, the handler
 * passes the current position, in milliseconds, to the callback.
 */
package com.renrerex.pb.media;

import java.util.function.Function;

class OnPlayingCallbackTask implements Runnable {
    final FxPlayerContext   owner;
    final Function callback;

    OnPlayingCallbackTask(FxPlayerContext owner, Function callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void run() {
        this.owner.getPlayer().setOnPlaying(() -> {
            // The handler is cleared first, so the callback fires only once even if the player
            // later returns to playing.
            this.owner.getPlayer().setOnPlaying(null);
            this.callback.apply(Long.valueOf((long) this.owner.getPlayer().currentTimeProperty().get().toMillis()));
        });
    }
}
