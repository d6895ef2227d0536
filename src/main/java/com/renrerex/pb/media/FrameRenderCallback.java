/*
 * Runs once per decoded video frame and schedules a JavaFX-thread update of the session's pixel
 * buffer, so the image that shares that buffer repaints with the new frame.
 */
package com.renrerex.pb.media;

import java.nio.ByteBuffer;

import javafx.application.Platform;

import uk.co.caprica.vlcj.player.base.MediaPlayer;
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormat;
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.RenderCallback;

class FrameRenderCallback implements RenderCallback {

        final VlcSession session;

        FrameRenderCallback(VlcSession session) {
            this.session = session;
        }

        @Override
        public void display(MediaPlayer mediaPlayer, ByteBuffer[] nativeBuffers, BufferFormat bufferFormat) {
            Platform.runLater(() -> {
                // PixelBuffer.updateBuffer must run on the JavaFX Application Thread, and a null
                // dirty region marks the whole buffer as changed.
                session.pixelBuffer.updateBuffer(pb -> null);
            });
        }
    }
