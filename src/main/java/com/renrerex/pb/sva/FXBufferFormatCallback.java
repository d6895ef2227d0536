/*
 * Answers vlc's format request with an RV32 format at the source size, then wraps the first native
 * buffer in a JavaFX PixelBuffer and WritableImage on the owning NativeSvaPlayer, so decoded
 * frames land directly in the image's memory. getBufferFormat must run first, because
 * allocatedBuffers reads the size it stored on the owner.
 */
package com.renrerex.pb.sva;

import com.renrerex.pb.util.Util;

import java.nio.ByteBuffer;

import javafx.scene.image.PixelBuffer;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;

import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormat;
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormatCallback;
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.format.RV32BufferFormat;

// RV32 defines a 4 byte pixel with bytes B,G,R,A (using alpha),
//   matching the premultiplied BGRA pixel format of the javafx buffer.

class FXBufferFormatCallback implements BufferFormatCallback
{

  final NativeSvaPlayer owner;

  FXBufferFormatCallback(NativeSvaPlayer owner_)
  {
    owner = owner_;
    // Storing itself on the owner gives this callback a strong reference from the player object.
    owner.toAvoidGcFXBufferFormatCallback = this;
  }

  @Override
  public BufferFormat getBufferFormat
    (int sourceWidth,
     int sourceHeight)
  {
    owner.sourceWidth  = sourceWidth;
    owner.sourceHeight = sourceHeight;
    return new RV32BufferFormat(sourceWidth, sourceHeight);
  }

  @Override
  public void allocatedBuffers(ByteBuffer[] buffers)
  {
    // Each pixel takes 4 bytes, so a 1920x1080 source needs 1920*1080*4 = 8,294,400 bytes.
    assert buffers[0].capacity() == owner.sourceWidth * owner.sourceHeight * 4;
    PixelFormat<ByteBuffer> format = PixelFormat.getByteBgraPreInstance();
    owner.videoPixelBuffer = new PixelBuffer<>(owner.sourceWidth, owner.sourceHeight, buffers[0], format);
    owner.videoImage = new WritableImage(owner.videoPixelBuffer);
    Util.callmeOnce(owner.CONN_ID, 10, true, new ArgumentCallback()
    {
      public void call(Object arg)
      {
        owner._ctrl.setScreenShot(null);
      }

    });
  }

}
