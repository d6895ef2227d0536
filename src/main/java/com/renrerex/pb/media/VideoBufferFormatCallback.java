/*
 * Tells the native player to deliver RV32 frames at the video's size, and wires the resulting
 * native buffer into a JavaFX image. getBufferFormat stores the width and height on the surface
 * context; allocatedBuffers later reads them to size a PixelBuffer over the first buffer and wrap
 * it in a WritableImage. The constructor registers this callback on the context.
 */
package com.renrerex.pb.media;

import com.renrerex.pb.util.Util;

import java.nio.ByteBuffer;

import javafx.scene.image.PixelBuffer;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.image.WritablePixelFormat;

import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormat;
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormatCallback;
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.format.RV32BufferFormat;

class VideoBufferFormatCallback implements BufferFormatCallback {
    static final boolean assertionsDisabled = !MediaPlayerCache.class.desiredAssertionStatus();
    final SurfaceContext owner;

    VideoBufferFormatCallback(SurfaceContext owner) {
        this.owner = owner;
        owner.bufferFormatCallback = this;
    }

    @Override
    public BufferFormat getBufferFormat(int width, int height) {
        this.owner.width = width;
        this.owner.height = height;
        return new RV32BufferFormat(width, height);
    }

    @Override
    public void allocatedBuffers(ByteBuffer[] buffers) {
        // RV32 uses four bytes per pixel, so a 1920x1080 frame needs 8294400 bytes; with
        // assertions enabled, a buffer of any other size throws.
        if(!assertionsDisabled && buffers[0].capacity() != this.owner.width * this.owner.height * 4) {
            throw new AssertionError();
        } else {
            // The premultiplied byte BGRA format matches the four-byte pixel layout, and the
            // PixelBuffer shares the native buffer, so no copy is made.
            WritablePixelFormat pixelFormat = PixelFormat.getByteBgraPreInstance();
            this.owner.pixelBuffer = new PixelBuffer<>(this.owner.width, this.owner.height, buffers[0], pixelFormat);
            this.owner.image = new WritableImage(this.owner.pixelBuffer);
            // Once the new image exists, a refresh of the context is queued under its refresh key.
            Util.callmeOnce(this.owner.refreshKey, 10L, true, new RenderRefreshTask(this));
        }
    }
}
