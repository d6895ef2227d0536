/*
 * Callback video surface for a SurfaceContext, with format and render callbacks bound to the same
 * context.
 */
package com.renrerex.pb.media;

import uk.co.caprica.vlcj.player.embedded.videosurface.CallbackVideoSurface;
import uk.co.caprica.vlcj.player.embedded.videosurface.VideoSurfaceAdapters;

class PlaybackVideoSurface extends CallbackVideoSurface {

        final SurfaceContext owner;

        PlaybackVideoSurface(SurfaceContext owner) {
            // true asks vlcj to lock the native frame buffers in memory, and the adapter is the
            // one vlcj selects for the running OS.
            super(new VideoBufferFormatCallback(owner),
                  new VideoRenderCallback(owner),
                  true,
                  VideoSurfaceAdapters.getVideoSurfaceAdapter());

            this.owner = owner;
        }
    }
