/*
 * Binds the buffer-format and render callbacks for one NativeSvaPlayer into a vlcj callback video
 * surface, so vlc decodes into the JavaFX pixel buffer they manage.
 */
package com.renrerex.pb.sva;

import uk.co.caprica.vlcj.player.embedded.videosurface.CallbackVideoSurface;
import uk.co.caprica.vlcj.player.embedded.videosurface.VideoSurfaceAdapters;

/** 
 * vlcj callback video surface rendering into the javafx pixel buffer
 */
class FXCallbackVideoSurface extends CallbackVideoSurface
{
  final NativeSvaPlayer owner;
  FXCallbackVideoSurface(NativeSvaPlayer owner_)
  {
    super(new FXBufferFormatCallback(owner_),
          new FXRenderCallback(owner_),
          true, VideoSurfaceAdapters.getVideoSurfaceAdapter());
    owner = owner_;
  }
}
