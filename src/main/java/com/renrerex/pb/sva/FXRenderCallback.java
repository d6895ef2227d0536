/*
 * Called by vlc for each decoded frame; rather than copying pixels, it queues a JavaFX task that
 * repaints the image from memory vlc already wrote, dropping frames while a repaint is pending or
 * the view is hidden.
 */
package com.renrerex.pb.sva;

import com.renrerex.drawfx.command.Command;

import java.nio.ByteBuffer;

import javafx.application.Platform;

import uk.co.caprica.vlcj.player.base.MediaPlayer;
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormat;
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.RenderCallback;

class FXRenderCallback implements RenderCallback
{

  final NativeSvaPlayer owner;

  FXRenderCallback(NativeSvaPlayer owner_)
  {
    owner = owner_;
    owner.toAvoidGcFXRenderCallback = this;
  }

  private int invisible = 0;
  private volatile boolean drawing;
  @Override
  public void display(MediaPlayer mediaPlayer,
                      ByteBuffer[] nativeBuffers,
                      BufferFormat bufferFormat)
  {
    Command[] grab = NativeSvaPlayer.b();
    // Set on the vlc thread and cleared on the FX thread, so a frame arriving while the last
    // repaint is still queued is dropped.
    if (drawing)
      {
        return;
      }
    if (owner._disposed)
      return;
    boolean showing =
      owner.videoImageView != null &&
      owner.videoImageView.getParent() != null;
    if (showing)
      {
        invisible = 0;
        if (grab == null)
          {
            invisible++;
          }
      }
    else
      {
        invisible++;
      }
    // skip drawing after a few frames while the view is not shown
    if (invisible > 2)
      {
        return;
      }
    drawing = true;
    Platform.runLater
      (() -> {
        try
          {
            // Returning null marks the whole buffer dirty; updateBuffer must run on the FX thread,
            // hence runLater.
            owner.videoPixelBuffer.updateBuffer(b -> null);
          }
        finally
          {
            // Cleared in finally so a failed update cannot leave every later frame dropped.
            drawing = false;
          }
      });
  }
}
