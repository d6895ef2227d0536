/*
 * Reacts to JavaFX media player status changes by posting the new status's enum name as a debug
 * message. The old value and the observable are not used, and the owning context is only stored.
 */
package com.renrerex.pb.media;

import com.renrerex.pb.util.Util;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.media.MediaPlayer;

class StatusLogListener implements ChangeListener<MediaPlayer.Status> {
    final FxPlayerContext owner;

    StatusLogListener(FxPlayerContext owner) {
        this.owner = owner;
    }

    @Override
    public void changed(ObservableValue<? extends MediaPlayer.Status> observable, MediaPlayer.Status oldStatus, MediaPlayer.Status newStatus) {
        Util.addDebugMessage(newStatus.name());
    }
}
