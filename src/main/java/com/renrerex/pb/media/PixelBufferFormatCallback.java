/*
 * Supplies vlcj's video format and buffers to a JavaFX image. vlcj first reports the source size,
 * which is stored on the session and answered with a 32-bit RV32 format. vlcj then hands over the
 * native buffers, and the first one is wrapped in a PixelBuffer and WritableImage that share its
 * memory. Finally a refresh is queued on the JavaFX thread.
 */
package com.renrerex.pb.media;

import java.nio.ByteBuffer;

import javafx.application.Platform;
import javafx.scene.image.PixelBuffer;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.image.WritablePixelFormat;

import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormat;
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormatCallback;
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.format.RV32BufferFormat;

class PixelBufferFormatCallback implements BufferFormatCallback {

        /**
         * This follows VlcTest's assertion status, not this class's own.
         */
        static final boolean assertionsDisabled = !VlcTest.class.desiredAssertionStatus();
        final VlcSession session;

        PixelBufferFormatCallback(VlcSession session) {
            this.session = session;
        }

        @Override
        public BufferFormat getBufferFormat(int sourceWidth, int sourceHeight) {
            session.width = sourceWidth;
            session.height = sourceHeight;
            return new RV32BufferFormat(sourceWidth, sourceHeight);
        }

        @Override
        public void allocatedBuffers(ByteBuffer[] buffers) {
            // RV32 uses 4 bytes per pixel, so a 1920x1080 frame needs exactly 8,294,400 bytes.
            if (!assertionsDisabled && buffers[0].capacity() != session.width * session.height * 4) {
                throw new AssertionError();
            }

            // A ByteBuffer-backed PixelBuffer accepts only the byte BGRA premultiplied format.
            WritablePixelFormat<ByteBuffer> pixelFormat = PixelFormat.getByteBgraPreInstance();
            session.pixelBuffer = new PixelBuffer<ByteBuffer>(session.width, session.height, buffers[0], pixelFormat);
            session.image = new WritableImage(session.pixelBuffer);

            Platform.runLater(new ImageRefreshTask(this));
        }

    }
