/*
 * Wraps one JavaFX MediaPlayer and its MediaView, built from a media URI. A seek that arrives
 * while the player status is still UNKNOWN is stored and applied by the ready callback. Both
 * methods lock on this object, so a stored time cannot be missed by a ready handler running at the
 * same moment.
 */
package com.renrerex.pb.media;

import com.renrerex.pb.util.Util;

import javafx.application.Platform;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.util.Duration;

/** A JavaFX {@link MediaPlayer} with its view; a seek asked before the media is ready is done once it is. */
class FxPlayerContext {
    private final MediaPlayer player;
    final MediaView view;
    /**
     * Holds only the latest seek asked while the status was UNKNOWN; it is null once applied or if
     * none was asked.
     */
    private Duration pendingSeek;

    FxPlayerContext(String uri) {
        player = new MediaPlayer(new Media(uri));
        player.statusProperty().addListener(new StatusLogListener(this));
        player.setOnReady(this::ready);
        view = new MediaView(player);
        view.setPreserveRatio(true);
    }

    MediaPlayer getPlayer() {
        return player;
    }

    void play(double rate) {
        player.setRate(rate);
        // Queued on the FX thread before play starts; the callback given only adds the
        // milliseconds as a debug message.
        Platform.runLater(new OnPlayingCallbackTask(this, millis -> {
            Util.addDebugMessage(String.valueOf(millis));
            return null;
        }));
        player.play();
    }

    synchronized void seek(Duration time) {
        if (player.getStatus() == MediaPlayer.Status.UNKNOWN) {
            pendingSeek = time;
        } else {
            player.seek(time);
        }
    }

    private synchronized void ready() {
        if (pendingSeek != null) {
            player.seek(pendingSeek);
            pendingSeek = null;
        }
    }
}
