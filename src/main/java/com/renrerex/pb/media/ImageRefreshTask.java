/*
 * Runnable posted to the JavaFX thread that refreshes the session reached through the format
 * callback it holds.
 */
package com.renrerex.pb.media;

class ImageRefreshTask implements Runnable {

        final PixelBufferFormatCallback callback;

        ImageRefreshTask(PixelBufferFormatCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            callback.session.refresh();
        }
    }
