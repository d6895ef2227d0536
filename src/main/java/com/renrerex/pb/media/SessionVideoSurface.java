/*
 * Callback video surface for a VlcSession, with pixel-buffer format and frame render callbacks
 * sharing that session.
 */
package com.renrerex.pb.media;

import uk.co.caprica.vlcj.player.embedded.videosurface.CallbackVideoSurface;
import uk.co.caprica.vlcj.player.embedded.videosurface.VideoSurfaceAdapters;

class SessionVideoSurface extends CallbackVideoSurface {

        final VlcSession session;

        SessionVideoSurface(VlcSession session) {
            // true asks vlcj to lock the native frame buffers in memory, and the adapter is the
            // one vlcj selects for the running OS.
            super(new PixelBufferFormatCallback(session),
                  new FrameRenderCallback(session),
                  true,
                  VideoSurfaceAdapters.getVideoSurfaceAdapter());

            this.session = session;
        }
    }
