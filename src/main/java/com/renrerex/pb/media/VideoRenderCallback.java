/*
 * Receives each decoded frame from the native player and pushes it into the JavaFX PixelBuffer on
 * the application thread. Frames are dropped while an earlier push is still queued, while the
 * context is suspended, and once the view has been detached for more than two frames.
 */
package com.renrerex.pb.media;

import com.renrerex.drawfx.command.Command;

import java.nio.ByteBuffer;

import javafx.application.Platform;

import uk.co.caprica.vlcj.player.base.MediaPlayer;
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormat;
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.RenderCallback;

class VideoRenderCallback implements RenderCallback {
    final             SurfaceContext      owner;
    private           int           skippedFrames;
    /**
     * Set before an update is queued and cleared on the FX thread; volatile because display() is
     * called from the player's thread.
     */
    private volatile  boolean       rendering;

    VideoRenderCallback(SurfaceContext owner) {
        this.owner = owner;
        this.skippedFrames = 0;
        owner.renderCallback = this;
    }

    @Override
    public void display(MediaPlayer mediaPlayer, ByteBuffer[] nativeBuffers, BufferFormat bufferFormat) {
        Command[] commands = MediaPlayerCache.getCommands();
        if(!this.rendering) {
            if(!this.owner.suspended) {
                // Frames are only pushed for a short while once the view is detached.
                boolean attached = this.owner.view != null && this.owner.view.getParent() != null;
                if(attached) {
                    this.skippedFrames = 0;
                    if(commands == null) {
                        // An attached view with no commands leaves the counter at 1, which stays
                        // under the cutoff, so frames keep flowing.
                        ++this.skippedFrames;
                    }
                } else {
                    ++this.skippedFrames;
                }

                // After a detach, the counter climbs 1, 2, 3, so two more frames are pushed, and
                // the third and later ones return here until the view is attached again.
                if(this.skippedFrames > 2) {
                    return;
                }

                this.rendering = true;
                Platform.runLater(() -> {
                    try {
                        this.owner.pixelBuffer.updateBuffer(buffer -> {
                            // Returning null marks the whole buffer as dirty, so JavaFX redraws
                            // the full frame from the shared native memory.
                            return null;
                        });
                    } finally {
                        // The flag is cleared even if the update throws, so later frames are not
                        // blocked.
                        this.rendering = false;
                    }
                });
            }
        }
    }

}
